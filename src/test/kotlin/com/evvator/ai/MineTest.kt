/*
 * Tests the mine page from a signed-in MainActivity: each test opens it with mine(), taps views,
 * and checks both the text on screen and the values kept in store. pickImage finishes a pick by
 * writing a library PNG into the cache folder and returning its file Uri as the result of the
 * activity the app last started for a result. A pick therefore has to come right after the tap
 * that starts the picker. Dialog choices go through choose(), which clicks a row of the list in
 * dialog().
 */
package com.evvator.ai

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 12 (mine page) and job 13 (player wallpaper, mine style). */
@RunWith(RobolectricTestRunner::class)
class MineTest : AppTest() {
    private fun mine(): MainActivity = loggedIn().also { it.click(R.id.navMine) }

    private fun MainActivity.pickImage(): Uri {
        // The app must already have started an activity for a result; if it has not, there is
        // nothing to take here and the call on started fails.
        val started = shadowOf(this).nextStartedActivityForResult
        val file = File(cacheDir, "pick.png").apply { writeBytes(File("stubs/library/starlight.png").readBytes()) }
        // Delivers RESULT_OK with the file Uri as the returned data, which is what a picker
        // answers with.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The returned Uri is the one just delivered; the tests here ignore it.
        return Uri.fromFile(file)
    }

    /**
     * No view is passed; position and id are both the index, so choose(1) clicks the second row.
     */
    private fun choose(index: Int) = dialog().listView.performItemClick(null, index, index.toLong())

    @Test
    fun profileMembershipRenewAndLogout() {
        val a = mine()
        assertEquals("小知", a.text(R.id.tvNickname))
        assertEquals("账号 138****0000", a.text(R.id.tvAccount))
        assertEquals("VIP 会员", a.text(R.id.tvMemberBadge))
        assertTrue(a.text(R.id.tvExpire).startsWith("有效期至 "))

        a.click(R.id.cardProfile)
        choose(0)
        (inDialog { it is EditText } as EditText).setText("  新名字  ")
        // The name was typed with spaces on both sides, so confirming must store and show it
        // trimmed; host.idle runs the main looper so the new name can reach the page.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals("新名字", a.text(R.id.tvNickname))

        a.click(R.id.cardProfile)
        choose(1)
        // Row 1 of the profile dialog starts the picker; the avatar shows later, so the test polls
        // for it rather than checking at once.
        a.pickImage()
        waitFor("avatar") { a.shown(R.id.ivAvatar) }
        a.click(R.id.cardProfile)
        // Row 2 removes the avatar: the text placeholder returns and the stored avatar becomes
        // empty.
        choose(2)
        assertTrue(a.shown(R.id.tvAvatar))
        assertEquals("", store.avatar())

        a.click(R.id.btnRenew)
        assertTrue(dialog().isShowing)

        // The LAN session and device token are read before logout so the old token can be tried
        // against the computer afterwards.
        val lan = store.lan()!!
        val token = store.token()
        a.click(R.id.btnLogout)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(a.shown(R.id.pageLogin))
        assertEquals("", store.uid())
        // Gives the logout call time to reach the computer before the old token is checked there.
        host.idle(500)
        try {
            LanAuthApi().me(lan, token)
            fail("the computer still knows the device token")
        } catch (e: ApiException) {
            assertEquals(401, e.status)
        }
    }

    @Test
    fun wallpaperGridAlbumResetAndRotation() {
        val a = mine()
        a.click(R.id.rowWallpaper)
        val grid = dialog().findViewById<GridView>(R.id.gridWallpaper)!!
        assertEquals(10, grid.adapter.count)
        // Position 2 is stored as index 2 and labelled one-based, "内置 3".
        grid.performItemClick(null, 2, 2)
        assertEquals(2, store.builtinWallpaper())
        assertEquals("内置 3", a.text(R.id.tvWallpaperValue))

        a.click(R.id.rowWallpaper)
        dialog().findViewById<TextView>(R.id.btnWallpaperAlbum)!!.performClick()
        a.pickImage()
        waitFor("custom") { a.text(R.id.tvWallpaperValue) == "自定义" }
        assertTrue(store.wallpaperPath().isNotEmpty())

        a.click(R.id.rowWallpaper)
        dialog().findViewById<TextView>(R.id.btnWallpaperReset)!!.performClick()
        assertEquals("默认轮换", a.text(R.id.tvWallpaperValue))
        val before = store.wallpaperIndex()
        // The test expects a reset to go back to rotation: after 31 seconds of looper time the
        // index must move on by exactly one, wrapping over the ten wallpapers, so 9 becomes 0.
        host.idle(500)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertEquals((before + 1) % 10, store.wallpaperIndex())
    }

    @Test
    fun mineStyleDialogSwitchesStyles() {
        val a = mine()
        a.click(R.id.rowMineWallpaper)
        val list = dialog().findViewById<LinearLayout>(R.id.styleList)!!
        // Six styles are listed; child 1 is "white" (云白极简, dark #1A1A1A title) and child 5 is
        // "ember".
        assertEquals(6, list.childCount)
        list.getChildAt(1).performClick()
        assertEquals("white", store.mineStyle())
        assertEquals("云白极简", a.text(R.id.tvMineWallpaperValue))
        assertEquals(Color.parseColor("#1A1A1A"), a.findViewById<TextView>(R.id.tvMineTitle).currentTextColor)
        a.click(R.id.rowMineWallpaper)
        dialog().findViewById<LinearLayout>(R.id.styleList)!!.getChildAt(5).performClick()
        assertEquals("ember", store.mineStyle())
    }
}
