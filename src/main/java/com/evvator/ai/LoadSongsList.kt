/*
 * Returns the song list fetched by lanApi for the given session and token.
 */
package com.evvator.ai

internal suspend fun MainActivity.loadSongsList(session: LanSession, token: String): List<Song> {
  return lanApi.fetchSongs(session, token)
}
