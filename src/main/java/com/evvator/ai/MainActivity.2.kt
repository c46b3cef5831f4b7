/*
 * Main screen activity: it holds references to the views of several pages (listen, mine, cache,
 * now playing, login), a mini player, a wallpaper layer and a lyrics panel, and connects two lists
 * to its own actions. bindViews fills every view field, and setupList then builds the song and
 * cache adapters, whose callbacks lead back into this activity. requestCover sends every cover
 * request to coverLoader, using the language and token read from store at the moment of the call.
 * The downloading set is shared state that the song adapter reads through a callback, so bindViews
 * must run before setupList, and store must be set before any cover is requested.
 */
package com.evvator.ai

import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException; requestCover
     * reads both the token and lan from it on every call.
     */
    internal lateinit var store: AppStore
    /**
     * The song adapter queries this through a lambda for each row, so it only has to be assigned
     * before the first row is bound, not before setupList runs.
     */
    internal lateinit var cache: CacheManager

    private lateinit var pageListen: View
    private lateinit var pageMine: View
    private lateinit var pageCache: View
    private lateinit var pageNowPlaying: View
    /**
     * Internal rather than private, so other code in the module can reach this view; the same
     * holds for tvStatus, tvLoginStatus and loginWaiting.
     */
    internal lateinit var pageLogin: View
    private lateinit var miniPlayer: View

    internal lateinit var tvStatus: TextView
    private lateinit var tvQuality: TextView
    private lateinit var etSearch: EditText
    private lateinit var tvCount: TextView
    private lateinit var btnScopeFavorites: TextView
    private lateinit var btnScopeDownloads: TextView
    private lateinit var btnScopeDownload: TextView
    private lateinit var emptyView: TextView
    private lateinit var progressSongs: ProgressBar
    private lateinit var recycler: RecyclerView
    private lateinit var tvMiniTitle: TextView
    private lateinit var tvMiniSub: TextView
    private lateinit var btnMiniPlay: ImageButton
    private lateinit var btnMiniNext: ImageButton
    private lateinit var coverMini: CoverView

    private lateinit var coverBig: CoverView
    private lateinit var tvNowTitle: TextView
    private lateinit var tvNowArtist: TextView
    private lateinit var tvNowQuality: TextView
    private lateinit var tvNowCur: TextView
    private lateinit var tvNowDur: TextView
    private lateinit var tvDownloadBig: TextView
    private lateinit var tvSleep: TextView
    private lateinit var seekNow: SeekBar
    private lateinit var btnPlayBig: ImageButton
    private lateinit var btnFavBig: ImageButton
    private lateinit var btnStemOriginal: TextView
    private lateinit var btnStemBgm: TextView
    private lateinit var btnStemVocal: TextView

    private lateinit var tvAvatar: TextView
    private lateinit var ivAvatar: ImageView
    private lateinit var tvNickname: TextView
    private lateinit var tvAccount: TextView
    private lateinit var tvMemberBadge: TextView
    private lateinit var tvExpire: TextView
    private lateinit var tvFavCount: TextView
    private lateinit var tvCacheSize: TextView
    private lateinit var tvQualityValue: TextView
    private lateinit var tvWallpaperValue: TextView
    private lateinit var tvLyricValue: TextView
    private lateinit var btnPlayMode: TextView

    private lateinit var tvCacheTotal: TextView
    private lateinit var recyclerCache: RecyclerView
    private lateinit var emptyCache: TextView

    internal lateinit var tvLoginStatus: TextView
    internal lateinit var loginWaiting: View
    private lateinit var tvWaiting: TextView
    private lateinit var etLoginAccount: EditText
    private lateinit var etLoginPassword: EditText

    private lateinit var ivWallpaper: ImageView
    private lateinit var vWallScrim: View

    private lateinit var tvMineTitle: TextView
    private lateinit var tvMineFooter: TextView
    private lateinit var tvMineWallpaperValue: TextView

    private lateinit var lyricsScroll: ScrollView
    private lateinit var lyricsBox: LinearLayout
    private lateinit var tvNoLyrics: TextView

    private lateinit var songAdapter: SongAdapter
    private lateinit var cacheAdapter: CacheAdapter

    /**
     * Assigns every lateinit view field, so no other method here can touch a view before this
     * runs. The type of each findViewById call is inferred from the field it is assigned to, so if
     * the layout holds a view of a different class under that id, the assignment fails with
     * ClassCastException.
     */
    private fun bindViews() {
        pageListen = findViewById(R.id.pageListen)
        pageMine = findViewById(R.id.pageMine)
        pageCache = findViewById(R.id.pageCache)
        pageNowPlaying = findViewById(R.id.pageNowPlaying)
        pageLogin = findViewById(R.id.pageLogin)
        miniPlayer = findViewById(R.id.miniPlayer)

        tvStatus = findViewById(R.id.tvStatus)
        tvQuality = findViewById(R.id.tvQuality)
        etSearch = findViewById(R.id.etSearch)
        tvCount = findViewById(R.id.tvCount)
        btnScopeFavorites = findViewById(R.id.btnScopeFavorites)
        btnScopeDownloads = findViewById(R.id.btnScopeDownloads)
        btnScopeDownload = findViewById(R.id.btnScopeDownload)
        emptyView = findViewById(R.id.emptyView)
        progressSongs = findViewById(R.id.progressSongs)
        recycler = findViewById(R.id.recycler)
        tvMiniTitle = findViewById(R.id.tvMiniTitle)
        tvMiniSub = findViewById(R.id.tvMiniSub)
        btnMiniPlay = findViewById(R.id.btnMiniPlay)
        btnMiniNext = findViewById(R.id.btnMiniNext)
        coverMini = findViewById(R.id.coverMini)

        coverBig = findViewById(R.id.coverBig)
        tvNowTitle = findViewById(R.id.tvNowTitle)
        tvNowArtist = findViewById(R.id.tvNowArtist)
        tvNowQuality = findViewById(R.id.tvNowQuality)
        tvNowCur = findViewById(R.id.tvNowCur)
        tvNowDur = findViewById(R.id.tvNowDur)
        tvDownloadBig = findViewById(R.id.tvDownloadBig)
        tvSleep = findViewById(R.id.tvSleep)
        seekNow = findViewById(R.id.seekNow)
        btnPlayBig = findViewById(R.id.btnPlayBig)
        btnFavBig = findViewById(R.id.btnFavBig)
        btnStemOriginal = findViewById(R.id.btnStemOriginal)
        btnStemBgm = findViewById(R.id.btnStemBgm)
        btnStemVocal = findViewById(R.id.btnStemVocal)

        tvAvatar = findViewById(R.id.tvAvatar)
        ivAvatar = findViewById(R.id.ivAvatar)
        tvNickname = findViewById(R.id.tvNickname)
        tvAccount = findViewById(R.id.tvAccount)
        tvMemberBadge = findViewById(R.id.tvMemberBadge)
        tvExpire = findViewById(R.id.tvExpire)
        tvFavCount = findViewById(R.id.tvFavCount)
        tvCacheSize = findViewById(R.id.tvCacheSize)
        tvQualityValue = findViewById(R.id.tvQualityValue)
        tvWallpaperValue = findViewById(R.id.tvWallpaperValue)
        tvLyricValue = findViewById(R.id.tvLyricValue)
        btnPlayMode = findViewById(R.id.btnPlayMode)

        tvCacheTotal = findViewById(R.id.tvCacheTotal)
        recyclerCache = findViewById(R.id.recyclerCache)
        emptyCache = findViewById(R.id.emptyCache)

        tvLoginStatus = findViewById(R.id.tvLoginStatus)
        loginWaiting = findViewById(R.id.loginWaiting)
        tvWaiting = findViewById(R.id.tvWaiting)
        etLoginAccount = findViewById(R.id.etLoginAccount)
        etLoginPassword = findViewById(R.id.etLoginPassword)

        ivWallpaper = findViewById(R.id.ivWallpaper)
        vWallScrim = findViewById(R.id.vWallScrim)

        tvMineTitle = findViewById(R.id.tvMineTitle)
        tvMineFooter = findViewById(R.id.tvMineFooter)
        tvMineWallpaperValue = findViewById(R.id.tvMineWallpaperValue)

        lyricsScroll = findViewById(R.id.lyricsScroll)
        lyricsBox = findViewById(R.id.lyricsBox)
        tvNoLyrics = findViewById(R.id.tvNoLyrics)
    }

    /**
     * Needs recycler and recyclerCache from bindViews, and it must run before any list is shown.
     */
    private fun setupList() {
        // The lambdas are positional, in this order: play, toggle favorite, download, is-cached
        // check, is-downloading check and cover request. They capture the activity, so each call
        // reads the current cache and downloading state instead of a snapshot.
        songAdapter = SongAdapter(
            { playSong(it) },
            { s -> toggleFavorite(s) },
            { s -> downloadSong(s) },
            { cache.isCached(it) },
            { downloading.contains(it) },
            { id, cb -> requestCover(id, cb) }
        )
        // Each RecyclerView gets its own LinearLayoutManager, because one manager cannot be
        // attached to two RecyclerViews.
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = songAdapter

        // The cache list shares the same cover path as the song list, so both lists resolve covers
        // through requestCover with the same language and token.
        cacheAdapter = CacheAdapter(
            { deleteCache(it) },
            { id, cb -> requestCover(id, cb) }
        )
        recyclerCache.layoutManager = LinearLayoutManager(this)
        recyclerCache.adapter = cacheAdapter
    }

    /** An empty token is passed to the cover loader as null. */
    private fun requestCover(songId: String, cb: (Bitmap?) -> Unit) {
        // The token is read again on every request, so after a login or logout, later covers use
        // the new value without the adapters being rebuilt.
        val token = store.token()
        // The callback passes through unchanged. For example, a token "" reaches the loader as
        // null, while "abc" stays "abc".
        coverLoader.load(store.lan(), token.ifEmpty { null }, songId, cb)
    }

    /**
     * Holds song ids, and duplicates collapse. The song adapter tests it with contains to decide a
     * row's downloading state. Kotlin runs property initializers during construction, so this set
     * exists before setupList or any callback uses it, even though it is declared last.
     */
    private val downloading = HashSet<String>()
}
