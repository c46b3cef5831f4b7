/*
 * Shows a song list fetched from a computer on the local network and narrows it by scope (all,
 * favorites, downloads) and a search query. loadSongs either fetches the list on the IO dispatcher
 * or, with no LAN address or token, switches to the downloads scope. Both paths end in
 * applyFilter, which rebuilds visibleSongs from songs plus the store's favorites and cache items,
 * then refreshes the adapter, chips, count and empty view. Playback positions index into
 * visibleSongs, so they follow whatever applyFilter last produced.
 */
package com.evvator.ai

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Read by every loading and filtering method, so it must be assigned before loadSongs or
     * applyFilter runs; as a lateinit property it throws if read earlier.
     */
    internal lateinit var store: AppStore

    private lateinit var songAdapter: SongAdapter
    internal lateinit var tvStatus: TextView
    private lateinit var tvCount: TextView
    private lateinit var emptyView: TextView
    private lateinit var progressSongs: ProgressBar
    private lateinit var btnScopeFavorites: TextView
    private lateinit var btnScopeDownloads: TextView
    /**
     * Passed to the adapter's setPlaying after every refilter, so the playing row stays marked
     * when the list changes.
     */
    internal var currentSongId: String? = null

    internal fun loadSongs() {
        val lan = store.lan()
        val token = store.token()
        // A null LAN address or an empty token skips the network entirely; the status text then
        // depends only on whether validLicense returns non-null.
        if (lan == null || token.isEmpty()) {
            listScope = "downloads"
            applyFilter()
            tvStatus.text = if (validLicense() != null) "离线模式 · 仅播放已下载歌曲" else "请到「我的」扫码连接电脑"
            return
        }
        progressSongs.visibility = View.VISIBLE
        // The request runs in lifecycleScope, and songs and views are updated back on the main
        // thread after withContext returns.
        lifecycleScope.launch {
            try {
                val list = withContext(Dispatchers.IO) {
                    // use closes the client even when listSongs throws.
                    ProxyClient(lan, token).use { it.listSongs().songs }
                }
                songs = list
                applyFilter()
                tvStatus.text = "已连接 · ${list.size} 首"
            } catch (e: ApiException) {
                // Status 0 means the computer could not be reached: fall back to downloaded songs
                if (e.status == 0 && validLicense() != null && store.cacheItems().isNotEmpty()) {
                    listScope = "downloads"
                    applyFilter()
                    tvStatus.text = "离线模式 · 仅播放已下载歌曲"
                } else {
                    tvStatus.text = e.message
                    // An error fills the empty view only when no earlier list exists, so a
                    // previously loaded list stays on screen.
                    if (songs.isEmpty()) {
                        emptyView.visibility = View.VISIBLE
                        emptyView.text = "${e.message}\n\n已下载的歌曲可在「我的下载」离线播放"
                    }
                    // For 401 or 403 this replaces the status message set just above.
                    if (e.status == 401 || e.status == 403) {
                        tvStatus.text = "电脑连接已失效，请到「我的」扫码重连"
                    }
                }
            } finally {
                progressSongs.visibility = View.GONE
            }
        }
    }

    /**
     * Holds the full server list and stays empty while offline; visibleSongs is the filtered copy
     * the adapter shows and playSong indexes into.
     */
    private var songs: List<Song> = emptyList()
    private var visibleSongs: List<Song> = emptyList()
    private var query: String = ""

    /**
     * Only "favorites" and "downloads" are matched specially; any other value shows every song.
     */
    internal var listScope: String = "all"

    private fun applyFilter() {
        val favSet = store.favorites()
        val cached = store.cacheItems()
        val cacheIds = cached.map { it.id }.toSet()

        // When songs is empty, both scopes build placeholder Songs from stored data. For example,
        // a cached item with size 5000 becomes Song(id, title, 0, 5000L, false).
        val base = when (listScope) {
            "favorites" -> if (songs.isEmpty()) {
                store.favoriteTitles().map { (id, title) -> Song(id, title, 0, 0L, false) }
            } else {
                songs.filter { favSet.contains(it.id) }
            }
            "downloads" -> if (songs.isEmpty()) {
                cached.map { cs -> Song(cs.id, cs.title, 0, cs.size, false) }
            } else {
                songs.filter { cacheIds.contains(it.id) }
            }
            else -> songs
        }
        // This is a case-insensitive substring match, so the query "love" keeps "Lovely Day".
        val filtered = if (query.isEmpty()) base
            else base.filter { it.title.contains(query, ignoreCase = true) }
        // The favorite flag is always recomputed from the store, overriding whatever the loaded
        // Song carried.
        visibleSongs = filtered.map { s ->
            s.copy(favorite = favSet.contains(s.id))
        }
        songAdapter.submit(visibleSongs)
        songAdapter.setPlaying(currentSongId)

        updateScopeChips()
        tvCount.text = when (listScope) {
            "favorites" -> "收藏 ${visibleSongs.size} 首"
            "downloads" -> "我的下载 ${visibleSongs.size} 首"
            else -> "共 ${visibleSongs.size} 首"
        }
        updateQualityChip()

        val empty = visibleSongs.isEmpty()
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        emptyView.text = when (listScope) {
            "favorites" -> getString(com.evvator.ai.R.string.empty_favorites)
            "downloads" -> "还没有下载歌曲\n点歌曲右侧的下载按钮保存到本机"
            else -> getString(com.evvator.ai.R.string.empty_list)
        }
    }

    private fun updateScopeChips() {
        styleScopeChip(btnScopeFavorites, listScope == "favorites")
        styleScopeChip(btnScopeDownloads, listScope == "downloads")
    }

    private fun styleScopeChip(view: TextView, selected: Boolean) {
        view.setBackgroundResource(
            if (selected) com.evvator.ai.R.drawable.bg_chip_gold else com.evvator.ai.R.drawable.bg_chip
        )
        view.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) com.evvator.ai.R.color.gold_light else com.evvator.ai.R.color.text
            )
        )
    }

    /**
     * When connected, this switches to the full list and reloads it. Otherwise it opens the
     * scanner if an account exists, or the login if none does.
     */
    private fun goDownload() {
        if (store.token().isNotEmpty() && store.lan() != null) {
            listScope = "all"
            applyFilter()
            toast("已连接电脑，点歌曲右侧的下载按钮即可保存到本机")
            loadSongs()
            return
        }
        if (store.account() != null) {
            toast("请先扫码连接电脑")
            openScanner()
        } else {
            toast("请先登录或扫码连接电脑")
            showLogin()
        }
    }

    /**
     * Looks in songs first and then visibleSongs, so offline placeholder entries are still found
     * when songs is empty.
     */
    private fun findSong(id: String?): Song? =
        if (id == null) null else songs.find { it.id == id } ?: visibleSongs.find { it.id == id }

    private fun currentSong(): Song? = findSong(currentSongId)

    private fun playSong(song: Song) {
        // A song missing from visibleSongs gives idx -1, which falls back to index 0 and plays the
        // first visible song. Now-playing opens only when playAt returns true.
        val idx = visibleSongs.indexOfFirst { it.id == song.id }
        if (playAt(if (idx >= 0) idx else 0)) openNowPlaying()
    }

    /**
     * Starts from position 0L and returns buildAndPlay's result unchanged.
     */
    private fun playAt(index: Int): Boolean =
        buildAndPlay(index, 0L, true)

}
