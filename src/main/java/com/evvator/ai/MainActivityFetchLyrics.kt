package com.evvator.ai

private suspend fun MainActivity.fetchLyricsOrNull(lan: LanSession, token: String, song: Song): LyricsResult? {
  // Any failure becomes null, so missing lyrics never fail the caller.
  return runCatching { lanApi.fetchLyrics(lan, token, song.id) }.getOrNull()
}
