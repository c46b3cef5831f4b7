/*
 * Holds one mobile release's version, download URL, byte size and SHA-256 digest.
 */
package com.evvator.ai

data class MobileRelease(
    val version: String,
    val url: String,
    val size: Long,
    val sha256: String,
)
