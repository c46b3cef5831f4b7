/*
 * Tests playback, stem switching and quality choice on the list of a signed-in activity. play(row)
 * clicks the item view of a laid-out row, and the !! fails if that row has no view holder yet.
 * Failures are provoked by overwriting the stored token or LAN session before the next request,
 * and the tests then wait for the message the app shows.
 */
package com.evvator.ai

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6 (playback), job 7 (stems) and job 8 (quality). */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private fun MainActivity.play(row: Int) {
        rows().findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    @Test
    fun tapPlayPauseNextPreviousAndMode() {
        val a = loggedIn()
        a.click(R.id.btnPlayMode)
        // The first tap is expected to give 单曲, stored as "single"; two more taps are expected to
        // reach 顺序.
        assertEquals("单曲", a.text(R.id.btnPlayMode))
        assertEquals("single", store.playMode())
        a.play(0)
        assertTrue(a.shown(R.id.pageNowPlaying))
        assertEquals("morning", a.text(R.id.tvNowTitle))
        // The big button turning into the pause icon is the sign that playback has started.
        waitFor("playing") { a.icon(R.id.btnPlayBig) == R.drawable.ic_pause }
        assertEquals("morning", a.text(R.id.tvMiniTitle))
        assertEquals("实时播放", a.text(R.id.tvMiniSub))
        a.click(R.id.btnPlayBig)
        // Lets the pause reach both the big and the mini button before their icons are checked.
        host.idle(500)
        assertEquals(R.drawable.ic_play, a.icon(R.id.btnPlayBig))
        assertEquals(R.drawable.ic_play, a.icon(R.id.btnMiniPlay))
        a.click(R.id.btnNextBig)
        waitFor("next") { a.text(R.id.tvNowTitle) == "river" }
        host.idle(500)
        a.click(R.id.btnPrevBig)
        waitFor("previous") { a.text(R.id.tvNowTitle) == "morning" }
        a.click(R.id.btnPlayMode)
        a.click(R.id.btnPlayMode)
        assertEquals("顺序", a.text(R.id.btnPlayMode))
    }

    @Test
    fun playbackErrorsShowMessages() {
        val a = loggedIn()
        // ComputerStub does not know "revoked" as a device token, so the next song request gets
        // 401 and the app must show the phone-login message.
        store.saveAuth("revoked", store.account()!!)
        a.play(0)
        waitFor("401") { a.text(R.id.tvStatus) == "手机登录已失效，请重新登录" }
        // An unknown session id fails ComputerStub's path check with 404, which must show the
        // session_expired text.
        store.saveLan(LanSession(pc.base, "nosuch", pc.key))
        a.play(1)
        waitFor("404") { a.text(R.id.tvStatus) == a.getString(R.string.session_expired) }
    }

    @Test
    fun stemsSwitchAndFallBackToTheMix() {
        val a = loggedIn()
        a.play(0)
        // The first song has no stem files, so the tap only toasts and the stem stays "mix";
        // "river" does have stems.
        a.click(R.id.btnStemBgm)
        assertEquals("这首歌没有可切换的伴奏/人声", toast())
        assertEquals("mix", store.stem())
        a.click(R.id.btnNextBig)
        waitFor("river") { a.text(R.id.tvNowTitle) == "river" }
        a.click(R.id.btnStemVocal)
        assertEquals("vocal", store.stem())
        waitFor("vocal label") { a.text(R.id.tvNowArtist) == "知音 · 专属音色 · 清唱" }
        // With the token revoked, the BGM request fails and the app is expected to fall back to
        // "mix" and toast.
        store.saveAuth("revoked", store.account()!!)
        a.click(R.id.btnStemBgm)
        waitFor("fallback") { store.stem() == "mix" && toast() == "伴奏/清唱加载失败，已恢复原唱" }
    }

    @Test
    fun losslessNeedsSvip() {
        val a = loggedIn()
        a.click(R.id.tvQuality)
        val choice = dialog()
        // Two quality rows; row 1 opens an explanation dialog instead of switching, so quality
        // stays "standard".
        assertEquals(2, choice.listView.adapter.count)
        choice.listView.performItemClick(choice.listView, 1, 1)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith("极高音质为无损 FLAC"))
        assertEquals("standard", store.quality())
        a.click(R.id.tvQuality)
        dialog().listView.performItemClick(null, 0, 0)
        assertEquals("已切换为标准音质", toast())
        assertEquals("标准音质", a.text(R.id.tvQuality))
    }
}
