package com.evvator.ai

import java.io.File
import java.io.RandomAccessFile
import javax.crypto.Cipher

/** 读 CacheManager 写的加密缓存文件，按明文位置 seek/read。 */
class EncryptedReader(file: File, private val cache: CacheManager) {

    private val raf = RandomAccessFile(file, "r")
    private val iv = ByteArray(16).also { raf.readFully(it) }
    private var cipher: Cipher = cache.cipher(iv, 0)

    /** 明文字节数。 */
    val size: Long = raf.length() - 16

    fun seek(pos: Long) {
        cipher = cache.cipher(iv, pos / 16)
        raf.seek(16 + pos - pos % 16)
        // Decrypt and drop the bytes between the block start and the position
        val skip = (pos % 16).toInt()
        if (skip > 0) {
            val head = ByteArray(skip)
            raf.readFully(head)
            cipher.update(head)
        }
    }

    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val n = raf.read(buffer, offset, length)
        if (n < 0) return -1
        cipher.update(buffer, offset, n, buffer, offset)
        return n
    }

    fun close() = raf.close()
}
