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

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.recyclerview.widget.RecyclerView
import com.google.common.util.concurrent.ListenableFuture
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.Job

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

    private val lyricPresets = listOf(
        LyricPreset("gold", "鎏金唱片", "#EFE3C6", 17, 1, "#66C9AE74", 0.03f),
        LyricPreset("starlight", "星河冷白", "#E8F1FF", 17, 0, "#5590C4FF", 0.06f),
        LyricPreset("neon", "霓虹蓝紫", "#D4B6FF", 18, 0, "#887A4DFF", 0.02f),
        LyricPreset("ink", "墨韵宋体", "#F3EADB", 18, 1, "#33000000", 0.08f),
        LyricPreset("minimal", "极简雾灰", "#D6D6D6", 16, 0, "#00000000", 0.10f)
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

}
