/*
 * Handles favorites, downloading songs into the local cache, the cache management page and
 * bottom-tab switching for the main screen. Each action changes state through store or cache and
 * then redraws the affected views. visibleSongs is the list shown in songAdapter. currentSongId
 * re-marks the playing row and decides whether the now-playing UI is rebuilt after a download. The
 * downloading set is shared between the tap handler and its coroutine so that a song never has two
 * fetches running at once.
 */
package com.evvator.ai

import android.os.StatFs
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    internal lateinit var store: AppStore
    internal lateinit var cache: CacheManager
    internal var currentSongId: String = ""
    /**
     * Holds ids with a fetch in flight. downloadSong adds an id before launching and removes it in
     * finally, so a repeat tap during a fetch returns silently.
     */
    private val downloading = HashSet<String>()
    /**
     * Holds the list last submitted to songAdapter. toggleFavorite rewrites entries in it instead
     * of reloading.
     */
    private var visibleSongs: List<Song> = emptyList()

    private lateinit var songAdapter: SongAdapter
    private lateinit var cacheAdapter: CacheAdapter
    private lateinit var pageCache: View
    private lateinit var pageListen: View
    private lateinit var pageMine: View
    private lateinit var tvDownloadBig: TextView
    private lateinit var tvCacheTotal: TextView
    private lateinit var emptyCache: TextView

    private fun toggleFavorite(song: Song) {
        val favorite = store.toggleFavorite(song)
        // Only the entry with the matching id is copied, so order and the other rows stay as they
        // were. The playing marker is set again right after the new list is submitted.
        visibleSongs = visibleSongs.map { if (it.id == song.id) it.copy(favorite = favorite) else it }
        songAdapter.submit(visibleSongs)
        songAdapter.setPlaying(currentSongId)
        updateFavoriteButton(song)
        refreshAccountUI()
        toast(if (favorite) "已收藏" else "已取消收藏")
    }

    // ---------------- 下载缓存 ----------------
    private fun downloadSong(song: Song) {
        val session = store.lan()
        val token = store.token()
        // The guards run in this order, all before the id is added to downloading, so an early
        // return never leaves a stale id behind.
        if (session == null || token.isEmpty()) { toast("请先登录并连接电脑"); return }
        if (cache.isCached(song.id)) { toast("这首歌已经缓存"); return }
        if (song.id in downloading) return
        if (!hasEnoughSpace()) { toast("手机剩余空间不足 1GB，请清理后再下载"); return }
        // The quality choice is read at tap time, before the coroutine starts.
        val wantLossless = preferLossless()
        downloading.add(song.id)
        songAdapter.notifyDataSetChanged()
        tvDownloadBig.text = "下载中…"
        lifecycleScope.launch {
            try {
                // Only the fetch runs on the IO dispatcher. The rest of the try block resumes in
                // lifecycleScope, where the views are updated.
                val item = withContext(Dispatchers.IO) { fetchCacheItem(session, token, song, wantLossless) }
                // Any quality other than exactly "lossless" is reported as standard.
                val isHq = item.quality == "lossless"
                toast(if (isHq) "已缓存极高音质" else "已缓存标准音质")
                refreshAccountUI()
                applyFilter()
                prefetchLyrics(song)
                if (currentSongId == song.id) showNowPlayingUi(song)
            } catch (e: ApiException) {
                toast(e.message ?: "")
            } catch (e: Exception) {
                toast("缓存失败：${e.message ?: "未知错误"}")
            } finally {
                downloading.remove(song.id)
                songAdapter.notifyDataSetChanged()
                // Runs after success or failure alike. The label follows the real cache state, not
                // the outcome of this attempt.
                tvDownloadBig.text =  if (cache.isCached(song.id)) "已缓存" else "下载"
            }
        }
    }

    private fun hasEnoughSpace(): Boolean = try {
        // 1L shl 30 is 1,073,741,824 bytes. The comparison is strict, so exactly that much free
        // space still blocks the download.
        StatFs(filesDir.absolutePath).availableBytes > (1L shl 30)
    } catch (e: Exception) {
        true // 读不到剩余空间就不阻止
    }

    // ---------------- 缓存管理页 ----------------
    private fun openCachePage() {
        pageCache.visibility = View.VISIBLE
        refreshCachePage()
    }

    private fun closeCachePage() {
        pageCache.visibility = View.GONE
        refreshAccountUI()
        applyFilter()
    }

    private fun refreshCachePage() {
        // Lists the newest downloads first.
        val items = store.cacheItems().sortedByDescending { it.cachedAt }
        cacheAdapter.submit(items)
        emptyCache.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        tvCacheTotal.text = "已加密保存在本机 · ${sizeText(cache.totalSize())}"
    }

    private fun deleteCache(item: CacheItem) {
        cache.delete(item.id)
        refreshCachePage()
        refreshAccountUI()
        toast("已删除缓存")
    }

    private fun confirmClearCache() {
        // With nothing cached, no dialog is shown at all.
        if (store.cacheItems().isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("清空缓存")
            .setMessage("将删除本机所有已下载的歌曲，确定吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ ->
                cache.clearAll()
                refreshCachePage()
                refreshAccountUI()
                toast("缓存已清空")
            }
            .show()
    }

    // ---------------- 底部导航 ----------------
    private fun showTab(listen: Boolean) {
        pageListen.visibility = if (listen) View.VISIBLE else View.GONE
        pageMine.visibility = if (listen) View.GONE else View.VISIBLE
        // Switching tabs always hides the cache page, whichever tab is chosen.
        pageCache.visibility = View.GONE
        val accent = ContextCompat.getColor(this, R.color.gold)
        val gray = ContextCompat.getColor(this, R.color.muted)
        findViewById<ImageView>(R.id.navListenIcon).imageTintList =
            android.content.res.ColorStateList.valueOf(if (listen) accent else gray)
        findViewById<TextView>(R.id.navListenText).setTextColor(if (listen) accent else gray)
        findViewById<ImageView>(R.id.navMineIcon).imageTintList =
            android.content.res.ColorStateList.valueOf(if (!listen) accent else gray)
        findViewById<TextView>(R.id.navMineText).setTextColor(if (listen) gray else accent)
        // Account info is refreshed only when the Mine tab is opened.
        if (!listen) refreshAccountUI()
    }

}
