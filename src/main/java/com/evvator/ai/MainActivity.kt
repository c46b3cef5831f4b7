/*
 * Hosts the app's pages (login, song list, mine, cache and now-playing) as views in one layout,
 * and drives playback through a Media3 MediaController whose events feed back into the UI through
 * playerListener. onCreate creates the store, cache and updater before binding views and
 * connecting the controller. It then picks one of three start paths: LAN main mode, offline
 * downloads-only mode, or the login page. A main-thread Handler runs two self-reposting loops,
 * progress every 500 ms and wallpaper rotation every 30 s. These start in onStart, stop in onStop,
 * and are wiped with every other pending callback in onDestroy.
 */
package com.evvator.ai

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.util.concurrent.ListenableFuture
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view setup, because they need the activity as context;
     * touching them earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var store: AppStore
    internal lateinit var cache: CacheManager
    internal val lanAuthApi = LanAuthApi()
    internal val lanApi = LanApi()
    /**
     * Lazy, so they are built on first use once the activity exists; coverLoader shares the same
     * lanApi instance as the rest of the activity.
     */
    private val cloudApi by lazy { CloudApi(this) }
    private val coverLoader by lazy { CoverLoader(this, lanApi) }
    /**
     * Because this is lateinit, onResume checks isInitialized before using it.
     */
    private lateinit var updater: AppUpdater

    // ===== 控制器 =====
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until a controller is connected and again after onDestroy; every use below goes through
     * ?. so calls in those windows are skipped instead of crashing.
     */
    private var controller: MediaController? = null
    private var authJob: Job? = null
    private var lyricsJob: Job? = null
    private var lyricsSongId: String? = null
    private var lyricTimes: List<LyricLine> = emptyList()
    private val lyricViews = ArrayList<TextView>()
    /**
     * Starts at -1, before the first valid index of lyricViews.
     */
    private var lyricIndex = -1
    private var lastAvatarPath: String = ""

    // ===== 登录页 =====
    internal lateinit var pageLogin: View
    internal lateinit var loginWaiting: View
    internal lateinit var tvLoginStatus: TextView
    private lateinit var etLoginAccount: EditText
    private lateinit var etLoginPassword: EditText
    private lateinit var tvWaiting: TextView

    // ===== 视图 =====
    private lateinit var pageListen: View
    private lateinit var pageMine: View
    private lateinit var pageCache: View
    private lateinit var pageNowPlaying: View
    private lateinit var miniPlayer: View
    private lateinit var vWallScrim: View
    private lateinit var ivWallpaper: ImageView
    private lateinit var ivAvatar: ImageView
    private lateinit var etSearch: EditText
    private lateinit var recycler: RecyclerView
    private lateinit var recyclerCache: RecyclerView
    private lateinit var songAdapter: SongAdapter
    private lateinit var cacheAdapter: CacheAdapter
    private lateinit var progressSongs: ProgressBar
    private lateinit var seekNow: SeekBar
    private lateinit var coverBig: CoverView
    private lateinit var coverMini: CoverView
    private lateinit var lyricsBox: LinearLayout
    private lateinit var lyricsScroll: ScrollView
    private lateinit var btnFavBig: ImageButton
    private lateinit var btnMiniNext: ImageButton
    private lateinit var btnMiniPlay: ImageButton
    private lateinit var btnPlayBig: ImageButton
    private lateinit var btnPlayMode: TextView
    private lateinit var btnScopeDownload: TextView
    private lateinit var btnScopeDownloads: TextView
    private lateinit var btnScopeFavorites: TextView
    private lateinit var btnStemBgm: TextView
    private lateinit var btnStemOriginal: TextView
    private lateinit var btnStemVocal: TextView
    private lateinit var emptyCache: TextView
    private lateinit var emptyView: TextView
    internal lateinit var tvStatus: TextView
    private lateinit var tvAccount: TextView
    private lateinit var tvAvatar: TextView
    private lateinit var tvCacheSize: TextView
    private lateinit var tvCacheTotal: TextView
    private lateinit var tvCount: TextView
    private lateinit var tvDownloadBig: TextView
    private lateinit var tvExpire: TextView
    private lateinit var tvFavCount: TextView
    private lateinit var tvLyricValue: TextView
    private lateinit var tvMemberBadge: TextView
    private lateinit var tvMineFooter: TextView
    private lateinit var tvMineTitle: TextView
    private lateinit var tvMineWallpaperValue: TextView
    private lateinit var tvMiniSub: TextView
    private lateinit var tvMiniTitle: TextView
    private lateinit var tvNickname: TextView
    private lateinit var tvNoLyrics: TextView
    private lateinit var tvNowArtist: TextView
    private lateinit var tvNowCur: TextView
    private lateinit var tvNowDur: TextView
    private lateinit var tvNowQuality: TextView
    private lateinit var tvNowTitle: TextView
    private lateinit var tvQuality: TextView
    private lateinit var tvQualityValue: TextView
    private lateinit var tvSleep: TextView
    private lateinit var tvWallpaperValue: TextView

    private val mineStyles = listOf(
        MineStyle("obsidian", "曜石黑金", R.drawable.bg_style_obsidian, false),
        MineStyle("white", "云白极简", R.drawable.bg_style_white, true),
        MineStyle("champagne", "香槟暖夜", R.drawable.bg_style_champagne, false),
        MineStyle("ink", "墨玉青灰", R.drawable.bg_style_ink, false),
        MineStyle("starry", "星河冷蓝", R.drawable.bg_style_starry, false),
        MineStyle("ember", "赤霞暖棕", R.drawable.bg_style_ember, false)
    )

    /**
     * sceneRes and sceneThumb are parallel arrays of ten entries, so index i of one must match
     * index i of the other; reordering only one breaks that pairing.
     */
    private val sceneRes = intArrayOf(
        R.drawable.bg_scene_01, R.drawable.bg_scene_02, R.drawable.bg_scene_03, R.drawable.bg_scene_04, R.drawable.bg_scene_05,
        R.drawable.bg_scene_06, R.drawable.bg_scene_07, R.drawable.bg_scene_08, R.drawable.bg_scene_09, R.drawable.bg_scene_10
    )

    private val sceneThumb = intArrayOf(
        R.drawable.bg_scene_01_thumb, R.drawable.bg_scene_02_thumb, R.drawable.bg_scene_03_thumb,
        R.drawable.bg_scene_04_thumb, R.drawable.bg_scene_05_thumb, R.drawable.bg_scene_06_thumb,
        R.drawable.bg_scene_07_thumb, R.drawable.bg_scene_08_thumb, R.drawable.bg_scene_09_thumb,
        R.drawable.bg_scene_10_thumb
    )

    private var nowWallpaperIndex = 0

    /**
     * songs is the full loaded list, and visibleSongs is what remains after query and listScope
     * are applied. Player indexes such as the one in onPlayerError are positions in visibleSongs.
     */
    private var songs = emptyList<Song>()
    private var visibleSongs = emptyList<Song>()
    private var query = ""
    internal var listScope = "all"
    internal var currentSongId: String? = null
    private var durationMs = 0L
    private var userSeeking = false
    /**
     * Zero means no sleep timer; sleepStop resets it to zero when it fires.
     */
    private var sleepMinutes = 0
    /**
     * Song ids, so a second request for the same id adds nothing.
     */
    private val downloading = HashSet<String>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms, so exactly one copy must be queued; onStart removes any pending
     * copy before posting.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; a null uri from a cancelled pick is ignored.
     */
    private val avatarPicker =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) saveAvatar(uri) }

    /**
     * Reposts itself every 30 000 ms; onStart delays the first run by the same amount, so the
     * wallpaper does not change immediately on return.
     */
    private val wallpaperRotator = object : Runnable {
        override fun run() {
            rotateWallpaper()
            handler.postDelayed(this, 30_000)
        }
    }

    private val wallpaperPicker =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) saveWallpaper(uri) }

    // ===== 扫码局域网 =====
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents
        // Null or blank contents, as from a cancelled scan, are dropped.
        if (!text.isNullOrBlank()) connectScanned(text)
    }
    /**
     * Launches the scanner only once the permission is granted; a denial just shows a toast.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) launchScanner() else toast("需要相机权限才能扫码，请在系统设置中允许知音使用相机")
    }

    // ===== 播放器事件 =====
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) { updatePlayButtons(isPlaying) }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // The media id is treated as the song id; a null item clears the highlight, and the
            // now-playing UI refreshes only if the id is found among loaded songs.
            currentSongId = mediaItem?.mediaId
            songAdapter.setPlaying(currentSongId)
            findSong(currentSongId)?.let { showNowPlayingUi(it) }
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY) {
                val dur = controller?.duration ?: 0L
                // Duration can be unknown, which Media3 reports as a negative constant, so only
                // positive values replace durationMs.
                if (dur > 0) { durationMs = dur; tvNowDur.text = formatTime(dur) }
                controller?.currentMediaItem?.mediaId?.let { findSong(it)?.let { s -> showNowPlayingUi(s) } }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // 音轨（伴奏/人声）加载失败时自动回退整首原唱，避免播放中断
            if (store.stem() != "mix") {
                store.setStem("mix")
                toast("伴奏/清唱加载失败，已恢复原唱")
                val song = currentSong()
                // A song missing from visibleSongs cannot be rebuilt by index, so only the stem
                // chips are updated.
                val index = visibleSongs.indexOfFirst { it.id == song?.id }
                if (index >= 0) {
                    buildAndPlay(index, controller?.currentPosition ?: 0L, controller?.playWhenReady == true)
                } else {
                    updateStemChips(song)
                }
                // Returning skips the generic error message. A later error while already on mix
                // falls through to mapError, so the fallback cannot loop.
                return
            }
            val msg = mapError(error)
            tvStatus.text = msg
            toast(msg)
        }
    }

    /**
     * Pauses through the nullable controller, so if no controller is connected the timer still
     * resets its label without pausing anything.
     */
    private val sleepStop = Runnable {
        controller?.pause()
        sleepMinutes = 0
        tvSleep.text = "睡眠定时"
        toast("睡眠定时结束，已暂停播放")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = AppStore(this)
        cache = CacheManager(this)
        updater = AppUpdater(this)
        // Views are bound before the list, actions and controller are set up, since those steps
        // use the lateinit view fields.
        bindViews()
        setupList()
        setupActions()
        requestRuntimePermissions()
        initController()
        updater.check(false) // 启动时自动检查更新

        // Both a non-empty token and a stored LAN binding are required; either one alone falls
        // through to the later branches.
        val hasLan = store.token().isNotEmpty() && store.lan() != null
    when {
        hasLan -> {
            // 有本地绑定，进入主页
            showMain()
            applyWallpaper()
            refreshLicense()
            loadSongs()
        }
        // Offline path: needs a stored account and a non-null license result, shows only
        // downloaded songs, and still tries to reconnect in the background.
        store.account() != null && validLicense() != null -> {
            // 有离线账号，可以进入本地模式
            showMain()
            applyWallpaper()
            listScope = "downloads"
            applyFilter()
            tvStatus.text = "离线模式 · 仅播放已下载歌曲"
            refreshAccountUI()
            autoReconnect()
        }
        else -> {
            showLogin()
            applyWallpaper()
            // A cloud token allows an automatic reconnect. A LAN token alone only prompts for a
            // scan, and with neither the status text is left as laid out.
            if (store.cloudToken().isNotEmpty()) {
                tvLoginStatus.text = "正在自动连接电脑…"
                autoReconnect()
            } else if (store.token().isNotEmpty()) {
                tvLoginStatus.text = "请扫码连接电脑"
            }
        }
    }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one instead of the
        // launch intent.
        setIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Removing before posting keeps a repeated onStart from doubling either loop.
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
        handler.removeCallbacks(wallpaperRotator)
        handler.postDelayed(wallpaperRotator, 30_000)
    }

    override fun onResume() {
        super.onResume()
        // Guards against onResume running before onCreate assigned updater.
        if (::updater.isInitialized) updater.onResume()
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(progressRunnable)
        handler.removeCallbacks(wallpaperRotator)
    }

    override fun onDestroy() {
        // Passing null clears every pending callback on this handler, including an armed
        // sleepStop, so a sleep timer does not survive the activity.
        handler.removeCallbacksAndMessages(null)
        // Releasing the future also releases the controller if it had connected; both references
        // are nulled so the ?. guards skip later calls.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        controller = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Closes the topmost open page first, in this priority order: now-playing, then cache,
        // then mine (which returns to the listen tab). Only when none are visible does the system
        // back behaviour run.
        when {
            pageNowPlaying.isVisible -> closeNowPlaying()
            pageCache.isVisible -> closeCachePage()
            pageMine.isVisible -> showTab(true)
            else -> super.onBackPressed()
        }
    }

    /*
     * Main screen activity: it holds references to the views of several pages (listen, mine, cache,
     * now playing, login), a mini player, a wallpaper layer and a lyrics panel, and connects two lists
     * to its own actions. bindViews fills every view field, and setupList then builds the song and
     * cache adapters, whose callbacks lead back into this activity. requestCover sends every cover
     * request to coverLoader, using the language and token read from store at the moment of the call.
     * The downloading set is shared state that the song adapter reads through a callback, so bindViews
     * must run before setupList, and store must be set before any cover is requested.
     */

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

    /*
     * Connects the activity's views to their actions: login, the song list, the mini player bar, the
     * full-screen player, the profile tab and the cache page. Most listeners only forward to another
     * activity method. A few also change state first. The favorites and downloads pills and the
     * profile stat cards set listScope and then call applyFilter. The search box trims its text into
     * query and filters the list again on every keystroke. The seek bar previews a time while it is
     * dragged and only tells the media controller to seek when it is released.
     */

    /**
     * Each listener is set once here, so calling this again replaces the earlier listeners rather
     * than adding more. Taps that share a destination point to the same method, so those entry
     * points behave the same.
     */
    private fun setupActions() {
        findViewById<View>(R.id.btnAccountLogin).setOnClickListener { accountLogin() }
        findViewById<View>(R.id.btnScanLogin).setOnClickListener { openScanner() }
        // Returning true consumes the IME action, so the keyboard's done or go key logs in just as
        // the button does.
        etLoginPassword.setOnEditorActionListener { _, _, _ -> accountLogin(); true }
        findViewById<View>(R.id.btnRefresh).setOnClickListener { loadSongs() }
        // 音质选择
        findViewById<View>(R.id.tvQuality).setOnClickListener { showQualityDialog() }
        // 收藏/缓存: 点一下在列表里筛选, 再点一次取消筛选
        btnScopeFavorites.setOnClickListener {
            // Tapping a pill twice is a toggle. From "all", one tap gives "favorites" and a second
            // tap gives "all". If "downloads" is active, one tap on favorites moves straight to
            // "favorites".
            listScope = if (listScope == "favorites") "all" else "favorites"
            applyFilter()
        }
        btnScopeDownloads.setOnClickListener {
            listScope = if (listScope == "downloads") "all" else "downloads"
            applyFilter()
        }
        // 下载
        btnScopeDownload.setOnClickListener { goDownload() }

        // 底部导航 + 迷你播放条
        findViewById<View>(R.id.navListen).setOnClickListener { showTab(true) }
        findViewById<View>(R.id.navMine).setOnClickListener { showTab(false) }
        miniPlayer.setOnClickListener { openNowPlaying() }
        btnMiniPlay.setOnClickListener { togglePlay() }
        // 迷你条"下一首"按钮
        btnMiniNext.setOnClickListener { playNext() }

        // 沉浸式播放大页
        findViewById<View>(R.id.btnNowBack).setOnClickListener { closeNowPlaying() }
        findViewById<View>(R.id.btnPrevBig).setOnClickListener { playPrevious() }
        findViewById<View>(R.id.btnNextBig).setOnClickListener { playNext() }
        btnPlayBig.setOnClickListener { togglePlay() }
        // 音质入口(和列表页共用 showQualityDialog)
        findViewById<View>(R.id.btnQualityNow).setOnClickListener { showQualityDialog() }
        // If currentSong returns null there is nothing to favorite, and the tap does nothing.
        btnFavBig.setOnClickListener { currentSong()?.let { toggleFavorite(it) } }
        // 人声分离胶囊: 原唱=mix 伴奏=bgm 人声=vocal
        btnStemOriginal.setOnClickListener { switchStem("mix") }
        btnStemBgm.setOnClickListener { switchStem("bgm") }
        btnStemVocal.setOnClickListener { switchStem("vocal") }
        // 下载当前播放的歌
        findViewById<View>(R.id.btnDownloadBig).setOnClickListener { currentSong()?.let { downloadSong(it) } }
        // 沉浸页工具行: 睡眠定时 / 壁纸 / 歌词样式
        findViewById<View>(R.id.btnSleep).setOnClickListener { showSleepDialog() }
        findViewById<View>(R.id.btnWallpaper).setOnClickListener { showWallpaperDialog() }
        findViewById<View>(R.id.btnCover).setOnClickListener { showWallpaperDialog() }
        findViewById<View>(R.id.btnLyricStyle).setOnClickListener { showLyricStyleDialog() }
        // 切换播放模式
        btnPlayMode.setOnClickListener { cyclePlayMode() }
        // 我的页
        findViewById<View>(R.id.cardProfile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.tvAvatar).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.tvNickname).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.rowWallpaper).setOnClickListener { showWallpaperDialog() }
        findViewById<View>(R.id.rowMineWallpaper).setOnClickListener { showMineStyleDialog() }
        findViewById<View>(R.id.rowService).setOnClickListener { showServiceDialog() }
        findViewById<View>(R.id.rowLyricStyle).setOnClickListener { showLyricStyleDialog() }
        // 收藏行 → 切到歌曲页并按收藏过滤
        findViewById<View>(R.id.rowFavorites).setOnClickListener { listScope = "favorites"; showTab(true); applyFilter() }
        // 收藏卡整卡可点, 同上
        findViewById<View>(R.id.cardFavStat).setOnClickListener { listScope = "favorites"; showTab(true); applyFilter() }
        // 缓存管理入口
        findViewById<View>(R.id.rowCache).setOnClickListener { openCachePage() }
        // 缓存卡整卡可点 → 切到歌曲页并按已缓存过滤
        findViewById<View>(R.id.cardCacheStat).setOnClickListener { listScope = "downloads"; showTab(true); applyFilter() }
        // 音质偏好
        findViewById<View>(R.id.rowQuality).setOnClickListener { showQualityDialog() }
        // 重新扫码
        findViewById<View>(R.id.rowReconnect).setOnClickListener { openScanner() }
        findViewById<View>(R.id.rowAbout).setOnClickListener { showAboutDialog() }
        findViewById<View>(R.id.btnRenew).setOnClickListener { showRenewDialog() }
        findViewById<View>(R.id.btnLogout).setOnClickListener { confirmLogout() }

        // 缓存管理子页: 返回 / 清空缓存
        findViewById<View>(R.id.btnCacheBack).setOnClickListener { closeCachePage() }
        findViewById<View>(R.id.btnClearCache).setOnClickListener { confirmClearCache() }

        // 列表搜索(即时过滤)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence becomes an empty string and padding is trimmed, so "  abc " and
                // "abc" filter the same way.
                query = s?.toString()?.trim() ?: ""
                applyFilter()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 播放器进度条: 拖动时预览时间, 松手跳转
        seekNow.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user update the time label. Progress set by code does not
                // overwrite the label here.
                if (fromUser) {
                    // Progress counts as thousandths of the duration. For example, 200000 ms at
                    // progress 250 shows 50000 ms. With no controller, dur is 0. An unknown
                    // duration is never positive. Either way the label is left alone.
                    val dur = controller?.duration ?: 0L
                    if (dur > 0) tvNowCur.text = formatTime(dur * progress / 1000)
                }
            }
            override fun onStartTrackingTouch(bar: SeekBar?) { userSeeking = true }
            // The seek happens once, on release. This avoids a seekTo call for every step of the
            // drag.
            override fun onStopTrackingTouch(bar: SeekBar?) {
                val dur = controller?.duration ?: 0L
                // bar.progress is read when the drag ends, so the jump goes to where the thumb was
                // released.
                if (dur > 0 && bar != null) controller?.seekTo(dur * bar.progress / 1000)
                // Cleared after the seek is requested and even when no seek happens, so a missing
                // controller or unknown duration never leaves the flag stuck on true.
                userSeeking = false
            }
        })
    }

    /*
     * Runs the account login and the QR-scan entry into the player. accountLogin works inside
     * lifecycleScope, with network calls on Dispatchers.IO. It signs in to the cloud and saves the
     * base, token, account and a matching license, then tries to pair with a desktop on the LAN. On
     * success it polls that desktop for auth and opens the full song list. Otherwise it falls back to
     * offline downloads when a valid license exists. The scan path runs openScanner, then the
     * permission launcher if needed, then launchScanner, and scanLauncher hands any result to
     * connectScanned.
     */

    private fun accountLogin() {
        // Ignores repeat taps while a login coroutine is still active, so two logins never race to
        // write the store.
        if (authJob?.isActive == true) return
        val account = etLoginAccount.text.toString().trim()
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        val password = etLoginPassword.text.toString()
        if (account.isEmpty() || password.isEmpty()) {
            toast("请输入账号和密码")
            return
        }
        // 云端地址:沿用已保存的值,为空时用默认地址。
        val base = store.cloudBase().ifBlank { CloudApi.DEFAULT_CLOUD }
        authJob = lifecycleScope.launch {
            loginWaiting.visibility = View.VISIBLE
            tvWaiting.text = "正在登录账号…"
            tvLoginStatus.text = ""
            try {
                val result = withContext(Dispatchers.IO) { AccountLoginRequest(this@MainActivity, base, account, password).execute() }
                store.saveCloudBase(base)
                store.saveCloudToken(result.token)
                // 换了账号就停掉当前播放。
                if (store.uid().isNotEmpty() && store.uid() != result.account.uid) {
                    controller?.stop()
                }
                store.saveAccount(result.account)
                // The cloud license is kept only when verify returns a payload whose uid and
                // device both match this account and this phone. Otherwise it is silently dropped.
                result.license?.let { lic ->
                    LicenseVerifier.verify(lic)?.let { p ->
                        if (p.uid == result.account.uid && p.device == store.deviceId())
                            store.saveLicense(lic)
                    }
                }
                tvWaiting.text = "正在查找同一 Wi-Fi 下的电脑…"
                val paired = withContext(Dispatchers.IO) { AccountLoginLanSession(result).execute() }
                if (paired != null) {
                    tvWaiting.text = "正在连接电脑…"
                    val lanAuth = withContext(Dispatchers.IO) { AccountLoginPoll(this@MainActivity, paired, result).execute() }
                    // An empty token or a missing profile aborts here. The finally block still
                    // hides the waiting view.
                    if (lanAuth.token.isEmpty() || lanAuth.me == null) {
                        tvLoginStatus.text = "电脑没有返回登录信息，请重新登录"
                        return@launch
                    }
                    store.saveAuth(lanAuth.token, lanAuth.me)
                    // The desktop's license only has to verify. No uid or device match is checked
                    // on this path.
                    lanAuth.license?.let { if (LicenseVerifier.verify(it) != null) store.saveLicense(it) }
                    store.saveLan(paired)
                    listScope = "all"
                    showMain()
                    refreshAccountUI()
                    loadSongs()
                    toast("已连接电脑，可以开始听歌了")
                } else if (validLicense() != null) {
                    showMain()
                    listScope = "downloads"
                    applyFilter()
                    tvStatus.text = "离线模式 · 仅播放已下载歌曲"
                    refreshAccountUI()
                    toast("电脑未开机，已进入离线模式")
                } else {
                    tvLoginStatus.text = "账号已登录，但没找到电脑。\n请确认电脑上的知音正在运行、手机和电脑连同一个 Wi-Fi。"
                    toast("没找到电脑，请确认在同一个 Wi-Fi")
                }
            } catch (e: ApiException) {
                tvLoginStatus.text = e.message
                toast(e.message)
            } catch (e: Exception) {
                tvLoginStatus.text = "登录失败：${e.message ?: "未知错误"}"
            } finally {
                // This runs on success, on the early return, on errors and on cancellation, so the
                // overlay never stays visible.
                loginWaiting.visibility = View.GONE
            }
        }
    }

    /** 有相机权限就直接扫码，否则先申请权限。 */
    private fun openScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchScanner()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchScanner() {
        scanLauncher.launch(
            ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("对准电脑上的「连接手机」二维码")
                setBeepEnabled(true)
                // 用竖屏扫码页。
                setCaptureActivity(PortraitScanActivity::class.java)
                // Keeps the capture screen from rotating away from the portrait layout.
                setOrientationLocked(true)
            },
        )
    }

    /*
     * Connects the phone to a computer on the local network and switches between the login page and
     * the main screen. A scanned code or a stored cloud token becomes a LAN session. The computer
     * exchanges it for a token, an account and an optional license (runConnectScanned for a scan,
     * AutoReconnectPoll for a cloud token). All of it is saved in
     * store before showMain, refreshAccountUI and loadSongs run, in that order. authJob tracks the
     * single running connection coroutine so it can be cancelled. refreshLicense reuses the saved
     * token and session, and falls back to offline mode or reconnects when the computer rejects them.
     */

    /** 扫电脑端的"连接手机"二维码：解码→后台连接电脑。 */
    private fun connectScanned(raw: String) {
        // parseAuth yields null for anything that is not a connect code; both checks return before
        // any job is cancelled or any view changes.
        val auth = AppStore.parseAuth(raw)
        if (auth == null) {
            toast("这不是知音连接码，请扫描电脑「连接手机」里的二维码")
            return
        }
        val lan = auth.lan
        if (lan == null) {
            toast("二维码里没有电脑地址，请在电脑上重新生成")
            return
        }
        // A new scan cancels any running attempt so that two coroutines never save different
        // sessions into store.
        authJob?.cancel()
        loginWaiting.visibility = View.GONE
        val uid = store.uid()

        // 正在连接电脑：转圈提示
        val spinColumn = LinearLayout(this)
        spinColumn.orientation = LinearLayout.HORIZONTAL
        spinColumn.gravity = Gravity.CENTER_VERTICAL
        spinColumn.setPadding(dp(24), dp(20), dp(24), dp(8))
        spinColumn.addView(
            ProgressBar(this),
            LinearLayout.LayoutParams(dp(24), dp(24)),
        )
        val spinText = TextView(this)
        spinText.text = "正在连接电脑…"
        spinText.textSize = 14f
        spinText.setTextColor(ContextCompat.getColor(this, R.color.text))
        spinText.setPadding(dp(14), 0, 0, 0)
        spinColumn.addView(
            spinText,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle("扫码连接电脑")
            .setView(spinColumn)
            .setNegativeButton("取消") { _, _ -> authJob?.cancel() }
            .create()
        // Touching outside cannot close the dialog, and back or the cancel button cancels authJob,
        // so the dialog and the job end together.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { authJob?.cancel() }
        dialog.show()

        authJob = lifecycleScope.launch { runConnectScanned(uid, spinText, lan, auth, dialog) }
    }

    internal suspend fun claim(scan: AuthScan): ClaimResult = ScanClaim(this, scan).execute()

    internal suspend fun polled(scan: AuthScan): PollResult = ScanPoll(this, scan).execute()

    /**
     * 进 app 后自动去找电脑：找到则用云端令牌换取新令牌与功能码并进入主界面；
     * 找不到就留在登录页并提示原因。
     */
    private fun autoReconnect() {
        // Returns early so a scan already in progress or an earlier automatic attempt is not
        // replaced.
        if (authJob?.isActive == true) return
        val cloudToken = store.cloudToken()
        if (cloudToken.isEmpty()) return  // 没有云端令牌就不尝试
        val uid = store.uid()
        authJob = lifecycleScope.launch {
            loginWaiting.visibility = View.VISIBLE
            tvWaiting.text = "正在自动连接电脑…"
            try {
                // Unlike a scan, which gives an address, this searches for the computer by the
                // stored uid.
                val session = withContext(Dispatchers.IO) { AutoReconnectLanSession(uid).execute() } ?: run {
                    tvLoginStatus.text = "没找到电脑，请确认电脑开着、手机和电脑连同一个 Wi-Fi"
                    return@launch
                }
                tvWaiting.text = "正在连接电脑…"
                val result = withContext(Dispatchers.IO) {
                    AutoReconnectPoll(this@MainActivity, session, cloudToken).execute()
                }
                if (result.token.isEmpty() || result.me == null) {
                    tvLoginStatus.text = "自动连接失败，请扫码连接电脑"
                    return@launch
                }
                store.saveAuth(result.token, result.me)
                result.license?.let { if (LicenseVerifier.verify(it) != null) store.saveLicense(it) }
                store.saveLan(session)
                showMain()
                refreshAccountUI()
                loadSongs()
            } catch (e: ApiException) {
                // 401/403 才提示重新登录，其他错误显示服务端给的原因
                tvLoginStatus.text = if (e.status == 401 || e.status == 403)
                    "账号需要重新登录，请输入密码登录" else e.message
            } finally {
                // Runs on every path, including the early returns, so the waiting view never stays
                // on screen.
                loginWaiting.visibility = View.GONE
            }
        }
    }

    private fun refreshLicense() {
        val token = store.token()
        val lan = store.lan()
        // Without a token or a saved session no request is made; the offline label appears only
        // when an account and a valid license are both stored.
        if (token.isEmpty() || lan == null) {
            if (store.account() != null && validLicense() != null) {
                tvStatus.text = "离线模式 · 仅播放已下载歌曲"
            }
            refreshAccountUI()
            return
        }

        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { fetchLicenseResult(lan, token) }
                result.me?.let { store.updateAccount(it) }
                result.license?.let { if (LicenseVerifier.verify(it) != null) store.saveLicense(it) }
                refreshAccountUI()
            } catch (ex: ApiException) {
                // A rejected token (401/403) triggers autoReconnect when a cloud token exists; any
                // other API error switches the list to downloaded songs.
                if (ex.status == 401 || ex.status == 403) {
                    if (store.cloudToken().isNotEmpty()) autoReconnect()
                    else tvStatus.text = "电脑连接已失效，请重新登录"
                } else {
                    listScope = "downloads"
                    applyFilter()
                    tvStatus.text = "离线模式 · 仅播放已下载歌曲"
                }
                refreshAccountUI()
            }
        }
    }

    /**
     * Hides the main root, the now-playing page and the mini player, so only the login page is
     * visible.
     */
    private fun showLogin() {
        pageLogin.visibility = View.VISIBLE
        findViewById<View>(R.id.mainRoot).visibility = View.GONE
        pageNowPlaying.visibility = View.GONE
        miniPlayer.visibility = View.GONE
    }

    internal fun showMain() {
        pageLogin.visibility = View.GONE
        findViewById<View>(R.id.mainRoot).visibility = View.VISIBLE
        // The true argument to showTab opens the listening tab by default.
        showTab(true) // 默认显示听歌页
        refreshAccountUI()
        applyWallpaper()
    }

    /*
     * Shows a song list fetched from a computer on the local network and narrows it by scope (all,
     * favorites, downloads) and a search query. loadSongs either fetches the list on the IO dispatcher
     * or, with no LAN address or token, switches to the downloads scope. Both paths end in
     * applyFilter, which rebuilds visibleSongs from songs plus the store's favorites and cache items,
     * then refreshes the adapter, chips, count and empty view. Playback positions index into
     * visibleSongs, so they follow whatever applyFilter last produced.
     */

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
                    loadSongsList(lan, token)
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
            "favorites" -> getString(R.string.empty_favorites)
            "downloads" -> "还没有下载歌曲\n点歌曲右侧的下载按钮保存到本机"
            else -> getString(R.string.empty_list)
        }
    }

    private fun updateScopeChips() {
        styleScopeChip(btnScopeFavorites, listScope == "favorites")
        styleScopeChip(btnScopeDownloads, listScope == "downloads")
    }

    private fun styleScopeChip(view: TextView, selected: Boolean) {
        view.setBackgroundResource(
            if (selected) R.drawable.bg_chip_gold else R.drawable.bg_chip
        )
        view.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) R.color.gold_light else R.color.text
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

    /*
     * Plays songs through a media controller and keeps the now-playing and mini-player views in step
     * with it. Each play builds a queue from the whole visible list, choosing for each song a local
     * cache URI, a LAN stem URL or a LAN stream URL. The chosen stem (mix, bgm or vocal) lives in the
     * store and is read both when building the queue and when drawing the UI. Switching stems rebuilds
     * the queue at the current position. Every playback method returns early while the controller is
     * null, and progress updates drive the seek bar and the lyrics.
     */

    /**
     * Queues every playable visible song, not just the target, so next and previous work. Returns
     * false without touching the controller when the target can't be played.
     */
    private fun buildAndPlay(index: Int, startPositionMs: Long, autoPlay: Boolean): Boolean {
        val ctrl = controller ?: run {
            toast("播放器还在准备，请稍等一下")
            return false
        }
        if (index !in visibleSongs.indices) return false

        val token = store.token()
        val lan = store.lan()
        val preferLossless = preferLossless()
        val targetSong = visibleSongs[index]
        // A cached copy only counts on its own if it isn't lossless or SVIP is still valid.
        // Without such a copy, a LAN address and a token are both required.
        val localOnly = cache.isCached(targetSong.id) &&
            (store.cachedQuality(targetSong.id) != "lossless" || svipValid())
        if (!localOnly && (lan == null || token.isEmpty())) {
            toast("请先连接电脑，或下载到本机再播放")
            return false
        }

        // 当前歌曲没有分轨时回退到原唱
        if (store.stem() != "mix" && !songHasStems(targetSong)) {
            // This fallback is saved to the store, so later plays and the chips also use mix.
            store.setStem("mix")
        }
        val stem = store.stem()
        val mediaItems = visibleSongs.mapNotNull { song ->
            val cachedQ = store.cachedQuality(song.id)?.takeIf { cache.isCached(song.id) }
            val bestSupported = cachedQ != null &&
                (cachedQ != "lossless" || svipValid())
            // URI order: the cache wins for mix or songs without stems, and a LAN stem URL wins
            // for stem playback. Example: stem bgm on a cached song that has stems gets stemUrl
            // while the LAN is up, but falls back to the cached URI when it is not.
            val uri = when {
                bestSupported && (stem == "mix" || !songHasStems(song)) ->
                    "zycache://local/${song.id}"
                lan != null && token.isNotEmpty() && stem != "mix" && songHasStems(song) ->
                    lan.stemUrl(token, song.id, stem)
                bestSupported -> "zycache://local/${song.id}"
                lan != null && token.isNotEmpty() -> lan.streamUrl(token, song.id, preferLossless)
                else -> ""
            }
            // Songs without any source are dropped, so queue positions can differ from
            // visibleSongs indices. That is why the start item is found by media id below.
            if (uri.isEmpty()) null
            else MediaItem.Builder()
                .setUri(uri)
                .setMediaId(song.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(song.title)
                        .setArtist("知音 · 专属音色")
                        .build(),
                )
                .build()
        }
        if (mediaItems.isEmpty()) {
            toast("请先连接电脑，或下载到本机再播放")
            return false
        }
        val startAt = mediaItems.indexOfFirst { it.mediaId == targetSong.id }
        // The target itself may have been dropped even though other songs made it into the queue.
        if (startAt < 0) {
            toast("这首暂不支持当前音轨，请连接电脑后再试")
            return false
        }

        ctrl.setMediaItems(mediaItems, startAt, startPositionMs)
        ctrl.prepare()
        if (autoPlay) ctrl.play()
        miniPlayer.visibility = View.VISIBLE
        showNowPlayingUi(targetSong)
        // Only a fresh start resets the bar; a resumed position, as after a stem switch, is left
        // to updateProgress.
        if (startPositionMs <= 0) {
            seekNow.progress = 0
            tvNowCur.text = "0:00"
        }
        return true
    }

    private fun switchStem(stem: String) {
        val song = currentSong() ?: return
        if (store.stem() == stem) return
        if (stem != "mix") {
            if (!songHasStems(song)) {
                toast("这首歌没有可切换的伴奏/人声")
                return
            }
            if (store.lan() == null || store.token().isEmpty()) {
                toast("切换伴奏/清唱需要连接电脑")
                return
            }
        }
        val ctrl = controller ?: return
        // Position and play state are captured before the rebuild, so the new track resumes at the
        // same point.
        val pos = ctrl.currentPosition
        val playing = ctrl.isPlaying
        val idx = visibleSongs.indexOfFirst { it.id == song.id }
        if (idx < 0) return
        // Set before buildAndPlay because that method reads the stem from the store to pick each
        // URL.
        store.setStem(stem)
        val ok = buildAndPlay(idx, pos, playing)
        updateStemChips(song)
        if (!ok) {
            store.setStem("mix")
            toast("切换失败，已恢复原唱")
        }
    }

    private fun updateStemChips(song: Song?) {
        val kind = store.stem()
        styleStemChip(btnStemOriginal, kind == "mix")
        styleStemChip(btnStemBgm, kind == "bgm")
        styleStemChip(btnStemVocal, kind == "vocal")
        val enabled = song != null && songHasStems(song)
        btnStemBgm.alpha = if (enabled) 1f else 0.45f
        btnStemVocal.alpha = if (enabled) 1f else 0.45f
    }

    /**
     * Also checks the master list by id, so a visible entry without the flag still counts if the
     * master entry has it.
     */
    private fun songHasStems(song: Song): Boolean =
        song.stems || songs.any { it.id == song.id && it.stems }

    private fun styleStemChip(view: TextView, selected: Boolean) {
        view.setBackgroundResource(
            if (selected) R.drawable.bg_chip_gold else R.drawable.bg_glass_chip,
        )
        view.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) R.color.gold_light else R.color.text,
            ),
        )
    }

    private fun togglePlay() {
        val ctrl = controller ?: return
        // With an empty queue, the first visible song is started instead.
        if (ctrl.mediaItemCount == 0) {
            if (visibleSongs.isNotEmpty()) playAt(0)
            return
        }
        if (ctrl.isPlaying) ctrl.pause() else ctrl.play()
    }

    private fun playPrevious() {
        val ctrl = controller ?: return
        // More than 3 s in restarts the current song. Otherwise it steps back, or restarts when
        // already on the first item.
        if (ctrl.currentPosition > 3_000) {
            ctrl.seekTo(0)
        } else if (ctrl.hasPreviousMediaItem()) {
            ctrl.seekToPreviousMediaItem()
        } else {
            ctrl.seekTo(0)
        }
    }

    private fun playNext() {
        val ctrl = controller ?: return
        if (ctrl.hasNextMediaItem()) ctrl.seekToNextMediaItem()
    }

    private fun updateProgress() {
        val ctrl = controller ?: return
        if (userSeeking) return
        val dur = ctrl.duration.takeIf { it > 0 } ?: durationMs
        if (dur <= 0) return
        val pos = ctrl.currentPosition.coerceAtLeast(0)
        // Maps onto a 0–1000 bar, multiplying before dividing to keep precision. Example: 90000 ms
        // of 180000 ms gives 500.
        seekNow.progress = (pos * 1000 / dur).toInt().coerceIn(0, 1000)
        tvNowCur.text = formatTime(pos)
        tvNowDur.text = formatTime(dur)
        updateLyrics(pos)
    }

    private fun showNowPlayingUi(song: Song) {
        // Set before the cover request, so the callback can drop a bitmap that arrives after
        // another song has started.
        currentSongId = song.id
        coverBig.setTitle(song.title)
        coverMini.setTitle(song.title)
        // Clears the old art until the new cover loads.
        coverBig.setCover(null)
        coverMini.setCover(null)
        requestCover(song.id) { bitmap ->
            if (bitmap != null && currentSongId == song.id) {
                coverBig.setCover(bitmap)
                coverMini.setCover(bitmap)
            }
        }
        tvNowTitle.text = song.title
        val stem = store.stem()
        val stemText = when (stem) {
            "bgm" -> " · 伴奏"
            "vocal" -> " · 清唱"
            else -> ""
        }
        tvNowArtist.text = "知音 · 专属音色$stemText"
        tvMiniTitle.text = song.title
        // A recorded quality is ignored once the file is no longer cached.
        val cachedQ = store.cachedQuality(song.id)?.takeIf { cache.isCached(song.id) }
        tvNowQuality.text = when (cachedQ) {
            "lossless" -> "极高音质 · 本地缓存"
            "standard" -> "标准音质 · 本地缓存"
            else -> if (preferLossless()) "极高音质（SVIP）" else "标准音质"
        }
        tvMiniSub.text = if (cachedQ != null) {
            "本地缓存"
        } else {
            "实时播放"
        }
        tvDownloadBig.text = if (cache.isCached(song.id)) "已缓存" else "下载"
        updateFavoriteButton(song)
        updateStemChips(song)
        miniPlayer.visibility = View.VISIBLE
        songAdapter.setPlaying(song.id)
        if (lyricsSongId != song.id) {
            lyricsSongId = song.id
            loadLyrics(song)
        }
    }

    /*
     * Runs the now-playing page of the main screen. Its buttons show the favorite and play state, and
     * it displays lyrics synced to playback time. Lyrics are read from a per-song JSON file under the
     * app's files directory. When that file is missing, they come from loadLyricsTask on an IO thread,
     * which is retried while the result is pending; the result is then cached and rendered as one
     * TextView per line. Rendering fills lyricTimes and lyricViews in the same order, so one index
     * points to the same line in both. updateLyrics relies on this to highlight and center the line
     * whose start time has passed.
     */

    /**
     * Built on first use because it reads a color resource.
     */
    private val lyricPresets: List<LyricPreset> by lazy {
        val g = getColor(R.color.gold_light)
        // Masking off the alpha byte makes the format give six hex digits, e.g. 0xFFE0C070 becomes
        // "#E0C070".
        val gold = String.format("#%06X", 0xFFFFFF and g)
        listOf(
            LyricPreset("gold", "经典金", gold, 16, 0, "#66D2A23A", 0.02f),
            LyricPreset("white", "简约白", "#FFFFFFFF", 16, 0, "#66000000", 0.01f),
            LyricPreset("cyan", "清冷冰蓝", "#FF7FDBFF", 16, 2, "#667FDBFF", 0.03f),
            LyricPreset("rose", "浪漫玫瑰粉", "#FFFF6FA7", 17, 1, "#66FF6FA7", 0.02f),
            LyricPreset("mint", "清新薄荷绿", "#FF6FDFCF", 16, 2, "#666FDFCF", 0.02f),
            LyricPreset("sunset", "霓虹落日橙", "#FFFFA94D", 16, 0, "#66FFA94D", 0.02f),
            LyricPreset("violet", "暗夜紫雾", "#FFC084FC", 17, 1, "#66C084FC", 0.02f),
        )
    }

    // ───── 收藏按钮 ─────
    private fun updateFavoriteButton(s: Song) {
        val on = store.isFavorite(s.id)
        btnFavBig.setImageResource(if (on) R.drawable.ic_star_filled else R.drawable.ic_star_outline)
        btnFavBig.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, if (on) R.color.gold else R.color.muted))
    }

    private fun updatePlayButtons(playing: Boolean) {
        // Both the big and mini buttons get the same icon, so they always agree.
        val res = if (playing) R.drawable.ic_pause else R.drawable.ic_play
        btnPlayBig.setImageResource(res)
        btnMiniPlay.setImageResource(res)
    }

    // ───── 播放页开关 ─────
    private fun openNowPlaying() {
        // Fills the page from the first visible song so it is not opened empty.
        if (currentSongId == null && visibleSongs.isNotEmpty()) showNowPlayingUi(visibleSongs[0])
        pageNowPlaying.visibility = View.VISIBLE
    }

    private fun closeNowPlaying() {
        pageNowPlaying.visibility = View.GONE
    }

    // ───── 歌词 ─────
    private fun loadLyrics(s: Song) {
        // Cancels the previous song's fetch so its result does not render over this song.
        lyricsJob?.cancel()
        lyricTimes = emptyList()
        lyricViews.clear(); lyricsBox.removeAllViews(); lyricIndex = -1
        lyricsScroll.visibility = View.GONE
        tvNoLyrics.visibility = View.GONE
        coverBig.visibility = View.VISIBLE

        // 先读本地缓存
        val cached = readLyricsCache(s.id)
        // A cache hit renders at once and skips the network entirely.
        if (cached.isNotEmpty()) {
            renderLyrics(cached)
            return
        }
        // 本地没有才向服务器请求；异步执行不阻塞 UI
        val session = store.lan(); val token = store.token()
        // Fetching needs both a session and a non-empty token; otherwise the no-lyrics message
        // shows.
        if (session == null || token.isEmpty()) { showNoLyrics(); return }
        lyricsJob = lifecycleScope.launch { loadLyricsTask(s, session, token) }
    }

    internal fun showNoLyrics() {
        lyricTimes = emptyList(); lyricViews.clear(); lyricsBox.removeAllViews()
        lyricsScroll.visibility = View.GONE
        coverBig.visibility = View.VISIBLE
        tvNoLyrics.visibility = View.VISIBLE
    }

    /** 歌词的本地缓存文件（每首歌一个 JSON）。 */
    private fun lyricsCacheFile(songId: String): File {
        val dir = File(filesDir, "lyrics")
        if (!dir.exists()) dir.mkdirs()
        // One file per song, named by its id.
        return File(dir, "$songId.json")
    }

    /** 读本地歌词缓存；没有或解析失败返回空列表。 */
    private fun readLyricsCache(songId: String): List<LyricLine> {
        val f = lyricsCacheFile(songId)
        if (!f.isFile) return emptyList()
        return try {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            val out = ArrayList<LyricLine>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val txt = o.optString("text").trim()
                // Blank lines are skipped, and a missing "t" becomes 0.0.
                if (txt.isEmpty()) continue
                out.add(LyricLine(o.optDouble("t", 0.0), txt))
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** 把歌词写成本地缓存。 */
    internal fun saveLyricsCache(songId: String, lines: List<LyricLine>) {
        try {
            val arr = JSONArray()
            for (l in lines) {
                arr.put(JSONObject().apply { put("t", l.time); put("text", l.text) })
            }
            lyricsCacheFile(songId).writeText(arr.toString(), Charsets.UTF_8)
        } catch (e: Exception) {
            // 缓存写失败不影响正常显示
        }
    }

    /** 预取歌曲歌词到本地缓存。 */
    private fun prefetchLyrics(song: Song) {
        // Same retry rules as loadLyrics, but it only fills the cache. The job is not kept in
        // lyricsJob, so loadLyrics never cancels it.
        val session = store.lan() ?: return
        val token = store.token(); if (token.isEmpty()) return
        lifecycleScope.launch {
            repeat(6) {
                val res = withContext(Dispatchers.IO) { fetchLyricsOrNull(session, token, song) } ?: return@launch
                if (res.lines.isNotEmpty()) {
                    saveLyricsCache(song.id, res.lines)
                    return@launch
                }
                if (!res.pending) return@launch
                delay(2000)
            }
        }
    }

    internal fun renderLyrics(lines: List<LyricLine>) {
        lyricTimes = lines
        lyricViews.clear(); lyricsBox.removeAllViews()
        lines.forEach { l ->
            val tv = TextView(this).apply {
                text = l.text; gravity = Gravity.CENTER
                setLineSpacing(dp(3).toFloat(), 1f)
                setPadding(dp(6), dp(7), dp(6), dp(7))
                // Seeks to the line's start in milliseconds, e.g. 83.5 s becomes 83500.
                setOnClickListener { controller?.seekTo((l.time * 1000).toLong()); userSeeking = false }
            }
            styleLyric(tv, false)      // 先用默认样式，updateLyrics 再定格当前行
            lyricsBox.addView(tv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            lyricViews.add(tv)
        }
        coverBig.visibility = View.GONE
        tvNoLyrics.visibility = View.GONE
        lyricsScroll.visibility = View.VISIBLE
        lyricIndex = -1
        // lyricIndex was reset to -1, so this call always highlights the current line, if there is
        // one.
        updateLyrics(controller?.currentPosition ?: 0L)   // 立刻定位到当前时间，从当前唱到哪就亮哪
    }

    private fun updateLyrics(pos: Long) {
        if (lyricViews.isEmpty()) return
        val t = pos / 1000.0
        var idx = -1
        // Takes the last line whose time is at or before now and stops at the first later line.
        // This assumes the times are ascending. E.g. times 10.0, 12.0, 15.0 at pos 12500 (t=12.5)
        // give idx 1.
        for (i in lyricTimes.indices) { if (lyricTimes[i].time <= t) idx = i else break }
        // Nothing restyles or scrolls unless the active line changed.
        if (idx == lyricIndex) return
        if (lyricIndex in lyricViews.indices) styleLyric(lyricViews[lyricIndex], false)
        lyricIndex = idx
        if (idx in lyricViews.indices) {
            val v = lyricViews[idx]; styleLyric(v, true)
            // Centers the line in the scroll view, e.g. top 600, view height 400, line height 40
            // gives 600-180=420; a negative result is clamped to 0.
            val scrollY = (v.top - (lyricsScroll.height - v.height) / 2).coerceAtLeast(0)
            lyricsScroll.smoothScrollTo(0, scrollY)
        }
    }

    private fun currentLyricPreset(): LyricPreset {
        val key = store.lyricTheme()
        // A stored key matching a built-in preset wins; any other key falls through to custom.
        lyricPresets.firstOrNull { it.key == key }?.let { return it }
        // custom：读取用户在设置里选的颜色/字号/字体
        return LyricPreset("custom", "自定义", store.lyricColor(), store.lyricSize(), store.lyricFont(), "#33000000", 0.02f)
    }

    private fun styleLyric(tv: TextView, active: Boolean) {
        val p = currentLyricPreset()
        val c = try {
            Color.parseColor(p.color)
        } catch (e: Exception) {
            ContextCompat.getColor(this, R.color.gold_light)
        }
        // Inactive lines keep the RGB of c but get alpha 0x88, about 53% opacity.
        val textColor = if (active) c else (0x88000000.toInt() or (c and 0x00FFFFFF))
        tv.setTextColor(textColor)
        tv.textSize = p.size.toFloat()
        // Font codes: 1 is serif, 2 is monospace, anything else is sans-serif.
        val family = when (p.font) {
            1 -> "serif"; 2 -> "monospace"; else -> "sans-serif"
        }
        tv.typeface = Typeface.create(family, if (active) Typeface.BOLD else Typeface.NORMAL)
        tv.letterSpacing = p.spacing
        // An unparsable glow gives 0, a fully transparent shadow.
        val g = try { Color.parseColor(p.glow) } catch (e: Exception) { 0 }
        // Only the active line gets a blur radius; radius 0 removes the shadow.
        tv.setShadowLayer(if (active) 16f else 0f, 0f, 2f, g)
    }

    private fun applyLyricStyle() {
        // Restyles every line after a theme change, keeping the current line highlighted.
        lyricViews.forEachIndexed { i, tv -> styleLyric(tv, i == lyricIndex) }
        tvLyricValue.text = lyricStyleLabel()
    }

    /*
     * Builds the lyric-style picker dialog and the play-mode toggle for the main screen, and turns
     * playback errors into user messages. All lyric settings live in AppStore: every dialog action
     * writes there first and then calls applyLyricStyle, so the store is the single source the label
     * and chips read back from. Play mode is also stored as a string and then pushed onto the
     * MediaController, when one is present, by applyPlayMode. The dialog needs a non-empty uid before
     * it opens.
     */

    /**
     * A stored theme that matches a preset key returns that preset's name. Otherwise the label is
     * built from the raw color and size, e.g. color "#8ed4ff" with size 19 gives "天蓝 · 大".
     */
    private fun lyricStyleLabel(): String {
        val current = lyricPresets.find { it.key == store.lyricTheme() }
        if (current != null) return current.name
        // Uppercasing lets lowercase hex match; any unlisted color, the default included, falls to
        // "金色".
        val colorName = when (store.lyricColor().uppercase(Locale.ROOT)) {
            "#FFFFFF" -> "白色"
            "#8ED4FF" -> "天蓝"
            "#9BE8B0" -> "薄荷"
            "#FFB3C8" -> "粉色"
            else -> "金色"
        }
        // Only 14, 19 and 22 get their own names, so 16 or any other size reads as "标准".
        val sizeName = when (store.lyricSize()) {
            14 -> "小"
            19 -> "大"
            22 -> "特大"
            else -> "标准"
        }
        return "$colorName · $sizeName"
    }

    private fun styleChoiceChip(view: TextView, selected: Boolean) {
        view.setBackgroundResource(if (selected) R.drawable.bg_chip_gold else R.drawable.bg_chip)
        view.setTextColor(ContextCompat.getColor(this, if (selected) R.color.gold_light else R.color.text))
    }

    private fun showLyricStyleDialog() {
        // Without a uid the dialog never opens and only a toast is shown.
        if (store.uid().isEmpty()) {
            toast("请先登录")
            return
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(6), dp(20), dp(2))
        }

        fun addSection(title: String) {
            box.addView(TextView(this).apply {
                text = title
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.muted))
                textSize = 12f
                setPadding(0, dp(10), 0, dp(6))
            })
        }

        // Builds one row of mutually exclusive chips; current is the index that starts
        // highlighted.
        fun addChoiceRow(options: Array<String>, current: Int, onSelect: (Int) -> Unit) {
            val chips = mutableListOf<TextView>()

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                options.forEachIndexed { index, label ->
                    val chip = TextView(this@MainActivity).apply {
                        text = label
                        gravity = Gravity.CENTER
                        setPadding(dp(14), dp(7), dp(14), dp(7))
                        // onSelect saves first, then every chip in the row is restyled so exactly
                        // the tapped one looks selected. The list is read at click time, when it
                        // is already full.
                        setOnClickListener {
                            onSelect(index)
                            chips.forEachIndexed { chipIndex, item -> styleChoiceChip(item, chipIndex == index) }
                        }
                    }
                    chips.add(chip)
                    addView(chip, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = dp(8) })
                }
            }
            // The first styling pass runs after the loop, once every chip has been added to the
            // list.
            chips.forEachIndexed { index, chip -> styleChoiceChip(chip, index == current) }
            box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(4)
            })
        }

        addSection("精选样式")
        lyricPresets.forEach { preset ->
            val color = try { Color.parseColor(preset.color) } catch (_: Exception) { ContextCompat.getColor(this, R.color.gold_light) }
            val glow = try { Color.parseColor(preset.glow) } catch (_: Exception) { 0 }
            val font = when (preset.font) {
                1 -> "serif"
                2 -> "monospace"
                else -> "sans-serif"
            }
            box.addView(TextView(this).apply {
                text = "${preset.name}   ·   爱到心破碎"
                textSize = preset.size.toFloat()
                setTextColor(color)
                typeface = Typeface.create(font, Typeface.BOLD)
                letterSpacing = preset.spacing
                setShadowLayer(14f, 0f, 2f, glow)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                // The highlight is chosen once, at build time, from the theme stored when the
                // dialog opens.
                background = ContextCompat.getDrawable(this@MainActivity, if (store.lyricTheme() == preset.key) R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item)
                // Writes the preset's key, size, font and color to the store, then applies them;
                // the dialog stays open.
                setOnClickListener {
                    store.setLyricTheme(preset.key)
                    store.setLyricSize(preset.size)
                    store.setLyricFont(preset.font)
                    store.setLyricColor(preset.color)
                    applyLyricStyle()
                    toast("已切换：${preset.name}")
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
        }
        box.addView(TextView(this).apply {
            text = "自定义样式   ·   自由调字号 / 字体 / 颜色"
            textSize = 13f
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text))
            setPadding(dp(16), dp(11), dp(16), dp(11))
            background = ContextCompat.getDrawable(this@MainActivity, if (store.lyricTheme() == "custom") R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item)
            setOnClickListener {
                val current = currentLyricPreset()
                // Moving from a preset to custom first copies that preset's size, font and color.
                // This makes the custom style start from what is already shown. If custom is
                // already active, its saved values are kept.
                if (store.lyricTheme() != "custom") {
                    store.setLyricSize(current.size)
                    store.setLyricFont(current.font)
                    store.setLyricColor(current.color)
                }
                store.setLyricTheme("custom")
                applyLyricStyle()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(4)
        })

        val sizes = intArrayOf(14, 16, 19, 22)
        addSection("字号")
        // An unlisted stored size gives indexOf -1, which becomes 0 and highlights "小". For
        // example, 16 gives index 1 and highlights "标准".
        addChoiceRow(arrayOf("小", "标准", "大", "特大"), sizes.indexOf(store.lyricSize()).coerceAtLeast(0)) {
            // Any manual choice switches the theme to custom, so lyricStyleLabel then describes
            // color and size instead of a preset name.
            store.setLyricTheme("custom")
            store.setLyricSize(sizes[it])
            applyLyricStyle()
        }

        addSection("字体")
        // The stored font number is used directly as the chip index: 0, 1 or 2.
        addChoiceRow(arrayOf("默认", "宋体", "等宽"), store.lyricFont()) {
            store.setLyricTheme("custom")
            store.setLyricFont(it)
            applyLyricStyle()
        }

        addSection("颜色")
        val colors = arrayOf("#F3DE9B", "#FFFFFF", "#8ED4FF", "#9BE8B0", "#FFB3C8")
        // indexOf is an exact string match here, so a color stored with different letter case
        // highlights the first chip.
        addChoiceRow(arrayOf("金色", "白色", "天蓝", "薄荷", "粉色"), colors.indexOf(store.lyricColor()).coerceAtLeast(0)) {
            store.setLyricTheme("custom")
            store.setLyricColor(colors[it])
            applyLyricStyle()
        }

        // Wrapping the content in a ScrollView lets the full list scroll on short screens.
        val scroll = ScrollView(this).apply {
            addView(box)
        }

        AlertDialog.Builder(this)
            .setTitle("歌词样式")
            .setView(scroll)
            .setPositiveButton("完成", null)
            .show()
    }

    private fun cyclePlayMode() {
        // Cycles order → single → shuffle → order; an unknown stored mode restarts at "order".
        val next = when (store.playMode()) {
            "order" -> "single"
            "single" -> "shuffle"
            else -> "order"
        }
        store.setPlayMode(next)
        applyPlayMode()
        toast(when (next) { "single" -> "单曲循环"; "shuffle" -> "随机播放"; else -> "顺序播放" })
    }

    private fun applyPlayMode() {
        // With no controller, neither the player nor the button label is updated.
        val c = controller ?: return
        when (store.playMode()) {
            "single" -> {
                c.repeatMode = Player.REPEAT_MODE_ONE
                c.shuffleModeEnabled = false
            }
            "shuffle" -> {
                // Shuffle is paired with repeat-all, so the shuffled queue keeps playing after its
                // last item.
                c.repeatMode = Player.REPEAT_MODE_ALL
                c.shuffleModeEnabled = true
            }
            else -> {
                c.repeatMode = Player.REPEAT_MODE_OFF
                c.shuffleModeEnabled = false
            }
        }
        btnPlayMode.text = when (store.playMode()) {
            "single" -> "单曲"
            "shuffle" -> "随机"
            else -> "顺序"
        }
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 20 at density 2.75 gives 55.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Walks the cause chain starting at error.cause, and the first HTTP response-code exception
     * decides the message. If no such exception is found, the fallback is pc_offline.
     */
    private fun mapError(error: PlaybackException): String {
        var cursor: Throwable? = error.cause
        while (cursor != null) {
            if (cursor is HttpDataSource.InvalidResponseCodeException) {
                return when (cursor.responseCode) {
                    401 -> "手机登录已失效，请重新登录"
                    403 -> getString(R.string.no_permission)
                    404 -> getString(R.string.session_expired)
                    402 -> getString(R.string.member_expired)
                    else -> "播放失败（HTTP ${cursor.responseCode}）"
                }
            }
            cursor = cursor.cause
        }
        return getString(R.string.pc_offline)
    }

    /*
     * Handles favorites, downloading songs into the local cache, the cache management page and
     * bottom-tab switching for the main screen. Each action changes state through store or cache and
     * then redraws the affected views. visibleSongs is the list shown in songAdapter. currentSongId
     * re-marks the playing row and decides whether the now-playing UI is rebuilt after a download. The
     * downloading set is shared between the tap handler and its coroutine so that a song never has two
     * fetches running at once.
     */

    private fun toggleFavorite(song: Song) {
        val favorite = store.toggleFavorite(song)
        // Only the entry with the matching id is copied, so order and the other rows stay as they
        // were. The playing marker is set again right after the new list is submitted.
        visibleSongs = visibleSongs.map { if (it.id == song.id) it.copy(favorite = favorite) else it }
        songAdapter.submit(visibleSongs)
        songAdapter.setPlaying(currentSongId)
        updateFavoriteButton(song)
        refreshAccountUI()
        toast(if (favorite) "已收藏" else "已取消收藏")
    }

    // ---------------- 下载缓存 ----------------
    private fun downloadSong(song: Song) {
        val session = store.lan()
        val token = store.token()
        // The guards run in this order, all before the id is added to downloading, so an early
        // return never leaves a stale id behind.
        if (session == null || token.isEmpty()) { toast("请先登录并连接电脑"); return }
        if (cache.isCached(song.id)) { toast("这首歌已经缓存"); return }
        if (song.id in downloading) return
        if (!hasEnoughSpace()) { toast("手机剩余空间不足 1GB，请清理后再下载"); return }
        // The quality choice is read at tap time, before the coroutine starts.
        val wantLossless = preferLossless()
        downloading.add(song.id)
        songAdapter.notifyDataSetChanged()
        tvDownloadBig.text = "下载中…"
        lifecycleScope.launch {
            try {
                // Only the fetch runs on the IO dispatcher. The rest of the try block resumes in
                // lifecycleScope, where the views are updated.
                val item = withContext(Dispatchers.IO) { downloadItem(session, token, song, wantLossless) }
                // Any quality other than exactly "lossless" is reported as standard.
                val isHq = item.quality == "lossless"
                toast(if (isHq) "已缓存极高音质" else "已缓存标准音质")
                refreshAccountUI()
                applyFilter()
                prefetchLyrics(song)
                if (currentSongId == song.id) showNowPlayingUi(song)
            } catch (e: ApiException) {
                toast(e.message ?: "")
            } catch (e: Exception) {
                toast("缓存失败：${e.message ?: "未知错误"}")
            } finally {
                downloading.remove(song.id)
                songAdapter.notifyDataSetChanged()
                // Runs after success or failure alike. The label follows the real cache state, not
                // the outcome of this attempt.
                tvDownloadBig.text =  if (cache.isCached(song.id)) "已缓存" else "下载"
            }
        }
    }

    private fun hasEnoughSpace(): Boolean = try {
        // 1L shl 30 is 1,073,741,824 bytes. The comparison is strict, so exactly that much free
        // space still blocks the download.
        StatFs(filesDir.absolutePath).availableBytes > (1L shl 30)
    } catch (e: Exception) {
        true // 读不到剩余空间就不阻止
    }

    // ---------------- 缓存管理页 ----------------
    private fun openCachePage() {
        pageCache.visibility = View.VISIBLE
        refreshCachePage()
    }

    private fun closeCachePage() {
        pageCache.visibility = View.GONE
        refreshAccountUI()
        applyFilter()
    }

    private fun refreshCachePage() {
        // Lists the newest downloads first.
        val items = store.cacheItems().sortedWith(CacheItemCreatedDescending())
        cacheAdapter.submit(items)
        emptyCache.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        tvCacheTotal.text = "已加密保存在本机 · ${sizeText(cache.totalSize())}"
    }

    private fun deleteCache(item: CacheItem) {
        cache.delete(item.id)
        refreshCachePage()
        refreshAccountUI()
        toast("已删除缓存")
    }

    private fun confirmClearCache() {
        // With nothing cached, no dialog is shown at all.
        if (store.cacheItems().isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("清空缓存")
            .setMessage("将删除本机所有已下载的歌曲，确定吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ ->
                cache.clearAll()
                refreshCachePage()
                refreshAccountUI()
                toast("缓存已清空")
            }
            .show()
    }

    // ---------------- 底部导航 ----------------
    private fun showTab(listen: Boolean) {
        pageListen.visibility = if (listen) View.VISIBLE else View.GONE
        pageMine.visibility = if (listen) View.GONE else View.VISIBLE
        // Switching tabs always hides the cache page, whichever tab is chosen.
        pageCache.visibility = View.GONE
        val accent = ContextCompat.getColor(this, R.color.gold)
        val gray = ContextCompat.getColor(this, R.color.muted)
        findViewById<ImageView>(R.id.navListenIcon).imageTintList =
            ColorStateList.valueOf(if (listen) accent else gray)
        findViewById<TextView>(R.id.navListenText).setTextColor(if (listen) accent else gray)
        findViewById<ImageView>(R.id.navMineIcon).imageTintList =
            ColorStateList.valueOf(if (!listen) accent else gray)
        findViewById<TextView>(R.id.navMineText).setTextColor(if (listen) gray else accent)
        // Account info is refreshed only when the Mine tab is opened.
        if (!listen) refreshAccountUI()
    }

    /*
     * Renders the signed-in account's profile page and lets the user rename themselves or change or
     * reset the avatar. Every value shown is read from store, and each edit writes to store first and
     * then calls refreshAccountUI to redraw the whole page from it. Avatar changes go through the
     * registered picker into saveAvatar, which writes the file on the IO dispatcher and updates store
     * and views back on the main thread. store must be assigned before any rendering or dialog runs.
     */

    // ===== 页面渲染 =====
    private fun refreshAccountUI() {
        val account = store.account()
        // When signed out, only the name and avatar are reset, and the counts and settings labels
        // keep whatever they last showed.
        if (account == null) {
            tvNickname.text = "未登录"
            tvAccount.text = ""
            ivAvatar.visibility = View.GONE
            tvAvatar.visibility = View.VISIBLE
            return
        }
        // Precedence is local nickname, then account nickname, then a default, and a blank value
        // counts as absent at each step.
        val nickname = store.localNickname().ifBlank { account.nickname.ifBlank { "知音用户" } }
        tvNickname.text = nickname
        tvAccount.text = "账号 ${maskAccount(account.account)}"
        // The first character of the trimmed nickname becomes the text avatar, so "  Alice" shows
        // "A".
        tvAvatar.text = nickname.trim().take(1).ifEmpty { "知" }
        applyAvatar()
        val now = System.currentTimeMillis()
        val localLicense = store.license()
        val verifiedLicense = validLicense()
        // With a local license, membership comes from the verified payload only; otherwise from the account
        val svipActive = if (localLicense != null) (verifiedLicense?.svipExp ?: 0L) * 1000L > now else account.svip
        val vipActive = if (localLicense != null) (verifiedLicense?.vipExp ?: 0L) * 1000L > now else account.member
        // account.vipExp is divided down to seconds so both sources share one unit for the date
        // below.
        val vipExpSeconds = verifiedLicense?.vipExp ?: (account.vipExp / 1000L)
        // SVIP is checked first, so an account with both shows only the SVIP badge.
        if (svipActive) {
            tvMemberBadge.text = "SVIP 会员"
            tvMemberBadge.setBackgroundResource(R.drawable.bg_svip_badge)
        } else if (vipActive) {
            tvMemberBadge.text = "VIP 会员"
            tvMemberBadge.setBackgroundResource(R.drawable.bg_vip_badge)
        } else {
            tvMemberBadge.text = "未开通会员"
            tvMemberBadge.setBackgroundResource(R.drawable.bg_chip)
        }
        // A date is shown only when VIP is active and the expiry is positive, so an account that
        // has SVIP but no active VIP gets the renewal text.
        tvExpire.text = if (vipActive && vipExpSeconds > 0)
            "有效期至 ${SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(vipExpSeconds * 1000L))}"
        else "续费后手机与电脑同时生效"
        tvFavCount.text = store.favorites().size.toString()
        tvCacheSize.text = store.cacheItems().size.toString()
        tvQualityValue.text = qualityLabel()
        val builtinIdx = store.builtinWallpaper()
        val customPath = store.wallpaperPath()
        // A custom path wins over a built-in index, which is zero-based and shown one-based, so
        // index 2 reads "内置 3"; a negative index means none is set.
        tvWallpaperValue.text = when {
            customPath.isNotEmpty() -> "自定义"
            builtinIdx >= 0 -> "内置 ${builtinIdx + 1}"
            else -> "默认轮换"
        }
        tvMineWallpaperValue.text = mineStyles.firstOrNull { it.key == store.mineStyle() }?.name ?: "曜石黑金"
        tvLyricValue.text = lyricStyleLabel()
        updateQualityChip()
        currentSong()?.let { updateFavoriteButton(it) }
    }

    private fun updateQualityChip() {
        val svip = svipValid()
        // Non-SVIP users always see the standard label whatever quality is stored, whereas
        // qualityLabel ignores membership.
        tvQuality.text = if (!svip) "标准音质" else if (store.quality() == "lossless") "极高音质" else "标准音质"
    }

    private fun qualityLabel(): String =
        if (store.quality() == "lossless") "极高音质" else "标准"

    private fun showProfileDialog() {
        if (store.uid().isEmpty()) return toast("请先登录")
        val actions = arrayOf("修改昵称", "更换头像", "恢复默认头像")
        AlertDialog.Builder(this).setTitle("个人资料").setItems(actions) { _, idx ->
            when (idx) {
                0 -> showNicknameDialog()
                1 -> avatarPicker.launch("image/*")
                2 -> {
                    store.clearAvatar()
                    lastAvatarPath = ""
                    refreshAccountUI()
                    toast("已恢复默认头像")
                }
            }
        }.show()
    }

    private fun showNicknameDialog() {
        if (store.uid().isEmpty()) return
        val input = EditText(this).apply {
            hint = "输入新的昵称"
            setText(store.localNickname().ifBlank { store.account()?.nickname.orEmpty() })
            // Puts the cursor after the prefilled name.
            setSelection(text.length)
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        AlertDialog.Builder(this)
            .setTitle("修改昵称")
            .setMessage("最多 20 个字，留空则恢复账号昵称")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                store.setLocalNickname(input.text.toString())
                refreshAccountUI()
                toast("昵称已更新")
            }
            .show()
    }

    private fun saveAvatar(uri: Uri) {
        val uid = store.uid()
        if (uid.isEmpty()) return
        // Runs in lifecycleScope so it is cancelled with the activity, and any exception from
        // writing or storing becomes a toast.
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { saveAvatarFile(uid, uri) }
                store.setAvatar(file.absolutePath)
                lastAvatarPath = ""
                refreshAccountUI()
                toast("头像已更新")
            } catch (e: Exception) {
                toast("头像保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    /*
     * Shows and edits the signed-in user's personalisation: the avatar, the player-page background and
     * the "mine" style. Every choice is written to `store` first, and then the matching apply method
     * and refreshAccountUI() read it back, so the stored value is always what the screen shows. A
     * wallpaper choice is saved as a single key, either "builtin:N" for a bundled scene or the
     * absolute path of a copied image. The wallpaper and style dialogs return early with a login
     * prompt when `store.uid()` is empty.
     */

    /**
     * Switches between the image avatar and the text placeholder `tvAvatar` according to the
     * stored avatar path.
     */
    private fun applyAvatar() {
        val path = store.avatar()
        if (path.isEmpty()) {
            ivAvatar.setImageDrawable(null)
            ivAvatar.visibility = View.GONE
            tvAvatar.visibility = View.VISIBLE
            lastAvatarPath = ""
            return
        }
        // Skips decoding again when this path is already displayed, so repeated refreshes cost
        // nothing.
        if (path == lastAvatarPath && ivAvatar.visibility == View.VISIBLE) return
        val bitmap = decodeSampled(path, 240, 240)
        // A null bitmap falls back to the text avatar; lastAvatarPath is left unchanged, so the
        // same path is decoded again on the next call.
        if (bitmap == null) {
            ivAvatar.visibility = View.GONE
            tvAvatar.visibility = View.VISIBLE
            return
        }
        ivAvatar.setImageBitmap(bitmap)
        ivAvatar.visibility = View.VISIBLE
        tvAvatar.visibility = View.GONE
        lastAvatarPath = path
    }

    /**
     * Builds a grid of bundled scenes with the current one highlighted; picking one locks it,
     * "album" opens the system picker, and reset returns to automatic rotation.
     */
    private fun showWallpaperDialog() {
        if (store.uid().isEmpty()) { toast("请先登录"); return }
        val view = layoutInflater.inflate(R.layout.dialog_wallpaper, null)
        val grid = view.findViewById<GridView>(R.id.gridWallpaper)
        val title = view.findViewById<TextView>(R.id.tvWallpaperTitle)
        val hint = view.findViewById<TextView>(R.id.tvWallpaperHint)
        val album = view.findViewById<TextView>(R.id.btnWallpaperAlbum)
        val reset = view.findViewById<TextView>(R.id.btnWallpaperReset)
        title.text = "播放页背景"
        hint.text = "点选图片即锁定；恢复轮换后每 30 秒自动切换"
        reset.text = "恢复默认轮换"
        // Read once when the dialog is built, so the highlight reflects the state at opening time
        // only.
        val current = store.builtinWallpaper()
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = sceneThumb.size
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses a recycled ImageView when the grid passes one; new cells are full width
                // and 104dp tall.
                val image = (convertView as? ImageView) ?: ImageView(this@MainActivity).apply {
                    layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(104))
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setPadding(dp(2), dp(2), dp(2), dp(2))
                    clipToOutline = true
                }
                image.setImageResource(sceneThumb[position])
                image.background = ContextCompat.getDrawable(
                    this@MainActivity,
                    if (position == current) R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item
                )
                return image
            }
        }
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // Window size and background are set once the dialog is shown, when its window exists; on
        // a 1080px-wide screen the width becomes (1080 × 0.92).toInt() = 993px.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Stores "builtin:index", re-applies the wallpaper, then refreshes the account area before
        // closing.
        grid.setOnItemClickListener { _, _, index, _ ->
            store.setWallpaperKey("builtin:$index")
            applyWallpaper(); refreshAccountUI(); dialog.dismiss()
            toast("播放背景已更新")
        }
        album.setOnClickListener { dialog.dismiss(); wallpaperPicker.launch("image/*") }
        reset.setOnClickListener {
            store.clearWallpaper(); applyWallpaper(); refreshAccountUI()
            dialog.dismiss(); toast("已恢复默认轮换")
        }
        dialog.show()
    }

    /**
     * Lists each MineStyle as a hand-built row with a swatch and a name; the current style's row
     * gets the selected background and an extra marker.
     */
    private fun showMineStyleDialog() {
        if (store.uid().isEmpty()) { toast("请先登录"); return }
        val view = layoutInflater.inflate(R.layout.dialog_mine_styles, null)
        val list = view.findViewById<LinearLayout>(R.id.styleList)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val current = store.mineStyle()
        mineStyles.forEach { style ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(11), dp(14), dp(11))
                background = ContextCompat.getDrawable(
                    this@MainActivity,
                    if (style.key == current) R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item
                )
            }
            val preview = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
                background = ContextCompat.getDrawable(this@MainActivity, style.background)
            }
            val name = TextView(this).apply {
                text = style.name; textSize = 14f
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text))
                setPadding(dp(14), 0, 0, 0)
            }
            row.addView(preview)
            // Zero width with weight 1 lets the name take the remaining space, pushing the marker
            // to the row's right end.
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (style.key == current) {
                row.addView(TextView(this).apply {
                    text = "已选"; textSize = 12f
                    setTextColor(ContextCompat.getColor(this@MainActivity, R.color.gold_light))
                })
            }
            row.setOnClickListener {
                // The store is written before applyMineStyle() so that the apply call reads the
                // new key.
                store.setMineStyle(style.key); applyMineStyle(); refreshAccountUI(); dialog.dismiss()
                toast("已切换：${style.name}")
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            })
        }
        dialog.show()
    }

    /**
     * Copies the picked image on the IO dispatcher, then updates the key and UI on the main thread
     * once withContext returns.
     */
    private fun saveWallpaper(uri: Uri) {
        val uid = store.uid()
        if (uid.isEmpty()) return
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { saveWallpaperFile(uid, uri) }
                // Stored as an absolute file path rather than a "builtin:" key.
                store.setWallpaperKey(file.absolutePath)
                applyWallpaper(); refreshAccountUI(); toast("播放背景已更新")
            } catch (e: Exception) {
                // Exceptions without a message fall back to a generic "unknown error" text.
                toast("背景保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    /**
     * The wallpaper is always applied before the mine style; every wallpaper change here goes
     * through this pair.
     */
    private fun applyWallpaper() { applyNowWallpaper(); applyMineStyle() }


    /** 把“现在播放”的壁纸按当前设置铺上：本地背景图 > 自带壁纸 > 登录且未锁定时的轮换壁纸 > 都没有则隐藏 */
    private fun applyNowWallpaper() {
        val bg = store.wallpaperPath()
        if (bg.isNotEmpty()) {
            val bmp = decodeSampled(bg, 1080, 1920)
            if (bmp != null) {
                ivWallpaper.setImageBitmap(bmp); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE
                return
            }
        }
        val bi = store.builtinWallpaper()
        if (bi in sceneRes.indices) { nowWallpaperIndex = bi; ivWallpaper.setImageResource(sceneRes[bi]); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE; return }
        if (store.uid().isNotEmpty() && store.account() != null && !store.wallpaperLocked()) {
            nowWallpaperIndex = store.wallpaperIndex().coerceIn(sceneRes.indices)
            ivWallpaper.setImageResource(sceneRes[nowWallpaperIndex]); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE
        } else { ivWallpaper.setImageDrawable(null); ivWallpaper.visibility = View.GONE; vWallScrim.visibility = View.GONE }
    }

    /** 套用“个人页”当前风格：背景与标题、页脚字色 */
    private fun applyMineStyle() {
        val s = mineStyles.firstOrNull { it.key == store.mineStyle() } ?: mineStyles.first()
        pageMine.setBackgroundResource(s.background)
        val title = if (s.light) Color.parseColor("#1A1A1A") else ContextCompat.getColor(this, R.color.text)
        val foot = if (s.light) Color.parseColor("#801A1A1A") else Color.parseColor("#80EDEDED")
        tvMineTitle.setTextColor(title); tvMineFooter.setTextColor(foot)
    }

    private fun rotateWallpaper() {
        // 未登录：不轮换壁纸
        if (store.uid().isEmpty() || store.account() == null) {
            return
        }
        // 已设置背景图或壁纸已锁定时不轮换
        if (store.wallpaperLocked() || store.wallpaperKey().length > 0) {
            return
        }
        val next = (store.wallpaperIndex() + 1) % sceneRes.size
        store.setWallpaperIndex(next)
        nowWallpaperIndex = next
        if (pageNowPlaying.visibility == View.VISIBLE) {
            ivWallpaper.setImageResource(sceneRes[next]); ivWallpaper.visibility = View.VISIBLE; vWallScrim.visibility = View.VISIBLE
        }
    }

    /** 客服二维码弹窗：优先用缓存的 service_qr.jpg，否则用内置图；随后从后台拉取最新二维码刷新 */
    private fun showServiceDialog() {
        val local = File(filesDir, "service_qr.jpg")
        val bmp: Bitmap? = if (local.isFile) BitmapFactory.decodeFile(local.absolutePath) else assetServiceQr()
        if (bmp == null) { toast("暂时没有客服二维码，请稍后再试"); return }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(24), dp(18), dp(24), dp(8)) }
        val iv = ImageView(this).apply { setImageBitmap(bmp); layoutParams = LinearLayout.LayoutParams(dp(220), dp(220)); scaleType = ImageView.ScaleType.FIT_CENTER }
        val tip = TextView(this).apply { text = "微信扫码添加官方客服 · 自动同步后台二维码"; textSize = 12f; gravity = Gravity.CENTER; setTextColor(ContextCompat.getColor(this@MainActivity, R.color.muted)); setPadding(0, dp(12), 0, 0) }
        col.addView(iv); col.addView(tip)
        AlertDialog.Builder(this).setTitle("联系客服").setView(col).setPositiveButton("关闭", null).show()
        // 后台拉取最新二维码并替换显示
        lifecycleScope.launch { showServiceQr(iv, local) }
    }

    private fun assetServiceQr(): Bitmap? = try { assets.open("wechat_qr.jpg").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }

    // 从后台下载客服二维码并缓存到 cache；失败或为空时返回 null
    internal fun fetchServiceQr(cache: File): Bitmap? {
        return try {
            val base = store.cloudBase().ifBlank { CloudApi.DEFAULT_CLOUD }
            val ref = cloudApi.contactQr(base)
            if (ref.isBlank()) return null
            val url = if (ref.startsWith("http://") || ref.startsWith("https://")) ref else base.trimEnd('/') + "/" + ref.trimStart('/')
            val bytes = cloudApi.fetchBytes(url)
            if (bytes.isEmpty()) return null
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            try { cache.writeBytes(bytes) } catch (e: Exception) {}
            bmp
        } catch (e: Exception) { null }
    }

    // 按需解码背景图：先读尺寸，再按 2 的倍数降采样
    private fun decodeSampled(path: String, reqW: Int, reqH: Int): Bitmap? {
        return try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opt)
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null
            var inSample = 1
            while (opt.outWidth / (inSample * 2) >= reqW || opt.outHeight / (inSample * 2) >= reqH) inSample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = inSample })
        } catch (e: Exception) { null }
    }

    private fun showQualityDialog() {
        val titles = arrayOf("标准音质", "极高音质（无损 · SVIP）")
        val vals = arrayOf("standard", "lossless")
        val checked = vals.indexOf(store.quality()).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("音质偏好")
            .setSingleChoiceItems(titles, checked) { d, which ->
                val v = vals[which]; d.dismiss()
                if (v == "lossless" && !svipValid()) {
                    AlertDialog.Builder(this).setTitle("极高音质需要开通 SVIP")
                        .setMessage("极高音质为无损 FLAC，仅向有效 SVIP 开放。\n普通会员可播放标准音质；开通 SVIP 后手机与电脑同时生效。")
                        .setPositiveButton("知道了", null).show(); return@setSingleChoiceItems
                }
                store.setQuality(v); toast(if (v == "lossless") "已切换为极高音质" else "已切换为标准音质")
                refreshAccountUI()
            }.setNegativeButton("取消", null).show()
    }

    private fun showSleepDialog() {
        val opts = arrayOf("关闭", "15 分钟", "30 分钟", "60 分钟")
        AlertDialog.Builder(this).setTitle("睡眠定时")
            .setItems(opts) { _, which ->
                val min = when (which) { 1 -> 15; 2 -> 30; 3 -> 60; else -> 0 }
                setSleepTimer(min)
            }.show()
    }

    private fun setSleepTimer(minutes: Int) {
        sleepMinutes = minutes
        handler.removeCallbacks(sleepStop)
        tvSleep.text = if (minutes > 0) "定时 " + minutes + " 分钟" else "睡眠定时"
        if (minutes > 0) {
            handler.postDelayed(sleepStop, minutes * 60_000L)
            toast("${minutes} 分钟后自动停止播放")
        }
    }

    private fun showAboutDialog() {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        AlertDialog.Builder(this).setTitle("关于知音")
            .setMessage("知音 $version\n在手机上播放电脑里的曲库")
            .setNegativeButton("关闭", null)
            .setPositiveButton("检查更新") { _, _ -> updater.check(true) }
            .show()
    }

    /*
     * Covers the account and playback edges of the main screen: logging out, deciding membership from
     * a stored license or account flag, connecting to the playback service, and small formatting and
     * permission helpers. Logout fires a server call on the IO dispatcher without waiting for it, then
     * resets playback, song lists and lyric state before returning to the login view. Membership
     * checks all pass through validLicense, which svipValid and preferLossless build on, so a rejected
     * license also turns off lossless quality. The controller is built asynchronously, and its result
     * is applied on the main executor, where it restores the mini player and now-playing state from
     * whatever the service already holds.
     */

    private fun showRenewDialog() {
        AlertDialog.Builder(this)
            .setTitle("会员续费")
            .setMessage("请在电脑上打开知音客户端，进入会员中心续费。\n\n手机与电脑必须使用同一个账号，续费后手机端会自动同步会员与音质权益。")
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("退出后可用账号密码或扫码重新连接。已下载的缓存仍会保留在本机。")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出") { _, _ -> handleLogout() }
            .show()
    }

    private fun handleLogout() {
        val token = store.token()
        val lan = store.lan()
        if (token.isNotEmpty() && lan != null) {
            // The request is sent only when both a token and a LAN endpoint are stored, and it is
            // never awaited, so the local state below is cleared whatever the server replies.
            lifecycleScope.launch(Dispatchers.IO) { lanAuthApi.logout(lan, token) }
        }
        // Playback stops, and every song, lyric and now-playing field is reset, so nothing from
        // the previous account remains on screen after showLogin.
        controller?.stop()
        store.logout()
        songs = emptyList()
        visibleSongs = emptyList()
        currentSongId = null
        lyricsJob?.cancel()
        lyricsSongId = null
        lyricTimes = emptyList()
        lyricViews.clear()
        lyricsBox.removeAllViews()
        lyricsScroll.visibility = View.GONE
        tvNoLyrics.visibility = View.GONE
        coverBig.visibility = View.VISIBLE
        songAdapter.submit(emptyList())
        miniPlayer.visibility = View.GONE
        closeNowPlaying()
        showLogin()
        tvLoginStatus.text = "已退出登录。可用账号密码登录，或扫码连接电脑"
    }

    /**
     * A payload comes back only if every check passes: a license is stored, the clock is not
     * flagged as tampered, verification succeeds, uid and device match the stored ones, and it has
     * not expired. exp is in seconds, so an exp of 100 is compared as 100000 ms.
     */
    private fun validLicense(): LicenseVerifier.Payload? {
        val token = store.license() ?: return null
        if (store.timeTampered()) return null
        val payload = LicenseVerifier.verify(token) ?: return null
        if (payload.uid != store.uid() || payload.device != store.deviceId()) return null
        if (payload.exp * 1000 < System.currentTimeMillis()) return null
        return payload
    }

    /**
     * Once a license is stored, only its svipExp decides, and an invalid license gives false even
     * if the cached account says svip. The account flag counts only when no license exists.
     */
    private fun svipValid(): Boolean {
        return if (store.license() != null) {
            val payload = validLicense() ?: return false
            payload.svipExp * 1000 > System.currentTimeMillis()
        } else {
            store.account()?.svip == true
        }
    }

    /**
     * Lossless requires both a valid SVIP and a stored quality setting equal to "lossless".
     */
    private fun preferLossless(): Boolean = svipValid() && store.quality() == "lossless"

    private fun initController() {
        val sessionToken = SessionToken(this, ComponentName(this, PlayerService::class.java))
        val future = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture = future
        future.addListener({
            // A failed future is swallowed and returns early, leaving controller null and skipping
            // the rest of the setup.
            val controller = try {
                future.get()
            } catch (e: Exception) {
                null
            } ?: return@addListener
            this.controller = controller
            controller.addListener(playerListener)
            applyPlayMode()
            updatePlayButtons(controller.isPlaying)
            // These values are read back from the service, which may already hold a queue, so the
            // list highlight and mini player match what is actually loaded.
            currentSongId = controller.currentMediaItem?.mediaId
            songAdapter.setPlaying(currentSongId)
            if (controller.mediaItemCount > 0) {
                miniPlayer.visibility = View.VISIBLE
                // The mini player appears only when the service has items. A null title shows as
                // empty text.
                tvMiniTitle.text = controller.mediaMetadata.title ?: ""
                findSong(currentSongId)?.let { showNowPlayingUi(it) }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Units are binary. For example, 1572864 bytes gives "1.5 MB" and 1536 bytes rounds to "2 KB".
     * 100 bytes rounds to 0, which maxOf raises to "1 KB", while zero or negative input gives "0
     * MB".
     */
    private fun sizeText(bytes: Long): String {
        return when {
            bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
            bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
            bytes > 0L -> "${maxOf(1L, Math.round(bytes / 1024.0))} KB"
            else -> "0 MB"
        }
    }

    /**
     * Input is trimmed first. With 11 or more characters, "abcdefghijk" becomes "abc****hijk".
     * With 5 to 10 characters, "abcdef" becomes "ab***ef". Four or fewer characters are returned
     * unchanged.
     */
    private fun maskAccount(account: String): String {
        val a = account.trim()
        return when {
            a.length >= 11 -> a.take(3) + "****" + a.takeLast(4)
            a.length > 4 -> a.take(2) + "***" + a.takeLast(2)
            else -> a
        }
    }

    /**
     * Negative input clamps to 0:00, and minutes never roll into hours, so 3725000 ms gives
     * "62:05".
     */
    private fun formatTime(ms: Long): String {
        val total = (ms / 1000).coerceAtLeast(0)
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }

    private fun requestRuntimePermissions() {
        // Both permissions are runtime permissions only from API 33, so older versions return
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val missing = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.POST_NOTIFICATIONS
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.NEARBY_WIFI_DEVICES
        }
        if (missing.isNotEmpty()) {
            // Only the ungranted permissions are requested, together in one call, with request
            // code 1001.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1001)
        }
    }

    internal fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private data class LyricPreset(
        val key: String,
        val name: String,
        val color: String,
        val size: Int,
        val font: Int,
        val glow: String,
        val spacing: Float
    )

    private data class MineStyle(
        val key: String,
        val name: String,
        val background: Int,
        val light: Boolean
    )
}
