/*
 * One lyric line: its text paired with a time value.
 */
package com.evvator.ai

data class LyricLine(val time: Double, val text: String)
