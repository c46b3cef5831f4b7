/*
 * Holds the LAN library credentials and builds resource URLs of the form
 * baseUrl/api/sid/segment/songId?k=key&dt=token. Every variable part is URI-encoded so song ids
 * and names with reserved characters stay in one path segment.
 */
package com.evvator.ai

import android.net.Uri

/** 局域网曲库服务会话凭证。baseUrl 形如 http://192.168.1.5:8301 */
data class LanSession(val baseUrl: String, val sid: String, val key: String) {
    /** 认证：?k=<key>&dt=<token> */
    private fun tail(token: String) = "?k=${Uri.encode(key)}&dt=${Uri.encode(token)}"

    fun songsUrl(token: String): String =
        "$baseUrl/api/${Uri.encode(sid)}/songs${tail(token)}"

    /**
     * The lossless flag only selects the path segment: "lossless" when true, otherwise "phone".
     */
    fun streamUrl(token: String, songId: String, lossless: Boolean): String {
        val kind = if (lossless) "lossless" else "phone"
        return "$baseUrl/api/${Uri.encode(sid)}/$kind/${Uri.encode(songId)}${tail(token)}"
    }

    /**
     * The stem name is used as the path segment itself, so its value selects the endpoint.
     */
    fun stemUrl(token: String, songId: String, stem: String): String =
        "$baseUrl/api/${Uri.encode(sid)}/${Uri.encode(stem)}/${Uri.encode(songId)}${tail(token)}"

    fun lyricsUrl(token: String, songId: String): String =
        "$baseUrl/api/${Uri.encode(sid)}/lyrics/${Uri.encode(songId)}${tail(token)}"

    fun coverUrl(token: String, songId: String): String =
        "$baseUrl/api/${Uri.encode(sid)}/cover/${Uri.encode(songId)}${tail(token)}"
}
