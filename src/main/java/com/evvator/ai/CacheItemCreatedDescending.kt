/*
 * Sorts cache items newest first by comparing their created values in reverse order.
 */
package com.evvator.ai

internal class CacheItemCreatedDescending : java.util.Comparator<CacheItem> {
  override fun compare(a: CacheItem, b: CacheItem): Int {
    return compareValues(b.created, a.created)
  }
}
