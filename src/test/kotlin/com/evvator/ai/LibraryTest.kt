package com.evvator.ai

import android.net.Uri
import androidx.media3.datasource.DataSpec
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** Job 10 (favourites) and job 11 (download, offline play, cache page). */
@RunWith(RobolectricTestRunner::class)
class LibraryTest : AppTest() {
    private fun MainActivity.row(i: Int) = rows().findViewHolderForAdapterPosition(i) as SongAdapter.SongHolder

    @Test
    fun favouritesFromListAndPlayerAndOffline() {
        val a = loggedIn()
        a.row(0).fav.performClick()
        assertEquals("已收藏", toast())
        a.row(1).itemView.performClick()
        a.click(R.id.btnFavBig)
        assertEquals(setOf("morning", "river"), store.favorites())
        assertEquals(R.drawable.ic_star_filled, a.icon(R.id.btnFavBig))
        a.click(R.id.btnFavBig)
        assertEquals(R.drawable.ic_star_outline, a.icon(R.id.btnFavBig))
        a.click(R.id.btnNowBack)
        a.click(R.id.navMine)
        assertEquals("1", a.text(R.id.tvFavCount))
        a.click(R.id.cardFavStat)
        assertEquals("收藏 1 首", a.text(R.id.tvCount))
        host.close()
        pc.close()
        val offline = host.launch()
        waitFor("offline") { offline.text(R.id.tvStatus).startsWith("连不上电脑") || offline.text(R.id.tvStatus).startsWith("离线模式") }
        host.idle()
        offline.click(R.id.btnScopeFavorites)
        assertEquals("收藏 1 首", offline.text(R.id.tvCount))
    }

    @Test
    fun downloadThenPlayOfflineAndManageCache() {
        ShadowStatFs.registerStats(host.app.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        val a = loggedIn()
        a.row(0).download.performClick()
        waitFor("cached") { toast() == "已缓存标准音质" }
        val cache = CacheManager(host.app)
        val plain = File("stubs/library/morning.wav").readBytes()
        assertTrue(cache.isCached("morning"))
        assertFalse(cache.fileFor("morning").readBytes().copyOfRange(16, 48).contentEquals(plain.copyOfRange(0, 32)))
        a.row(1).download.performClick()
        waitFor("second") { store.cacheItems().size == 2 }

        pc.close()
        a.row(0).itemView.performClick()
        waitFor("playing from cache") { a.icon(R.id.btnPlayBig) == R.drawable.ic_pause }
        assertEquals("本地缓存", a.text(R.id.tvMiniSub))
        assertEquals("标准音质 · 本地缓存", a.text(R.id.tvNowQuality))

        a.click(R.id.btnNowBack)
        a.click(R.id.navMine)
        a.click(R.id.rowCache)
        assertTrue(a.shown(R.id.pageCache))
        assertEquals(2, a.rows(R.id.recyclerCache).adapter!!.itemCount)
        (a.rows(R.id.recyclerCache).findViewHolderForAdapterPosition(0) as CacheAdapter.CacheHolder).delete.performClick()
        assertEquals(listOf("morning"), store.cacheItems().map { it.id })
        a.click(R.id.btnClearCache)
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(store.cacheItems().isEmpty())
        assertFalse(cache.fileFor("morning").exists())
        assertTrue(a.shown(R.id.emptyCache))
    }

    @Test
    fun encryptedCacheReadsBackFromAnyPosition() {
        ShadowStatFs.registerStats(host.app.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        val a = loggedIn()
        a.row(2).download.performClick()
        waitFor("cached") { store.cacheItems().size == 1 }
        val plain = File("stubs/library/starlight.wav").readBytes()
        val source = ZyDataSource(host.app)
        for (position in listOf(0L, 1L, 4099L, plain.size - 5L)) {
            val left = source.open(DataSpec(Uri.parse("zycache://local/starlight"), position, -1))
            assertEquals(plain.size - position, left)
            val out = ByteArray(left.toInt())
            var n = 0
            while (n < out.size) n += source.read(out, n, out.size - n).also { assertNotEquals(-1, it) }
            assertEquals(-1, source.read(ByteArray(8), 0, 8))
            assertArrayEquals(plain.copyOfRange(position.toInt(), plain.size), out)
            source.close()
        }
    }
}
