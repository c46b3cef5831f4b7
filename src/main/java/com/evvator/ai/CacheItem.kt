/*
 * Holds one cached entry's id, title, quality label, byte size and created value.
 */
package com.evvator.ai

data class CacheItem(
    val id: String, val title: String, val quality: String, val size: Long,
    val created: Long
)
