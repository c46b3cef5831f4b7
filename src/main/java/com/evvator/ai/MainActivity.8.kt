/*
 * Runs the now-playing page of the main screen. Its buttons show the favorite and play state, and
 * it displays lyrics synced to playback time. Lyrics are read from a per-song JSON file under the
 * app's files directory. When that file is missing, they come from fetchLyrics on an IO thread,
 * which is retried while the result is pending; the result is then cached and rendered as one
 * TextView per line. Rendering fills lyricTimes and lyricViews in the same order, so one index
 * points to the same line in both. updateLyrics relies on this to highlight and center the line
 * whose start time has passed.
 */
package com.evvator.ai

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var store: AppStore

    /**
     * May be null; lyric taps then seek nothing and lyric positioning starts from zero.
     */
    private var controller: MediaController? = null
    /**
     * openNowPlaying falls back to the first entry here when no song is current.
     */
    private var visibleSongs: List<Song> = emptyList()
    private var currentSongId: String? = null

    // 播放页
    private lateinit var pageNowPlaying: View
    private lateinit var lyricsBox: LinearLayout
    private lateinit var lyricsScroll: ScrollView
    private lateinit var tvNoLyrics: TextView
    private lateinit var btnFavBig: ImageButton
    private lateinit var btnPlayBig: ImageButton
    private lateinit var tvLyricValue: TextView

    // 小组件
    private lateinit var btnMiniPlay: ImageButton

    private var userSeeking = false

    // 歌词（时间 + 已渲染的行）
    private var lyricsJob: Job? = null
    /**
     * Parallel to lyricViews; lyricIndex -1 means no line is highlighted.
     */
    private var lyricTimes: List<LyricLine> = emptyList()
    private val lyricViews = mutableListOf<TextView>()
    private var lyricIndex = -1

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

    /**
     * Visible whenever there are no rendered lyrics; hidden once lyrics render.
     */
    private lateinit var coverBig: CoverView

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
        lyricsJob = lifecycleScope.launch {
            // At most six attempts.
            repeat(6) {
                val res = withContext(Dispatchers.IO) {
                    fetchLyrics(this@MainActivity, session, token, s.id, s.title, s.artist, s.album)
                } ?: return@launch
                if (res.lines.isNotEmpty()) {
                    saveLyricsCache(s.id, res.lines)
                    renderLyrics(res.lines)
                    return@launch
                }
                // No lines and not pending means the server has nothing, so retrying stops.
                if (!res.pending) return@launch
                // Two seconds between attempts, at most five waits in all.
                delay(2000)
            }
        }
    }

    private fun showNoLyrics() {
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
    private fun saveLyricsCache(songId: String, lines: List<LyricLine>) {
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
                val res = withContext(Dispatchers.IO) {
                    fetchLyrics(this@MainActivity, session, token, song.id, song.title, song.artist, song.album)
                } ?: return@launch
                if (res.lines.isNotEmpty()) {
                    saveLyricsCache(song.id, res.lines)
                    return@launch
                }
                if (!res.pending) return@launch
                delay(2000)
            }
        }
    }

    private fun renderLyrics(lines: List<LyricLine>) {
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
            lyricsBox.addView(tv, LinearLayout.LayoutParams(-1, -2))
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
            android.graphics.Color.parseColor(p.color)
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
        val g = try { android.graphics.Color.parseColor(p.glow) } catch (e: Exception) { 0 }
        // Only the active line gets a blur radius; radius 0 removes the shadow.
        tv.setShadowLayer(if (active) 16f else 0f, 0f, 2f, g)
    }

    private fun applyLyricStyle() {
        // Restyles every line after a theme change, keeping the current line highlighted.
        lyricViews.forEachIndexed { i, tv -> styleLyric(tv, i == lyricIndex) }
        tvLyricValue.text = lyricStyleLabel()
    }
}
