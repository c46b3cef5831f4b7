package com.evvator.ai

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 加密下载缓存：每首歌一个文件，开头 16 字节是随机 IV，其后是 AES/CTR 密文。
 * 密钥随机生成后只存在本机 app 私有目录；索引记在 AppStore（每 uid 一份）。
 */
class CacheManager(private val context: Context) {

    private val store = AppStore(context)
    private val dir = File(context.filesDir, "songs")
    private val key: SecretKeySpec by lazy { SecretKeySpec(loadKey(), "AES") }
    /** Lazy: the player makes a CacheManager for every data source and only reads through it. */
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).build()
    }

    private fun loadKey(): ByteArray {
        val file = File(context.filesDir, "cache.key")
        if (file.isFile && file.length() == 32L) return file.readBytes()
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        file.writeBytes(bytes)
        return bytes
    }

    fun fileFor(id: String): File = File(dir, Uri.encode(id) + ".zy")

    /** 索引里有、文件也在才算已缓存。 */
    fun isCached(id: String): Boolean = fileFor(id).isFile && store.cacheItems().any { it.id == id }

    /** 从 block 个 16 字节块处开始解密/加密的 CTR 密码器。 */
    internal fun cipher(iv: ByteArray, block: Long, mode: Int = Cipher.DECRYPT_MODE): Cipher {
        val counter = iv.copyOf()
        var carry = block
        for (i in counter.indices.reversed()) {
            if (carry == 0L) break
            val sum = (counter[i].toLong() and 0xFF) + (carry and 0xFF)
            counter[i] = sum.toByte()
            carry = (carry ushr 8) + (sum shr 8)
        }
        return Cipher.getInstance("AES/CTR/NoPadding").apply { init(mode, key, IvParameterSpec(counter)) }
    }

    fun download(lan: LanSession, token: String, song: Song, lossless: Boolean): CacheItem {
        dir.mkdirs()
        val target = fileFor(song.id)
        val part = File(dir, target.name + ".part")
        var size = 0L
        try {
            client.newCall(Request.Builder().url(lan.streamUrl(token, song.id, lossless)).get().build()).execute().use { r ->
                if (!r.isSuccessful) {
                    val text = r.body?.string() ?: ""
                    val error = try { JSONObject(text).optString("error") } catch (e: Exception) { "" }
                    throw ApiException(r.code, error.ifBlank { "下载失败（${r.code}）" })
                }
                val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val cipher = cipher(iv, 0, Cipher.ENCRYPT_MODE)
                part.outputStream().use { out ->
                    out.write(iv)
                    r.body!!.byteStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(cipher.update(buf, 0, n))
                            size += n
                        }
                    }
                    out.write(cipher.doFinal())
                }
            }
        } catch (e: ApiException) {
            part.delete(); throw e
        } catch (e: Exception) {
            part.delete(); throw ApiException(0, "下载中断，请确认手机和电脑在同一个 Wi-Fi")
        }
        if (!part.renameTo(target)) throw ApiException(0, "缓存文件写入失败")
        val item = CacheItem(song.id, song.title, if (lossless) "lossless" else "standard", size, System.currentTimeMillis())
        store.putCacheItem(item)
        return item
    }

    fun delete(id: String) {
        fileFor(id).delete()
        store.removeCacheItem(id)
    }

    fun clearAll() {
        dir.listFiles()?.forEach { it.delete() }
        store.clearCacheIndex()
    }

    fun totalSize(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L
}
