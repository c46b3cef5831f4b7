/*
 * Fetches a song's lyrics by id, returning null instead of propagating any thrown failure.
 */
package com.evvator.ai

internal suspend fun MainActivity.fetchLyricsOrNull(
  session: LanSession,
  token: String,
  song: Song
): LyricsResult? {
  return runCatching { lanApi.fetchLyrics(session, token, song.id) }.getOrNull()
}
