/*
 * Serves media3 playback reads from one of two backends, chosen on each open: non-"zycache" URIs
 * go straight to an HTTP source, while "zycache" URIs name a cache file by their last path
 * segment, which is read through an EncryptedReader. The usingHttp flag set in open routes every
 * later read and close. For cache reads, remaining caps what can be read at the requested length.
 * Each open first calls close, so a reused instance drops whatever it had open before.
 */
package com.evvator.ai

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.FileNotFoundException
import java.io.IOException

class ZyDataSource(private val context: Context) : DataSource {
    /**
     * Reads may wait up to 180 seconds, redirects may switch between protocols, and the user agent
     * goes on every request.
     */
    private val http = DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(20000)
        .setReadTimeoutMs(180000)
        .setAllowCrossProtocolRedirects(true)
        .setUserAgent("EvvaTor-Android/1.1")
        .createDataSource()
    private val cache = CacheManager(context)
    private var reader: EncryptedReader? = null
    private var usingHttp = false
    private var uri: Uri? = null
    private var remaining = 0L
    /**
     * Listeners attach only to the HTTP source, so cache reads report no transfers to them.
     */
    override fun addTransferListener(transferListener: TransferListener) = http.addTransferListener(transferListener)
    override fun open(dataSpec: DataSpec): Long {
        close()
        uri = dataSpec.uri
        // "zycache" URIs are served from encrypted local cache files; everything else goes over HTTP.
        if (dataSpec.uri.scheme != "zycache") {
            usingHttp = true
            return http.open(dataSpec)
        }
        val id = dataSpec.uri.lastPathSegment ?: throw IOException("缓存地址不完整")
        val file = cache.fileFor(id)
        if (!file.isFile) throw FileNotFoundException("缓存文件不存在")
        usingHttp = false
        val next = EncryptedReader(file, cache)
        // The request's own length, else the bytes left after the position; a position past the end is an error.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else next.size - dataSpec.position
        if (dataSpec.position > next.size) {
            next.close()
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        // Example: a 1000-byte file opened at position 400 with unset length gives remaining 600,
        // and reading starts at byte 400.
        next.seek(dataSpec.position)
        reader = next
        return remaining
    }
    /**
     * With no source open, or the opened range read, returns -1 as end of input.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = if (usingHttp) http.read(buffer, offset, length) else if (remaining == 0L) -1 else reader?.read(buffer, offset, minOf(length.toLong(), remaining).toInt())?.also { if (it > 0) remaining -= it } ?: -1
    override fun getUri(): Uri? = uri
    override fun close() {
        if (usingHttp) {
            usingHttp = false
            // Exceptions from closing the HTTP source are discarded, so close goes on to clear the
            // reader.
            try {
                http.close()
            } catch (e: Exception) {
            }
        }
        reader?.close()
        reader = null
    }
}
