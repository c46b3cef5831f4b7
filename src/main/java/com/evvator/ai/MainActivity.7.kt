/*
 * Plays songs through a media controller and keeps the now-playing and mini-player views in step
 * with it. Each play builds a queue from the whole visible list, choosing for each song a local
 * cache URI, a LAN stem URL or a LAN stream URL. The chosen stem (mix, bgm or vocal) lives in the
 * store and is read both when building the queue and when drawing the UI. Switching stems rebuilds
 * the queue at the current position. Every playback method returns early while the controller is
 * null, and progress updates drive the seek bar and the lyrics.
 */
package com.evvator.ai

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController

class MainActivity : AppCompatActivity() {

    private lateinit var store: AppStore
    private lateinit var cache: CacheManager

    private lateinit var songs: List<Song>
    private lateinit var visibleSongs: List<Song>
    private lateinit var songAdapter: SongAdapter

    /**
     * Stays null until the session connects; every playback path checks for null first.
     */
    private var controller: MediaController? = null
    /**
     * Fallback length used by updateProgress when the controller reports a duration that is not
     * positive.
     */
    private var durationMs: Long = 0
    private var currentSongId: String? = null
    /**
     * Kept apart from currentSongId so lyrics reload only when the song changes, not on each UI
     * refresh such as a stem switch.
     */
    private var lyricsSongId: String? = null

    private lateinit var miniPlayer: View
    private lateinit var coverMini: CoverView
    private lateinit var coverBig: CoverView
    private lateinit var tvMiniTitle: TextView
    private lateinit var tvMiniSub: TextView

    private lateinit var tvNowTitle: TextView
    private lateinit var tvNowArtist: TextView
    private lateinit var tvNowQuality: TextView
    private lateinit var seekNow: SeekBar
    private lateinit var tvNowCur: TextView
    private lateinit var tvNowDur: TextView
    private lateinit var tvDownloadBig: TextView
    private lateinit var btnStemOriginal: TextView
    private lateinit var btnStemBgm: TextView
    private lateinit var btnStemVocal: TextView

    /**
     * While true, updateProgress leaves the seek bar alone so periodic updates don't fight the
     * user's drag.
     */
    private var userSeeking = false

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

}
