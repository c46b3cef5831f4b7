package com.evvator.ai

import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: lyrics and the lyric style dialog. */
@RunWith(RobolectricTestRunner::class)
class LyricsTest : AppTest() {
    private fun MainActivity.lines() = findViewById<LinearLayout>(R.id.lyricsBox)

    @Test
    fun pendingLyricsAreRetriedCachedAndSeekable() {
        val a = loggedIn()
        pc.lyricsPending = 1
        a.click(R.id.btnPlayMode)
        a.rows().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("lyrics") { a.lines().childCount == 3 }
        assertTrue(a.shown(R.id.lyricsScroll))
        val cached = JSONArray(File(host.app.filesDir, "lyrics/morning.json").readText())
        assertEquals(1.5, cached.getJSONObject(1).getDouble("t"), 0.0)
        a.click(R.id.btnPlayBig)
        waitFor("paused") { a.icon(R.id.btnPlayBig) == R.drawable.ic_play }
        a.lines().getChildAt(2).performClick()
        waitFor("seek") { a.text(R.id.tvNowCur) == "0:03" }
    }

    @Test
    fun songWithoutLyricsShowsNoLyrics() {
        val a = loggedIn()
        a.rows().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor("no lyrics") { a.shown(R.id.tvNoLyrics) }
    }

    @Test
    fun styleDialogAppliesPresets() {
        val a = loggedIn()
        a.click(R.id.rowLyricStyle)
        inDialog { it is TextView && it.text.startsWith("简约白") }!!.performClick()
        assertEquals("white", store.lyricTheme())
        assertEquals("简约白", a.text(R.id.tvLyricValue))
    }
}
