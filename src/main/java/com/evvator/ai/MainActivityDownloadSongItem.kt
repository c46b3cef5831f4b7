/*
 * Delegates a song download, lossless or not, to the cache.
 */
package com.evvator.ai

internal suspend fun MainActivity.downloadItem(lan: LanSession, token: String, song: Song, lossless: Boolean): CacheItem {
  return cache.download(lan, token, song, lossless)
}
