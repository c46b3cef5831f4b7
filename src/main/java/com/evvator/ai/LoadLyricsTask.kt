/*
 * Polls for a song's lyrics up to six times, two seconds apart, while the server marks them
 * pending. Non-empty lines are cached and rendered, and any other outcome shows the no-lyrics
 * state. Each round checks currentSongId, so a stale song never touches the screen.
 */
package com.evvator.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadLyricsTask(song: Song, session: LanSession, token: String) {
  repeat(6) { attempt ->
    val result = withContext(Dispatchers.IO) { runCatching { lanApi.fetchLyrics(session, token, song.id) }.getOrNull() }
    // The user may have switched songs during the request, so its result is ignored.
    if (song.id != currentSongId) return
    if (result == null) {
      showNoLyrics()
      return
    }
    if (result.lines.isNotEmpty()) {
      saveLyricsCache(song.id, result.lines)
      renderLyrics(result.lines)
      return
    }
    if (!result.pending) {
      showNoLyrics()
      return
    }
    // There is no wait after the sixth attempt; the loop ends and the fallback below runs.
    if (attempt < 5) delay(2000)
  }
  if (song.id == currentSongId) showNoLyrics()
}
