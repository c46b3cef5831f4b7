/*
 * Connects the phone to a computer on the local network and switches between the login page and
 * the main screen. A scanned code or a stored cloud token becomes a LAN session. LoginFlows
 * exchanges that session for a token, an account and an optional license. All of it is saved in
 * store before showMain, refreshAccountUI and loadSongs run, in that order. authJob tracks the
 * single running connection coroutine so it can be cancelled. refreshLicense reuses the saved
 * token and session, and falls back to offline mode or reconnects when the computer rejects them.
 */
package com.evvator.ai

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    lateinit var store: AppStore

    // 登录
    lateinit var pageLogin: View

    // 扫码连接
    private var authJob: Job? = null
    lateinit var loginWaiting: View
    private lateinit var tvWaiting: TextView

    private lateinit var miniPlayer: View

    private lateinit var pageNowPlaying: View

    lateinit var tvStatus: TextView
    lateinit var tvLoginStatus: TextView

    /**
     * Set to "downloads" when refreshLicense falls back to offline mode, just before applyFilter
     * is called.
     */
    lateinit var listScope: String

    /** 扫电脑端的"连接手机"二维码：解码→后台连接电脑。 */
    private fun connectScanned(raw: String) {
        // parseAuth yields null for anything that is not a connect code; both checks return before
        // any job is cancelled or any view changes.
        val auth = AppStore.parseAuth(raw)
        if (auth == null) {
            toast("这不是知音连接码，请扫描电脑「连接手机」里的二维码")
            return
        }
        val lan = auth.lan
        if (lan == null) {
            toast("二维码里没有电脑地址，请在电脑上重新生成")
            return
        }
        // A new scan cancels any running attempt so that two coroutines never save different
        // sessions into store.
        authJob?.cancel()
        loginWaiting.visibility = View.GONE
        val uid = store.uid()

        // 正在连接电脑：转圈提示
        val spinColumn = LinearLayout(this)
        spinColumn.orientation = LinearLayout.HORIZONTAL
        spinColumn.gravity = Gravity.CENTER_VERTICAL
        spinColumn.setPadding(dp(24), dp(20), dp(24), dp(8))
        spinColumn.addView(
            ProgressBar(this),
            LinearLayout.LayoutParams(dp(24), dp(24)),
        )
        val spinText = TextView(this)
        spinText.text = "正在连接电脑…"
        spinText.textSize = 14f
        spinText.setTextColor(ContextCompat.getColor(this, R.color.text))
        spinText.setPadding(dp(14), 0, 0, 0)
        spinColumn.addView(
            spinText,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle("扫码连接电脑")
            .setView(spinColumn)
            .setNegativeButton("取消") { _, _ -> authJob?.cancel() }
            .create()
        // Touching outside cannot close the dialog, and back or the cancel button cancels authJob,
        // so the dialog and the job end together.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { authJob?.cancel() }
        dialog.show()

        authJob = lifecycleScope.launch {
            try {
                spinText.text = "正在找电脑…"
                // The lookup runs on the IO dispatcher, and a null session ends the attempt before
                // any account request is made.
                val session = withContext(Dispatchers.IO) {
                    LanSession.resolve(auth.deviceId, lan, auth.lanUrls)
                } ?: run {
                    dialog.dismiss()
                    toast("没连上电脑。请确认电脑开着、手机连到后台所在电脑的同一网络")
                    return@launch
                }
                spinText.text = "正在同步账号…"
                val result = withContext(Dispatchers.IO) {
                    LoginFlows.resultFor(this@MainActivity, session, auth.cloudToken)
                }
                // An empty token or a missing account counts as failure, and nothing is saved.
                if (result.token.isEmpty() || result.me == null) {
                    dialog.dismiss()
                    toast("连接失败，请重新扫码")
                    return@launch
                }

                store.saveAuth(result.token, result.me!!)
                // The license is stored only when verify returns non-null; otherwise the
                // previously stored license stays.
                result.license?.let { if (LicenseVerifier.verify(it) != null) store.saveLicense(it) }
                store.saveLan(session)
                dialog.dismiss()
                showMain()
                refreshAccountUI()
                loadSongs()
            } catch (_: Exception) {
                // Any exception thrown during the attempt closes the dialog and asks for a rescan.
                dialog.dismiss()
                toast("连接失败，请重新扫码")
            }
        }
    }

    /**
     * 进 app 后自动去找电脑：找到则用云端令牌换取新令牌与功能码并进入主界面；
     * 找不到就留在登录页并提示原因。
     */
    private fun autoReconnect() {
        // Returns early so a scan already in progress or an earlier automatic attempt is not
        // replaced.
        if (authJob?.isActive == true) return
        val cloudToken = store.cloudToken()
        if (cloudToken.isEmpty()) return  // 没有云端令牌就不尝试
        val uid = store.uid()
        authJob = lifecycleScope.launch {
            loginWaiting.visibility = View.VISIBLE
            tvWaiting.text = "正在自动连接电脑…"
            try {
                // Unlike a scan, which gives an address, this searches for the computer by the
                // stored uid.
                val session = withContext(Dispatchers.IO) { LoginFlows.findLan(uid) } ?: run {
                    tvLoginStatus.text = "没找到电脑，请确认电脑开着、手机和电脑连同一个 Wi-Fi"
                    return@launch
                }
                tvWaiting.text = "正在连接电脑…"
                val result = withContext(Dispatchers.IO) {
                    LoginFlows.resultFor(this@MainActivity, session, cloudToken)
                }
                if (result.token.isEmpty() || result.me == null) {
                    tvLoginStatus.text = "自动连接失败，请扫码连接电脑"
                    return@launch
                }
                store.saveAuth(result.token, result.me!!)
                result.license?.let { if (LicenseVerifier.verify(it) != null) store.saveLicense(it) }
                store.saveLan(session)
                showMain()
                refreshAccountUI()
                loadSongs()
            } catch (e: ApiException) {
                // 401/403 才提示重新登录，其他错误显示服务端给的原因
                tvLoginStatus.text = if (e.status == 401 || e.status == 403)
                    "账号需要重新登录，请输入密码登录" else e.message
            } finally {
                // Runs on every path, including the early returns, so the waiting view never stays
                // on screen.
                loginWaiting.visibility = View.GONE
            }
        }
    }

    private fun refreshLicense() {
        val token = store.token()
        val lan = store.lan()
        // Without a token or a saved session no request is made; the offline label appears only
        // when an account and a valid license are both stored.
        if (token.isEmpty() || lan == null) {
            if (store.account() != null && validLicense() != null) {
                tvStatus.text = "离线模式 · 仅播放已下载歌曲"
            }
            refreshAccountUI()
            return
        }

        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { LoginFlows.refreshResult(this@MainActivity, lan, token) }
                result.me?.let { store.updateAccount(it) }
                result.license?.let { if (LicenseVerifier.verify(it) != null) store.saveLicense(it) }
                refreshAccountUI()
            } catch (ex: ApiException) {
                // A rejected token (401/403) triggers autoReconnect when a cloud token exists; any
                // other API error switches the list to downloaded songs.
                if (ex.status == 401 || ex.status == 403) {
                    if (store.cloudToken().isNotEmpty()) autoReconnect()
                    else tvStatus.text = "电脑连接已失效，请重新登录"
                } else {
                    listScope = "downloads"
                    applyFilter()
                    tvStatus.text = "离线模式 · 仅播放已下载歌曲"
                }
                refreshAccountUI()
            }
        }
    }

    /**
     * Hides the main root, the now-playing page and the mini player, so only the login page is
     * visible.
     */
    private fun showLogin() {
        pageLogin.visibility = View.VISIBLE
        findViewById<View>(R.id.mainRoot).visibility = View.GONE
        pageNowPlaying.visibility = View.GONE
        miniPlayer.visibility = View.GONE
    }

    fun showMain() {
        pageLogin.visibility = View.GONE
        findViewById<View>(R.id.mainRoot).visibility = View.VISIBLE
        // The true argument to showTab opens the listening tab by default.
        showTab(true) // 默认显示听歌页
        refreshAccountUI()
        applyWallpaper()
    }

}
