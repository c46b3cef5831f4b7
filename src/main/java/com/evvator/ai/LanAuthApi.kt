/*
 * Handles phone sign-in against the desktop's LAN HTTP service: it claims a scanned QR code, polls
 * until the desktop decides, asks for a session with a cloud token, checks a device token, and
 * logs out. Every request goes through execute, which returns the parsed JSON body. A non-2xx
 * response becomes an ApiException carrying the HTTP code, and any transport or other failure
 * becomes an ApiException with code 0. claim and poll take the LAN address from the scan through
 * url(), while me, account and logout take a LanSession directly. The token returned by poll or
 * account is what me and logout expect.
 */
package com.evvator.ai

import android.net.Uri
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 局域网手机登录：
 *
 *   POST /api/<sid>/auth/claim    ?k=<key>   {qr_id, claim_secret, device_id, device_name}
 *   POST /api/<sid>/auth/poll     ?k=<key>   {qr_id, claim_secret, device_id}
 *   POST /api/<sid>/auth/account  ?k=<key>   {device_id, device_name}   + Bearer cloudToken
 *   GET  /api/<sid>/auth/me       ?k=<key>&dt=<token>                   + X-Device-Token
 *   POST /api/<sid>/auth/logout   ?k=<key>   {dt}
 */
class LanAuthApi {

    /**
     * One client is shared by every call, with a 10 s connect timeout and a 20 s read timeout; the
     * calls block, so callers must stay off the main thread.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Throws code 0 before any network traffic when the scan carries no LAN address; sid and key
     * are URI-encoded so reserved characters cannot break the path or query.
     */
    private fun url(scan: AuthScan, action: String): String {
        val lan = scan.lan ?: throw ApiException(0, "二维码里没有电脑地址，请在电脑上重新生成")
        return "${lan.baseUrl}/api/${Uri.encode(lan.sid)}/auth/$action?k=${Uri.encode(lan.key)}"
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url(url)
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json").build()
        return execute(req)
    }

    private fun get(url: String, token: String): JSONObject {
        val req = Request.Builder().url(url).get()
            .header("Accept", "application/json")
            .header("X-Device-Token", token).build()
        return execute(req)
    }

    /**
     * The body is read once; an empty or non-JSON body becomes an empty JSONObject, so a 2xx with
     * no JSON still returns and the opt* readers fall back to their defaults.
     */
    private fun execute(req: Request): JSONObject {
        try {
            client.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: ""
                val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                if (!r.isSuccessful) {
                    // For example, a 403 with body {"error":"x"} throws ApiException(403, "x"); a
                    // blank or missing error field gives a message containing the status code
                    // instead.
                    throw ApiException(r.code, json.optString("error").ifBlank { "电脑返回错误（${r.code}）" })
                }
                return json
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Code 0 means no HTTP response was obtained, such as a refused connection, a timeout
            // or an unresolvable host.
            throw ApiException(0, "连不上电脑，请确认手机和电脑在同一个 Wi-Fi")
        }
    }

    /** 第一步：手机 → 电脑认领二维码，默认状态 claimed。 */
    fun claim(scan: AuthScan, deviceId: String, deviceName: String): ClaimResult {
        val body = JSONObject().apply {
            put("qr_id", scan.qrId); put("claim_secret", scan.claimSecret)
            put("device_id", deviceId); put("device_name", deviceName)
        }
        // Absent fields do not throw: status defaults to "claimed", the strings to "" and the
        // booleans to false.
        val j = post(url(scan, "claim"), body)
        return ClaimResult(
            status = j.optString("status", "claimed"),
            uid = j.optString("uid"),
            nickname = j.optString("nickname"),
            account = j.optString("account"),
            member = j.optBoolean("member"),
            svip = j.optBoolean("svip"))
    }

    /** 第三步：等电脑最终确认 → approved 时拿到会话 token。 */
    fun poll(scan: AuthScan, deviceId: String): PollResult {
        val body = JSONObject().apply {
            put("qr_id", scan.qrId); put("claim_secret", scan.claimSecret)
            put("device_id", deviceId)
        }
        val j = post(url(scan, "poll"), body)
        // Status defaults to "pending" and token to "" when absent; me and license stay null
        // unless the reply includes those objects.
        return PollResult(
            status = j.optString("status", "pending"),
            token = j.optString("token"),
            me = j.optJSONObject("me")?.let { CloudApi.parseAccount(it) },
            license = j.optJSONObject("license")?.let { CloudApi.parseLicense(it) })
    }

    /** 用 token 向电脑校验会话，并拿授权状态。 */
    fun me(lan: LanSession, token: String): PollResult {
        // The token goes both in the dt query parameter and in the X-Device-Token header.
        val j = get("${lan.baseUrl}/api/${Uri.encode(lan.sid)}/auth/me?k=${Uri.encode(lan.key)}" +
            "&dt=${Uri.encode(token)}", token)
        // Status is fixed to "approved" because any non-2xx reply has already thrown in execute,
        // so reaching here means the token was accepted.
        return PollResult(
            status = "approved",
            token = token,
            me = j.optJSONObject("me")?.let { CloudApi.parseAccount(it) },
            license = j.optJSONObject("license")?.let { CloudApi.parseLicense(it) })
    }

    /** 携带 cloudToken 向电脑申请会话。 */
    fun account(lan: LanSession, cloudToken: String, deviceId: String, deviceName: String): PollResult {
        val url = "${lan.baseUrl}/api/${Uri.encode(lan.sid)}/auth/account?k=${Uri.encode(lan.key)}"
        val body = JSONObject().apply { put("device_id", deviceId); put("device_name", deviceName) }
        // Built by hand instead of through post() so the Authorization bearer header can be added.
        val req = Request.Builder().url(url)
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $cloudToken").build()
        val j = execute(req)
        // Unlike poll, a missing status here defaults to "approved".
        return PollResult(
            status = j.optString("status", "approved"),
            token = j.optString("token"),
            me = j.optJSONObject("me")?.let { CloudApi.parseAccount(it) },
            license = j.optJSONObject("license")?.let { CloudApi.parseLicense(it) })
    }

    /** 退出：通知电脑销毁 dt 会话（尽力而为，不抛错）。 */
    fun logout(lan: LanSession, token: String) {
        // Every failure, including a missing server, is swallowed, so logout never throws and
        // gives no sign of whether the desktop dropped the session.
        try {
            val url = "${lan.baseUrl}/api/${Uri.encode(lan.sid)}/auth/logout?k=${Uri.encode(lan.key)}"
            post(url, JSONObject().put("dt", token))
        } catch (_: Exception) {}
    }
}
