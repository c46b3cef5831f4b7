/*
 * Runs the account login and the QR-scan entry into the player. accountLogin works inside
 * lifecycleScope, with network calls on Dispatchers.IO. It signs in to the cloud and saves the
 * base, token, account and a matching license, then tries to pair with a desktop on the LAN. On
 * success it polls that desktop for auth and opens the full song list. Otherwise it falls back to
 * offline downloads when a valid license exists. The scan path runs openScanner, then the
 * permission launcher if needed, then launchScanner, and scanLauncher hands any result to
 * onScanned.
 */
package com.evvator.ai

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var store: AppStore

    private lateinit var tvStatus: TextView

    /**
     * Set to "all" after desktop pairing and to "downloads" in offline mode, before the list is
     * loaded or filtered.
     */
    private var listScope = "all"

    private var controller: MediaController? = null

    // ───────── 登录流程 ─────────
    private var authJob: Job? = null
    private lateinit var etLoginAccount: EditText
    private lateinit var etLoginPassword: EditText
    private lateinit var loginWaiting: View
    private lateinit var tvWaiting: TextView
    private lateinit var tvLoginStatus: TextView

    private fun accountLogin() {
        // Ignores repeat taps while a login coroutine is still active, so two logins never race to
        // write the store.
        if (authJob?.isActive == true) return
        val account = etLoginAccount.text.toString().trim()
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        val password = etLoginPassword.text.toString()
        if (account.isEmpty() || password.isEmpty()) {
            toast("请输入账号和密码")
            return
        }
        // 云端地址:沿用已保存的值,为空时用默认地址。
        val base = store.cloudBase().ifBlank { "https://cloud.example" }
        authJob = lifecycleScope.launch {
            loginWaiting.visibility = View.VISIBLE
            tvWaiting.text = "正在登录账号…"
            tvLoginStatus.text = ""
            try {
                val result = withContext(Dispatchers.IO) { Sync.login(base, account, password) }
                store.saveCloudBase(base)
                store.saveCloudToken(result.token)
                // 换了账号就停掉当前播放。
                if (store.uid().isNotEmpty() && store.uid() != result.account.uid) {
                    controller?.stop()
                }
                store.saveAccount(result.account)
                // The cloud license is kept only when verify returns a payload whose uid and
                // device both match this account and this phone. Otherwise it is silently dropped.
                result.license?.let { lic ->
                    LicenseVerifier.verify(lic)?.let { p ->
                        if (p.uid == result.account.uid && p.device == store.deviceId())
                            store.saveLicense(lic)
                    }
                }
                tvWaiting.text = "正在查找同一 Wi-Fi 下的电脑…"
                val paired = withContext(Dispatchers.IO) { pairWithDesktop(result) }
                if (paired != null) {
                    tvWaiting.text = "正在连接电脑…"
                    val pick = withContext(Dispatchers.IO) { Sync.pollDesktop(paired, result) }
                    // An empty token or a missing profile aborts here. The finally block still
                    // hides the waiting view.
                    if (pick.token.isEmpty() || pick.me == null) {
                        tvLoginStatus.text = "电脑没有返回登录信息，请重新登录"
                        return@launch
                    }
                    store.saveAuth(pick.token, pick.me)
                    // The desktop's license only has to verify. No uid or device match is checked
                    // on this path.
                    pick.license?.let { if (LicenseVerifier.verify(it) != null) store.saveLicense(it) }
                    store.saveLan(paired)
                    listScope = "all"
                    showMain()
                    refreshAccountUI()
                    loadSongs()
                    toast("已连接电脑，可以开始听歌了")
                } else if (validLicense() != null) {
                    showMain()
                    listScope = "downloads"
                    applyFilter()
                    tvStatus.text = "离线模式 · 仅播放已下载歌曲"
                    refreshAccountUI()
                    toast("电脑未开机，已进入离线模式")
                } else {
                    tvLoginStatus.text = "账号已登录，但没找到电脑。\n请确认电脑上的知音正在运行、手机和电脑连同一个 Wi-Fi。"
                    toast("没找到电脑，请确认在同一个 Wi-Fi")
                }
            } catch (e: ApiException) {
                tvLoginStatus.text = e.message
                toast(e.message)
            } catch (e: Exception) {
                tvLoginStatus.text = "登录失败：${e.message ?: "未知错误"}"
            } finally {
                // This runs on success, on the early return, on errors and on cancellation, so the
                // overlay never stays visible.
                loginWaiting.visibility = View.GONE
            }
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts. A null result,
     * as from a cancelled scan, is ignored.
     */
    private val scanLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result ->
            result.contents?.let { onScanned(it) }
        }

    private val cameraPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchScanner()
            } else {
                // 权限没开就没法扫码，回到登录页告诉一声。
                showLogin()
                tvLoginStatus.text = "没有相机权限就扫不了码。请在系统设置里给知音相机权限，\n或者直接输入账号密码登录。"
            }
        }

    /** 有相机权限就直接扫码，否则先申请权限。 */
    private fun openScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchScanner()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchScanner() {
        scanLauncher.launch(
            ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("对准电脑上的「连接手机」二维码")
                setBeepEnabled(true)
                // 用竖屏扫码页。
                setCaptureActivity(PortraitScanActivity::class.java)
                // Keeps the capture screen from rotating away from the portrait layout.
                setOrientationLocked(true)
            },
        )
    }
}
