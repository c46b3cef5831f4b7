package com.evvator.ai

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.evvator.stubs.CloudStub
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 14 (sleep timer), 15 (customer service QR), 16 (about, update check) and 17 (back, tabs). */
@RunWith(RobolectricTestRunner::class)
class DialogsTest : AppTest() {
    private fun AndroidxDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun sleepTimerPausesAndResetsItsLabel() {
        val a = loggedIn()
        a.rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        a.click(R.id.btnPlayMode)
        waitFor("playing") { a.icon(R.id.btnPlayBig) == R.drawable.ic_pause }
        a.click(R.id.btnSleep)
        assertEquals(4, dialog().listView.adapter.count)
        dialog().listView.performItemClick(null, 1, 1)
        assertEquals("定时 15 分钟", a.text(R.id.tvSleep))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        waitFor("paused") { a.icon(R.id.btnPlayBig) == R.drawable.ic_play }
        assertEquals("睡眠定时", a.text(R.id.tvSleep))
    }

    @Test
    fun serviceQrOpensFromTheBundledImageAndRefreshes() {
        val a = loggedIn()
        val cached = File(host.app.filesDir, "service_qr.jpg")
        assertFalse(cached.exists())
        a.click(R.id.navMine)
        a.click(R.id.rowService)
        assertTrue(dialog().isShowing)
        waitFor("downloaded") { cached.isFile }
        assertTrue(cached.readBytes().contentEquals(File("stubs/cloud/contact_qr.png").readBytes()))
    }

    @Test
    fun aboutDialogChecksDownloadsAndInstallsTheUpdate() {
        val a = host.launch()
        assertEquals("当前版本 1.1.0，是否下载更新？", dialog().message())
        dialog().dismiss()
        a.click(R.id.navMine)
        a.click(R.id.rowAbout)
        assertTrue(dialog().message().contains("1.1.0"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("update offered") { dialog().isShowing && dialog().message().startsWith("当前版本") }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("asks to allow installs") { shadowOf(a).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        shadowOf(a).nextStartedActivity
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        host.leaveAndReturn()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.evvator.ai.update/updates/evvator-1.2.0.apk", install.data.toString())
        val downloaded = File(host.app.cacheDir, "updates/evvator-1.2.0.apk").readBytes()
        assertTrue(downloaded.contentEquals(File("stubs/releases/evvator-1.2.0.apk").readBytes()))
    }

    @Test
    fun updateWithWrongChecksumIsRefused() {
        val dir = File(host.app.cacheDir, "cloud").apply { mkdirs() }
        File("stubs/accounts.json").copyTo(File(dir, "accounts.json"))
        val apk = File(dir, "releases/evvator-9.0.0.apk").apply { parentFile!!.mkdirs(); writeText("good package") }
        CloudStub(dir).use { other ->
            store.saveCloudBase(other.base)
            host.launch()
            waitFor("update offered") { dialog().isShowing }
            apk.writeText("evil package")
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("refused") { toast() == "更新包校验失败，请稍后重试" }
        }
        assertFalse(File(host.app.cacheDir, "updates/evvator-9.0.0.apk").exists())
    }

    @Test
    fun backClosesPagesAndTabsSwitch() {
        val a = loggedIn()
        a.click(R.id.navMine)
        assertTrue(a.shown(R.id.pageMine))
        assertFalse(a.shown(R.id.pageListen))
        a.onBackPressed()
        assertTrue(a.shown(R.id.pageListen))
        a.click(R.id.miniPlayer)
        a.rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(a.shown(R.id.pageNowPlaying))
        a.onBackPressed()
        assertFalse(a.shown(R.id.pageNowPlaying))
        a.click(R.id.navMine)
        a.click(R.id.rowCache)
        a.onBackPressed()
        assertFalse(a.shown(R.id.pageCache))
        a.onBackPressed()
        assertTrue(a.shown(R.id.pageListen))
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}

private typealias AndroidxDialog = androidx.appcompat.app.AlertDialog
