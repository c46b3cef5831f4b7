/*
 * Tests what the app shows at start from stored state alone, and how it reconnects. Each relaunch
 * follows host.close(), so nothing but store carries over from the earlier run. A bad LAN session
 * or a rejected device token is expected to be replaced, through the stored cloud token, by a
 * working session to pc.
 */
package com.evvator.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1 (start routing) and job 4 (auto-reconnect, session refresh). */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startWithoutAccountShowsLoginPage() {
        val a = host.launch()
        assertTrue(a.shown(R.id.pageLogin))
        assertFalse(a.shown(R.id.mainRoot))
    }

    @Test
    fun storedLanBindingOpensMainPageWithSongs() {
        loggedIn()
        host.close()
        val a = host.launch()
        assertFalse(a.shown(R.id.pageLogin))
        waitFor("songs") { a.text(R.id.tvStatus) == "已连接 · 3 首" }
    }

    @Test
    fun offlineAccountWithoutValidLicenceStaysOnLogin() {
        store.saveAccount(Account("u1001", ACCOUNT, "小知", "VIP", Long.MAX_VALUE, 0))
        // A stored licence that the app is expected to refuse, so an offline account alone does
        // not pass the login page.
        store.saveLicense(License("bGlj", "c2ln", Long.MAX_VALUE / 2000, 0, 0))
        val a = host.launch()
        assertTrue(a.shown(R.id.pageLogin))
    }

    @Test
    fun cloudTokenReconnectsOnStart() {
        loggedIn()
        host.close()
        // The stored session points at an unreachable port and the token is empty, so start has to
        // find the computer again and save pc.base.
        store.saveLan(LanSession("http://127.0.0.1:1", "gone", "gone"))
        store.saveAuth("", store.account()!!)
        val a = host.launch()
        waitFor("reconnected") { store.token().isNotEmpty() && a.text(R.id.tvCount) == "共 3 首" }
        assertEquals(pc.base, store.lan()!!.baseUrl)
    }

    @Test
    fun rejectedDeviceTokenReconnectsWithCloudToken() {
        loggedIn()
        host.close()
        // The computer rejects "revoked", so start must obtain a new, non-empty device token and
        // then load the songs.
        store.saveAuth("revoked", store.account()!!)
        val a = host.launch()
        waitFor("new device token") { store.token() != "revoked" }
        assertNotEquals("", store.token())
        waitFor("songs") { a.text(R.id.tvCount) == "共 3 首" }
    }
}
