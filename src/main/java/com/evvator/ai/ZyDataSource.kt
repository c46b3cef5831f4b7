package com.evvator.ai

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.FileNotFoundException
import java.io.IOException

class ZyDataSource(private val context: Context) : DataSource {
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
    /**
     * Only the HTTP source reports transfers; cache reads reach no listener.
     */
    override fun addTransferListener(transferListener: TransferListener) = http.addTransferListener(transferListener)
    override fun open(dataSpec: DataSpec): Long {
        // Releases the previous HTTP connection or cache reader, so an instance can be reopened.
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
        next.seek(dataSpec.position)
        reader = next
        // Bytes left after the seek, never negative: size 1000 at position 1200 gives 0.
        return (next.size - dataSpec.position).coerceAtLeast(0L)
    }
    /**
     * With no source open, returns -1 as end of input.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = if (usingHttp) http.read(buffer, offset, length) else reader?.read(buffer, offset, length) ?: -1
    override fun getUri(): Uri? = uri
    override fun close() {
        // HTTP close errors are swallowed so the cache reader is still closed.
        if (usingHttp) {
            usingHttp = false
            try {
                http.close()
            } catch (e: Exception) {
            }
        }
        reader?.close()
        reader = null
    }
}
