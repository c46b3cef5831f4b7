package com.evvator.ai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2 (account login) and job 3 (scan to connect). */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    private fun login(a: MainActivity, account: String, password: String) {
        a.findViewById<TextView>(R.id.etLoginAccount).text = account
        a.findViewById<TextView>(R.id.etLoginPassword).text = password
        a.click(R.id.btnAccountLogin)
    }

    @Test
    fun accountLoginReachesSongList() {
        val a = loggedIn()
        assertFalse(a.shown(R.id.pageLogin))
        assertEquals("u1001", store.uid())
        assertEquals(pc.base, store.lan()!!.baseUrl)
    }

    @Test
    fun loginFailuresShowTheirMessages() {
        val a = host.launch()
        login(a, ACCOUNT, "")
        assertEquals("请输入账号和密码", toast())
        login(a, ACCOUNT, "wrong")
        waitFor("wrong password") { a.text(R.id.tvLoginStatus) == "账号或密码错误" }
        login(a, ACCOUNT, PASSWORD)
        waitFor("no computer") { a.text(R.id.tvLoginStatus).startsWith("账号已登录，但没找到电脑") }
        assertTrue(a.shown(R.id.pageLogin))
    }

    private fun scan(a: MainActivity, text: String) {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        a.click(R.id.btnScanLogin)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(PortraitScanActivity::class.java.name, started.intent.component!!.className)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
    }

    @Test
    fun scanningConnectCodeReachesSongList() {
        val a = host.launch()
        scan(a, pc.connectCode())
        waitFor("song list") { a.text(R.id.tvCount) == "共 3 首" }
        assertFalse(a.shown(R.id.pageLogin))
        assertEquals("u1001", store.uid())
    }

    @Test
    fun scanFailuresShowTheirMessages() {
        val a = host.launch()
        scan(a, "https://example.com/not-a-code")
        assertEquals("这不是知音连接码，请扫描电脑「连接手机」里的二维码", toast())
        scan(a, pc.connectCode(ttlMs = 0))
        waitFor("expired") { a.text(R.id.tvLoginStatus) == "二维码已过期，请重新扫码" }
        pc.allow = false
        scan(a, pc.connectCode())
        waitFor("denied") { a.text(R.id.tvLoginStatus) == "电脑已拒绝本次连接" }
        store.saveAccount(Account("u2002", "13900000000", "阿远", "", 0, 0))
        scan(a, pc.connectCode())
        waitFor("other account") { a.text(R.id.tvLoginStatus).startsWith("电脑和手机不是同一个账号") }
        assertTrue(a.shown(R.id.pageLogin))
    }
}
