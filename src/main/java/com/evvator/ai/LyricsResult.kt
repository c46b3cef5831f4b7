/*
 * A list of lyric lines together with a pending flag.
 */
package com.evvator.ai

data class LyricsResult(val lines: List<LyricLine>, val pending: Boolean)
