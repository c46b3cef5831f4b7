/*
 * Claims the scanned QR authorization from the computer, polls until the computer approves, then
 * saves the returned token and user, the LAN session, any cloud base and a matching license before
 * opening the main page. Failures are shown through showLoginError and cancellation is rethrown.
 * In every case the finally block hides the waiting view and closes the dialog.
 */
package com.evvator.ai

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * 扫码连接电脑：先申领授权，再轮询等待电脑确认，确认后保存登录信息并进入主页。
 */
internal suspend fun MainActivity.runConnectScanned(
  previousUid: String,
  statusView: TextView,
  lan: LanSession,
  scan: AuthScan,
  dialog: AlertDialog
) {
  try {
    val claimed = withContext(Dispatchers.IO) { claim(scan) }
    val claimedUid = claimed.uid
    // An empty uid on either side skips this check; for example, a first login with an empty
    // previousUid accepts any account.
    if (previousUid.isNotEmpty() && claimedUid.isNotEmpty() && claimedUid != previousUid) {
      throw ApiException(409, "电脑和手机不是同一个账号，请在电脑上切换账号后重新生成二维码")
    }
    // 90s 确认窗
    val confirmDeadline = System.currentTimeMillis() + 90_000L
    var outcome: PollResult? = null
    // Polls every 1.5 s, so at most about 60 polls fit into the 90 s window; any status other than
    // approved, expired or denied keeps waiting.
    while (System.currentTimeMillis() < confirmDeadline) {
      val poll = withContext(Dispatchers.IO) { polled(scan) }
      if (poll.status == "approved") {
        outcome = poll
        break
      }
      if (poll.status == "expired") throw ApiException(403, "二维码已过期，请重新扫码")
      if (poll.status == "denied") throw ApiException(403, "电脑已拒绝本次连接")
      statusView.text = "请在电脑上点击“允许”，手机会自动完成连接"
      delay(1_500)
    }

    val result = outcome ?: throw ApiException(408, "等待电脑确认超时，请重新扫码")
    val me = result.me
    if (result.token.isEmpty() || me == null) {
      throw ApiException(502, "电脑没有返回连接信息，请重新扫码")
    }
    // This is checked again against me.uid because claimed.uid may be empty.
    if (previousUid.isNotEmpty() && previousUid != me.uid) {
      throw ApiException(409, "电脑和手机不是同一个账号，已取消连接")
    }

    store.saveAuth(result.token, me)
    store.saveLan(lan)
    if (scan.cloudBase.isNotBlank()) store.saveCloudBase(scan.cloudBase)
    val license = result.license
    if (license != null) {
      val payload = LicenseVerifier.verify(license)
      // The license is kept only if verify returns a payload bound to this user and this device;
      // otherwise it is dropped without an error.
      if (payload != null && payload.uid == me.uid && payload.device == store.deviceId()) {
        store.saveLicense(license)
      }
    }
    listScope = "all"
    showMain()
    loadSongs()
    toast("已连接电脑，可以开始听歌了")
  } catch (e: CancellationException) {
    throw e
  } catch (e: ApiException) {
    showLoginError(e.message ?: "连接电脑失败")
  } catch (e: Exception) {
    showLoginError("连接失败：${e.message ?: "未知错误"}")
  } finally {
    loginWaiting.visibility = View.GONE
    if (dialog.isShowing) dialog.dismiss()
  }
}

private fun MainActivity.showLoginError(text: String) {
  if (pageLogin.visibility == View.VISIBLE) {
    tvLoginStatus.text = text
  } else {
    tvStatus.text = text
  }
  toast(text)
}
