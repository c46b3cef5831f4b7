/*
 * Connects the activity's views to their actions: login, the song list, the mini player bar, the
 * full-screen player, the profile tab and the cache page. Most listeners only forward to another
 * activity method. A few also change state first. The favorites and downloads pills and the
 * profile stat cards set listScope and then call applyFilter. The search box trims its text into
 * query and filters the list again on every keystroke. The seek bar previews a time while it is
 * dragged and only tells the media controller to seek when it is released.
 */
package com.evvator.ai

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.session.MediaController

/**
 * setupActions reads lateinit views, so every one of them must be assigned before it runs, or it
 * throws UninitializedPropertyAccessException.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var etLoginPassword: EditText
    // 胶囊按钮+过滤
    private lateinit var btnScopeFavorites: TextView
    private lateinit var btnScopeDownloads: TextView
    private lateinit var btnScopeDownload: TextView
    private lateinit var etSearch: EditText
    // 底部导航 + 迷你播放条
    private lateinit var miniPlayer: View
    private lateinit var btnMiniPlay: ImageButton
    private lateinit var btnMiniNext: ImageButton
    // 沉浸式播放大页 + 播放器
    private lateinit var btnPlayBig: ImageButton
    private lateinit var btnFavBig: ImageButton
    private lateinit var btnStemOriginal: TextView
    private lateinit var btnStemBgm: TextView
    private lateinit var btnStemVocal: TextView
    private lateinit var btnPlayMode: TextView
    private lateinit var seekNow: SeekBar
    private lateinit var tvNowCur: TextView
    private lateinit var tvQuality: TextView
    // 媒体控制器(拖进度条松手时用来跳转)
    private var controller: MediaController? = null
    // 我的页
    private lateinit var tvAvatar: TextView
    private lateinit var tvNickname: TextView
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch on seekNow, so the flag marks
     * an active drag.
     */
    private var userSeeking = false
    // 搜索关键字(已去掉首尾空白)
    private var query = ""
    // 列表范围: all=全部 favorites=只收藏 downloads=只缓存
    internal var listScope = "all"
    /**
     * Each listener is set once here, so calling this again replaces the earlier listeners rather
     * than adding more. Taps that share a destination point to the same method, so those entry
     * points behave the same.
     */
    private fun setupActions() {
        findViewById<View>(R.id.btnAccountLogin).setOnClickListener { accountLogin() }
        findViewById<View>(R.id.btnScanLogin).setOnClickListener { openScanner() }
        // Returning true consumes the IME action, so the keyboard's done or go key logs in just as
        // the button does.
        etLoginPassword.setOnEditorActionListener { _, _, _ -> accountLogin(); true }
        findViewById<View>(R.id.btnRefresh).setOnClickListener { loadSongs() }
        // 音质选择
        findViewById<View>(R.id.tvQuality).setOnClickListener { showQualityDialog() }
        // 收藏/缓存: 点一下在列表里筛选, 再点一次取消筛选
        btnScopeFavorites.setOnClickListener {
            // Tapping a pill twice is a toggle. From "all", one tap gives "favorites" and a second
            // tap gives "all". If "downloads" is active, one tap on favorites moves straight to
            // "favorites".
            listScope = if (listScope == "favorites") "all" else "favorites"
            applyFilter()
        }
        btnScopeDownloads.setOnClickListener {
            listScope = if (listScope == "downloads") "all" else "downloads"
            applyFilter()
        }
        // 下载
        btnScopeDownload.setOnClickListener { goDownload() }

        // 底部导航 + 迷你播放条
        findViewById<View>(R.id.navListen).setOnClickListener { showTab(true) }
        findViewById<View>(R.id.navMine).setOnClickListener { showTab(false) }
        miniPlayer.setOnClickListener { openNowPlaying() }
        btnMiniPlay.setOnClickListener { togglePlay() }
        // 迷你条"下一首"按钮
        btnMiniNext.setOnClickListener { playNext() }
        findViewById<View>(R.id.btnMiniNext).setOnClickListener { playNext() }

        // 沉浸式播放大页
        findViewById<View>(R.id.btnNowBack).setOnClickListener { closeNowPlaying() }
        findViewById<View>(R.id.btnPrevBig).setOnClickListener { playPrevious() }
        findViewById<View>(R.id.btnNextBig).setOnClickListener { playNext() }
        btnPlayBig.setOnClickListener { togglePlay() }
        // 音质入口(和列表页共用 showQualityDialog)
        findViewById<View>(R.id.btnQualityNow).setOnClickListener { showQualityDialog() }
        // If currentSong returns null there is nothing to favorite, and the tap does nothing.
        btnFavBig.setOnClickListener { currentSong()?.let { toggleFavorite(it) } }
        // 人声分离胶囊: 原唱=mix 伴奏=bgm 人声=vocal
        btnStemOriginal.setOnClickListener { switchStem("mix") }
        btnStemBgm.setOnClickListener { switchStem("bgm") }
        btnStemVocal.setOnClickListener { switchStem("vocal") }
        // 下载当前播放的歌
        findViewById<View>(R.id.btnDownloadBig).setOnClickListener { currentSong()?.let { downloadSong(it) } }
        // 沉浸页工具行: 睡眠定时 / 壁纸 / 歌词样式
        findViewById<View>(R.id.btnSleep).setOnClickListener { showSleepDialog() }
        findViewById<View>(R.id.btnWallpaper).setOnClickListener { showWallpaperDialog() }
        findViewById<View>(R.id.btnCover).setOnClickListener { showWallpaperDialog() }
        findViewById<View>(R.id.btnLyricStyle).setOnClickListener { showLyricStyleDialog() }
        // 切换播放模式
        btnPlayMode.setOnClickListener { cyclePlayMode() }
        // 我的页
        findViewById<View>(R.id.cardProfile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.tvAvatar).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.tvNickname).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.rowWallpaper).setOnClickListener { showWallpaperDialog() }
        findViewById<View>(R.id.rowMineWallpaper).setOnClickListener { showMineStyleDialog() }
        findViewById<View>(R.id.rowService).setOnClickListener { showServiceDialog() }
        findViewById<View>(R.id.rowLyricStyle).setOnClickListener { showLyricStyleDialog() }
        // 收藏行 → 切到歌曲页并按收藏过滤
        findViewById<View>(R.id.rowFavorites).setOnClickListener { listScope = "favorites"; showTab(true); applyFilter() }
        // 收藏卡整卡可点, 同上
        findViewById<View>(R.id.cardFavStat).setOnClickListener { listScope = "favorites"; showTab(true); applyFilter() }
        // 缓存管理入口
        findViewById<View>(R.id.rowCache).setOnClickListener { openCachePage() }
        // 缓存卡整卡可点 → 切到歌曲页并按已缓存过滤
        findViewById<View>(R.id.cardCacheStat).setOnClickListener { listScope = "downloads"; showTab(true); applyFilter() }
        // 音质偏好
        findViewById<View>(R.id.rowQuality).setOnClickListener { showQualityDialog() }
        // 重新扫码
        findViewById<View>(R.id.rowReconnect).setOnClickListener { openScanner() }
        findViewById<View>(R.id.rowAbout).setOnClickListener { showAboutDialog() }
        findViewById<View>(R.id.btnRenew).setOnClickListener { showRenewDialog() }
        findViewById<View>(R.id.btnLogout).setOnClickListener { confirmLogout() }

        // 缓存管理子页: 返回 / 清空缓存
        findViewById<View>(R.id.btnCacheBack).setOnClickListener { closeCachePage() }
        findViewById<View>(R.id.btnClearCache).setOnClickListener { confirmClearCache() }

        // 列表搜索(即时过滤)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence becomes an empty string and padding is trimmed, so "  abc " and
                // "abc" filter the same way.
                query = s?.toString()?.trim() ?: ""
                applyFilter()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 播放器进度条: 拖动时预览时间, 松手跳转
        seekNow.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user update the time label. Progress set by code does not
                // overwrite the label here.
                if (fromUser) {
                    // Progress counts as thousandths of the duration. For example, 200000 ms at
                    // progress 250 shows 50000 ms. With no controller, dur is 0. An unknown
                    // duration is never positive. Either way the label is left alone.
                    val dur = controller?.duration ?: 0L
                    if (dur > 0) tvNowCur.text = formatTime(dur * progress / 1000)
                }
            }
            override fun onStartTrackingTouch(bar: SeekBar?) { userSeeking = true }
            // The seek happens once, on release. This avoids a seekTo call for every step of the
            // drag.
            override fun onStopTrackingTouch(bar: SeekBar?) {
                val dur = controller?.duration ?: 0L
                // bar.progress is read when the drag ends, so the jump goes to where the thumb was
                // released.
                if (dur > 0 && bar != null) controller?.seekTo(dur * bar.progress / 1000)
                // Cleared after the seek is requested and even when no seek happens, so a missing
                // controller or unknown duration never leaves the flag stuck on true.
                userSeeking = false
            }
        })
    }
}
