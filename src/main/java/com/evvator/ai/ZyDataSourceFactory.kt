/*
 * Hands media3 a fresh ZyDataSource, bound to the given context, each time.
 */
package com.evvator.ai

import android.content.Context
import androidx.media3.datasource.DataSource

class ZyDataSourceFactory(private val context: Context) : DataSource.Factory {
    override fun createDataSource(): DataSource = ZyDataSource(context)
}
