/*
 * Covers the account and playback edges of the main screen: logging out, deciding membership from
 * a stored license or account flag, connecting to the playback service, and small formatting and
 * permission helpers. Logout fires a server call on the IO dispatcher without waiting for it, then
 * resets playback, song lists and lyric state before returning to the login view. Membership
 * checks all pass through validLicense, which svipValid and preferLossless build on, so a rejected
 * license also turns off lossless quality. The controller is built asynchronously, and its result
 * is applied on the main executor, where it restores the mini player and now-playing state from
 * whatever the service already holds.
 */
package com.evvator.ai

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Excerpt: this file shows part of the MainActivity class, the tail of it. It covers
// logout, license and subscription checks, player controller setup, text formatting
// helpers, runtime permission requests, and two private style holder types.
// Members of the class used here but declared in other parts:
//   private fun showLogin()
//   private fun findSong(s: String?): Song?
//   private fun showNowPlayingUi(song: Song)
//   private fun updatePlayButtons(isPlaying: Boolean)
//   private fun closeNowPlaying()
//   private fun applyPlayMode()
class MainActivity : AppCompatActivity() {
    private val lanAuthApi = LanAuthApi()
    private lateinit var store: AppStore
    private lateinit var tvLoginStatus: TextView
    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private lateinit var coverBig: CoverView
    private var currentSongId: String? = null
    private lateinit var lyricsBox: LinearLayout
    private var lyricsJob: Job? = null
    private lateinit var lyricsScroll: ScrollView
    private var lyricsSongId: String? = null
    private lateinit var miniPlayer: View
    private lateinit var songAdapter: SongAdapter
    private lateinit var tvMiniTitle: TextView
    private lateinit var tvNoLyrics: TextView
    private var lyricTimes: List<LyricLine> = emptyList()
    private val lyricViews = ArrayList<TextView>()
    private var songs: List<Song> = emptyList()
    private var visibleSongs: List<Song> = emptyList()
    private val playerListener = object : Player.Listener {}

    private fun showRenewDialog() {
        AlertDialog.Builder(this)
            .setTitle("会员续费")
            .setMessage("请在电脑上打开知音客户端，进入会员中心续费。\n\n手机与电脑必须使用同一个账号，续费后手机端会自动同步会员与音质权益。")
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("退出后可用账号密码或扫码重新连接。已下载的缓存仍会保留在本机。")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出") { _, _ -> handleLogout() }
            .show()
    }

    private fun handleLogout() {
        val token = store.token()
        val lan = store.lan()
        if (token.isNotEmpty() && lan != null) {
            // The request is sent only when both a token and a LAN endpoint are stored, and it is
            // never awaited, so the local state below is cleared whatever the server replies.
            lifecycleScope.launch(Dispatchers.IO) { lanAuthApi.logout(lan, token) }
        }
        // Playback stops, and every song, lyric and now-playing field is reset, so nothing from
        // the previous account remains on screen after showLogin.
        controller?.stop()
        store.logout()
        songs = emptyList()
        visibleSongs = emptyList()
        currentSongId = null
        lyricsJob?.cancel()
        lyricsSongId = null
        lyricTimes = emptyList()
        lyricViews.clear()
        lyricsBox.removeAllViews()
        lyricsScroll.visibility = View.GONE
        tvNoLyrics.visibility = View.GONE
        coverBig.visibility = View.VISIBLE
        songAdapter.submit(emptyList())
        miniPlayer.visibility = View.GONE
        closeNowPlaying()
        showLogin()
        tvLoginStatus.text = "已退出登录。可用账号密码登录，或扫码连接电脑"
    }

    /**
     * A payload comes back only if every check passes: a license is stored, the clock is not
     * flagged as tampered, verification succeeds, uid and device match the stored ones, and it has
     * not expired. exp is in seconds, so an exp of 100 is compared as 100000 ms.
     */
    private fun validLicense(): LicenseVerifier.Payload? {
        val token = store.license() ?: return null
        if (store.timeTampered()) return null
        val payload = LicenseVerifier.verify(token) ?: return null
        if (payload.uid != store.uid() || payload.device != store.deviceId()) return null
        if (payload.exp * 1000 < System.currentTimeMillis()) return null
        return payload
    }

    /**
     * Once a license is stored, only its svipExp decides, and an invalid license gives false even
     * if the cached account says svip. The account flag counts only when no license exists.
     */
    private fun svipValid(): Boolean {
        return if (store.license() != null) {
            val payload = validLicense() ?: return false
            payload.svipExp * 1000 > System.currentTimeMillis()
        } else {
            store.account()?.svip == true
        }
    }

    /**
     * Lossless requires both a valid SVIP and a stored quality setting equal to "lossless".
     */
    private fun preferLossless(): Boolean = svipValid() && store.quality() == "lossless"

    private fun initController() {
        val sessionToken = SessionToken(this, ComponentName(this, PlayerService::class.java))
        val future = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture = future
        future.addListener({
            // A failed future is swallowed and returns early, leaving controller null and skipping
            // the rest of the setup.
            val controller = try {
                future.get()
            } catch (e: Exception) {
                null
            } ?: return@addListener
            this.controller = controller
            controller.addListener(playerListener)
            applyPlayMode()
            updatePlayButtons(controller.isPlaying)
            // These values are read back from the service, which may already hold a queue, so the
            // list highlight and mini player match what is actually loaded.
            currentSongId = controller.currentMediaItem?.mediaId
            songAdapter.setPlaying(currentSongId)
            if (controller.mediaItemCount > 0) {
                miniPlayer.visibility = View.VISIBLE
                // The mini player appears only when the service has items. A null title shows as
                // empty text.
                tvMiniTitle.text = controller.mediaMetadata.title ?: ""
                findSong(currentSongId)?.let { showNowPlayingUi(it) }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Units are binary. For example, 1572864 bytes gives "1.5 MB" and 1536 bytes rounds to "2 KB".
     * 100 bytes rounds to 0, which maxOf raises to "1 KB", while zero or negative input gives "0
     * MB".
     */
    private fun sizeText(bytes: Long): String {
        return when {
            bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
            bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
            bytes > 0L -> "${maxOf(1L, Math.round(bytes / 1024.0))} KB"
            else -> "0 MB"
        }
    }

    /**
     * Input is trimmed first. With 11 or more characters, "abcdefghijk" becomes "abc****hijk".
     * With 5 to 10 characters, "abcdef" becomes "ab***ef". Four or fewer characters are returned
     * unchanged.
     */
    private fun maskAccount(account: String): String {
        val a = account.trim()
        return when {
            a.length >= 11 -> a.take(3) + "****" + a.takeLast(4)
            a.length > 4 -> a.take(2) + "***" + a.takeLast(2)
            else -> a
        }
    }

    /**
     * Negative input clamps to 0:00, and minutes never roll into hours, so 3725000 ms gives
     * "62:05".
     */
    private fun formatTime(ms: Long): String {
        val total = (ms / 1000).coerceAtLeast(0)
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }

    private fun requestRuntimePermissions() {
        // Both permissions are runtime permissions only from API 33, so older versions return
        // without asking.
        if (Build.VERSION.SDK_INT < 33) return
        val missing = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.POST_NOTIFICATIONS
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.NEARBY_WIFI_DEVICES
        }
        if (missing.isNotEmpty()) {
            // Only the ungranted permissions are requested, together in one call, with request
            // code 1001.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1001)
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private data class LyricPreset(
        val key: String,
        val name: String,
        val color: String,
        val size: Int,
        val font: Int,
        val glow: String,
        val spacing: Float
    )

    private data class MineStyle(
        val key: String,
        val name: String,
        val background: Int,
        val light: Boolean
    )
}
