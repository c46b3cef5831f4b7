package com.evvator.ai

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 局域网曲库：歌曲列表、歌词、封面（地址见 LanSession）。
 * 出错时和 LanAuthApi 一样抛 ApiException：HTTP 错误带状态码，连不上为 0。
 */
class LanApi {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    private fun <T> call(url: String, read: (Response) -> T): T {
        try {
            client.newCall(Request.Builder().url(url).get().header("Accept", "application/json").build())
                .execute().use { r -> return read(r) }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(0, "连不上电脑，请确认手机和电脑在同一个 Wi-Fi")
        }
    }

    private fun json(url: String): JSONObject = call(url) { r ->
        val text = r.body?.string() ?: ""
        val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        if (!r.isSuccessful) {
            throw ApiException(r.code, json.optString("error").ifBlank { "电脑返回错误（${r.code}）" })
        }
        json
    }

    fun fetchSongs(session: LanSession, token: String): List<Song> {
        val arr = json(session.songsUrl(token)).optJSONArray("songs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Song(
                id = o.optString("id"),
                title = o.optString("title"),
                duration = o.optDouble("duration", 0.0).toInt(),
                size = o.optLong("size"),
                svip = o.optBoolean("svip"),
                stems = o.optBoolean("stems"),
            )
        }
    }

    fun fetchLyrics(session: LanSession, token: String, songId: String): LyricsResult {
        val j = json(session.lyricsUrl(token, songId))
        val arr = j.optJSONArray("lines")
        val lines = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            val text = o.optString("text").trim()
            if (text.isEmpty()) null else LyricLine(o.optDouble("t", 0.0), text)
        }
        return LyricsResult(lines, j.optBoolean("pending"))
    }

    /** 封面图片字节；电脑上没有封面（404）时为 null。 */
    fun fetchCover(session: LanSession, token: String, songId: String): ByteArray? =
        call(session.coverUrl(token, songId)) { r ->
            when {
                r.code == 404 -> null
                !r.isSuccessful -> throw ApiException(r.code, "封面获取失败（${r.code}）")
                else -> r.body?.bytes()
            }
        }
}
