/*
 * Tests the song list of a signed-in activity: the search filter, the favourites and downloads
 * scopes with their counts and empty texts, the download pill and refresh, and the status text
 * shown when the computer rejects the phone or cannot be reached.
 */
package com.evvator.ai

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: song list. */
@RunWith(RobolectricTestRunner::class)
class SongListTest : AppTest() {
    @Test
    fun searchScopesCountsAndEmptyTexts() {
        val a = loggedIn()
        assertEquals("已连接 · 3 首", a.text(R.id.tvStatus))
        // The query " RIV " finds "river", so the search is expected to trim the text and ignore
        // case.
        a.findViewById<TextView>(R.id.etSearch).text = " RIV "
        assertEquals("共 1 首", a.text(R.id.tvCount))
        assertEquals(1, a.rows().adapter!!.itemCount)
        a.findViewById<TextView>(R.id.etSearch).text = ""
        a.click(R.id.btnScopeFavorites)
        assertEquals("收藏 0 首", a.text(R.id.tvCount))
        assertEquals(a.getString(R.string.empty_favorites), a.text(R.id.emptyView))
        a.click(R.id.btnScopeDownloads)
        assertEquals("我的下载 0 首", a.text(R.id.tvCount))
        assertEquals("还没有下载歌曲\n点歌曲右侧的下载按钮保存到本机", a.text(R.id.emptyView))
        // Tapping the downloads scope a second time leaves it and shows all 3 songs again.
        a.click(R.id.btnScopeDownloads)
        assertEquals("共 3 首", a.text(R.id.tvCount))
    }

    @Test
    fun downloadPillAndRefreshReloadTheList() {
        val a = loggedIn()
        a.click(R.id.btnScopeFavorites)
        // btnScopeDownload is a separate button from btnScopeDownloads: it toasts and reloads the
        // full list.
        a.click(R.id.btnScopeDownload)
        assertEquals("已连接电脑，点歌曲右侧的下载按钮即可保存到本机", toast())
        waitFor("reloaded") { a.text(R.id.tvCount) == "共 3 首" && !a.shown(R.id.progressSongs) }
        // Refreshing with a token the computer does not know must give the reconnect message.
        store.saveAuth("revoked", store.account()!!)
        a.click(R.id.btnRefresh)
        waitFor("rejected") { a.text(R.id.tvStatus) == "电脑连接已失效，请到「我的」扫码重连" }
    }

    @Test
    fun unreachableComputerWithoutLicenceShowsTheError() {
        val a = loggedIn()
        // With the computer closed, refresh cannot connect; the count must stay at 3, so the songs
        // already shown are kept.
        pc.close()
        a.click(R.id.btnRefresh)
        waitFor("error") { a.text(R.id.tvStatus) == "连不上电脑，请确认手机和电脑在同一个 Wi-Fi" }
        assertEquals("共 3 首", a.text(R.id.tvCount))
    }
}
