package com.evvator.ai

private suspend fun MainActivity.fetchLyricsOrNull(
  session: LanSession,
  token: String,
  song: Song
): LyricsResult? {
  // Any exception from the fetch is swallowed and returned as null.
  return runCatching { lanApi.fetchLyrics(session, token, song.id) }.getOrNull()
}
