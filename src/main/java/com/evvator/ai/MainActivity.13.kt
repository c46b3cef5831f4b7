package com.evvator.ai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class MainActivity : AppCompatActivity() {

    internal lateinit var store: AppStore
    private lateinit var updater: AppUpdater
    private lateinit var tvSleep: TextView
    private var sleepMinutes = 0
    private lateinit var handler: Handler
    private lateinit var sleepStop: Runnable

    private lateinit var ivWallpaper: ImageView
    private lateinit var vWallScrim: View
    private lateinit var pageMine: View
    private lateinit var pageNowPlaying: View
    private lateinit var tvMineTitle: TextView
    private lateinit var tvMineFooter: TextView
    private lateinit var mineStyles: List<MineStyle>
    private lateinit var sceneRes: IntArray

    private var nowWallpaperIndex = 0

    /** 把“现在播放”的壁纸按当前设置铺上：本地背景图 > 自带壁纸 > 登录且未锁定时的轮换壁纸 > 都没有则隐藏 */
    private fun applyNowWallpaper() {
        val bg = store.wallpaperPath()
        if (bg.isNotEmpty()) {
            val bmp = decodeSampled(bg, 1080, 1920)
            if (bmp != null) {
                ivWallpaper.setImageBitmap(bmp); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE
                return
            }
        }
        val bi = store.builtinWallpaper()
        if (bi in sceneRes.indices) { nowWallpaperIndex = bi; ivWallpaper.setImageResource(sceneRes[bi]); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE; return }
        if (store.uid().isNotEmpty() && store.account() != null && !store.wallpaperLocked()) {
            nowWallpaperIndex = store.wallpaperIndex().coerceIn(sceneRes.indices)
            ivWallpaper.setImageResource(sceneRes[nowWallpaperIndex]); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE
        } else { ivWallpaper.setImageDrawable(null); ivWallpaper.visibility = View.GONE; vWallScrim.visibility = View.GONE }
    }

    /** 套用“个人页”当前风格：背景与标题、页脚字色 */
    private fun applyMineStyle() {
        val s = mineStyles.firstOrNull { it.key == store.mineStyle() } ?: mineStyles.first()
        pageMine.setBackgroundResource(s.background)
        val title = if (s.light) Color.parseColor("") else ContextCompat.getColor(this, R.color.text)
        val foot = if (s.light) Color.parseColor("") else Color.parseColor("")
        tvMineTitle.setTextColor(title); tvMineFooter.setTextColor(foot)
    }

    private fun rotateWallpaper() {
        // 未登录：不轮换壁纸
        if (store.uid().isEmpty() || store.account() == null) {
            return
        }
        // 已设置背景图或壁纸已锁定时不轮换
        if (store.wallpaperLocked() || store.wallpaperKey().length > 0) {
            return
        }
        val next = (store.wallpaperIndex() + 1) % sceneRes.size
        store.setWallpaperIndex(next)
        nowWallpaperIndex = next
        if (pageNowPlaying.visibility == View.VISIBLE) {
            ivWallpaper.setImageResource(sceneRes[next]); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE
        }
    }

    /** 客服二维码弹窗：优先用缓存的 service_qr.jpg，否则用内置图；随后从后台拉取最新二维码刷新 */
    private fun showServiceDialog() {
        val local = File(filesDir, "service_qr.jpg")
        val bmp: Bitmap? = if (local.isFile) BitmapFactory.decodeFile(local.absolutePath) else assetServiceQr()
        if (bmp == null) { toast(""); return }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(24), dp(18), dp(24), dp(8)) }
        val iv = ImageView(this).apply { setImageBitmap(bmp); layoutParams = LinearLayout.LayoutParams(dp(220), dp(220)); scaleType = ImageView.ScaleType.FIT_CENTER }
        val tip = TextView(this).apply { text = "微信扫码添加官方客服 · 自动同步后台二维码"; textSize = 12f; gravity = Gravity.CENTER; setTextColor(ContextCompat.getColor(this@MainActivity, R.color.muted)); setPadding(0, dp(12), 0, 0) }
        col.addView(iv); col.addView(tip)
        AlertDialog.Builder(this).setTitle("").setView(col).setPositiveButton("", null).show()
        // 后台拉取最新二维码并替换显示
        lifecycleScope.launch {
            val latest = withContext(Dispatchers.IO) { fetchServiceQr(local) } ?: return@launch
            iv.setImageBitmap(latest)
        }
    }

    private fun assetServiceQr(): Bitmap? = try { assets.open("wechat_qr.jpg").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }

    // 从后台下载客服二维码并缓存到 cache；失败或为空时返回 null
    internal fun fetchServiceQr(cache: File): Bitmap? {
        return try {
            val base = store.cloudBase().ifBlank { "" }
            val ref = getCloudApi().contactQr(base)
            if (ref.isBlank()) return null
            val ref2 = if (ref.startsWith("http://") || ref.startsWith("https://")) ref else base.trimEnd(*charArrayOf()) + "/" + ref.trimStart(*charArrayOf())
            val bytes = getCloudApi().fetchBytes(ref2)
            if (bytes.isEmpty()) return null
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            try { cache.writeBytes(bytes) } catch (e: Exception) {}
            bmp
        } catch (e: Exception) { null }
    }

    // 按需解码背景图：先读尺寸，再按 2 的倍数降采样
    private fun decodeSampled(path: String, reqW: Int, reqH: Int): Bitmap? {
        return try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opt)
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null
            var inSample = 1
            while (opt.outWidth / (inSample * 2) >= reqW || opt.outHeight / (inSample * 2) >= reqH) inSample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = inSample })
        } catch (e: Exception) { null }
    }

    private fun showQualityDialog() {
        val titles = arrayOf("", "")
        val vals = arrayOf("standard", "lossless")
        val checked = vals.indexOf(store.quality()).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("")
            .setSingleChoiceItems(titles, checked) { d, which ->
                val v = vals[which]; d.dismiss()
                if (v == "lossless" && !svipValid()) {
                    AlertDialog.Builder(this).setTitle("极高音质需要开通 SVIP")
                        .setMessage("极高音质为无损 FLAC，仅向有效 SVIP 开放。\n普通会员可播放标准音质；开通 SVIP 后手机与电脑同时生效。")
                        .setPositiveButton("", null).show(); return@setSingleChoiceItems
                }
                store.setQuality(v); toast(if (v == "lossless") "已切换为极高音质" else "已切换为标准音质")
                refreshAccountUI()
            }.setNegativeButton("", null).show()
    }

    private fun showSleepDialog() {
        val opts = arrayOf("", "", "", "")
        AlertDialog.Builder(this).setTitle("")
            .setItems(opts) { _, which ->
                val min = when (which) { 1 -> 15; 2 -> 30; 3 -> 60; else -> 0 }
                setSleepTimer(min)
            }.show()
    }

    private fun setSleepTimer(minutes: Int) {
        sleepMinutes = minutes
        handler.removeCallbacks(sleepStop)
        tvSleep.text = if (minutes > 0) "" + minutes + "" else ""
        if (minutes > 0) {
            handler.postDelayed(sleepStop, minutes * 60_000L)
            toast("${minutes} 分钟后自动停止播放")
        }
    }

    private fun showAboutDialog() {
        AlertDialog.Builder(this).setTitle("")
            .setMessage("")
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ -> updater.check(true) }
            .show()
    }

}
