/*
 * Talks to a cloud service over HTTPS with an OkHttp client that trusts the system roots plus one
 * bundled CA certificate. The JSON calls go through post or get into execute, which parses the
 * body and turns non-2xx replies into ApiException with the server's "error" text. Any other
 * failure becomes ApiException with code 0. Each caller passes a cloud base URL, whose trailing
 * slashes are trimmed before the endpoint path is appended. Login, poll and whoami build Account
 * and License through the companion parsers, while downloadTo and fetchBytes share the client but
 * skip JSON; all calls block the calling thread.
 */
package com.evvator.ai

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * 云端控制 API 的客户端。
 */
class CloudApi(private val context: Context) {

    companion object {
        const val DEFAULT_CLOUD = "https://cloud.example"

        /**
         * plan_expires is read as seconds and scaled to milliseconds, e.g. 100.5 becomes 100500.
         * vipExp is set whenever member is true, even if that time has passed. svipExp also needs
         * a plan_id starting with "svip" and an expiry after the current clock, otherwise it is 0.
         */
        fun parseAccount(o: JSONObject): Account {
            val now = System.currentTimeMillis()
            val member = o.optBoolean("member", false)
            val expMs = (o.optDouble("plan_expires", 0.0) * 1000).toLong()
            val planId = o.optString("plan_id", "")
            val svip = member && planId.startsWith("svip") && expMs > now
            return Account(
                uid = o.optString("id"),
                account = o.optString("account"),
                nickname = o.optString("nickname"),
                planName = o.optString("plan_name"),
                vipExp = if (member) expMs else 0,
                svipExp = if (svip) expMs else 0,
            )
        }

        /**
         * Unlike parseAccount, vip_exp and svip_exp are not multiplied by 1000; a fractional part
         * is just truncated. Missing fields give empty strings or 0.
         */
        fun parseLicense(o: JSONObject): License = License(
            lic = o.optString("lic"),
            sig = o.optString("sig"),
            exp = o.optLong("exp"),
            vipExp = o.optDouble("vip_exp", 0.0).toLong(),
            svipExp = o.optDouble("svip_exp", 0.0).toLong(),
        )
    }

    /**
     * Lazy, so the keystore work and the raw resource read happen on the first request, not when
     * CloudApi is constructed.
     */
    private val client: OkHttpClient by lazy { buildClient() }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** 信任系统信任库中的证书和内置的根证书。 */
    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
        // A TrustManagerFactory given a custom KeyStore trusts only that store, so the system
        // issuers are copied in next to the bundled CA to keep both accepted.
        try {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // Loading with nulls creates an empty in-memory store to fill.
                load(null, null)
            }
            val systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Passing a null KeyStore makes the factory use the platform's default trust store.
            systemTmf.init(null as KeyStore?)
            val systemTm = systemTmf.trustManagers[0] as X509TrustManager
            // Each system issuer gets alias "sys-<index>"; a certificate that fails to insert is
            // skipped and the rest still load.
            systemTm.acceptedIssuers.forEachIndexed { i, cert ->
                try { keyStore.setCertificateEntry("sys-$i", cert) } catch (_: Exception) {}
            }
            val cf = CertificateFactory.getInstance("X.509")
            val assetCa = context.resources.openRawResource(R.raw.evvator_ca).use {
                cf.generateCertificate(it)
            }
            // This alias cannot clash with the "sys-" aliases, so the bundled CA is added rather
            // than replacing a system entry.
            keyStore.setCertificateEntry("evvator-cloud", assetCa)
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keyStore)
            val tm = tmf.trustManagers[0] as X509TrustManager
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(tm), null)
            builder.sslSocketFactory(ctx.socketFactory, tm)
        } catch (e: Exception) { /* fallback to default trust */ }
        return builder.build()
    }

    private fun String.base() = trimEnd('/')

    private fun post(url: String, body: JSONObject, token: String = ""): JSONObject {
        val b = Request.Builder().url(url)
            .post(body.toString().toRequestBody(jsonType))
            .header("Accept", "application/json")
        // An empty token means the request goes out with no Authorization header.
        if (token.isNotEmpty()) b.header("Authorization", "Bearer $token")
        return execute(b.build())
    }

    private fun get(url: String, token: String = ""): JSONObject {
        val b = Request.Builder().url(url).get().header("Accept", "application/json")
        if (token.isNotEmpty()) b.header("Authorization", "Bearer $token")
        return execute(b.build())
    }

    private fun execute(request: Request): JSONObject {
        try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // An empty or non-JSON body becomes an empty object, so a 2xx reply without JSON
                // yields default values in callers rather than an error.
                val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                if (!resp.isSuccessful) {
                    // When "error" is missing or blank, the message falls back to one carrying the
                    // HTTP status code.
                    throw ApiException(resp.code, json.optString("error").ifBlank { "服务器返回错误（${resp.code}）" })
                }
                return json
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Timeouts, IO errors and malformed URLs all end up here with code 0.
            throw ApiException(0, "连不上服务器，请检查手机网络")
        }
    }

    /** 账号+密码登录 */
    fun login(cloudBase: String, account: String, password: String, deviceId: String, deviceName: String): LoginResult {
        val body = JSONObject().apply {
            put("account", account); put("password", password)
            put("device_id", deviceId); put("device_name", deviceName)
        }
        val j = post("${cloudBase.base()}/v1/auth/login", body)
        val token = j.optString("token")
        // The account object may arrive under "me" or "user".
        val meObj = j.optJSONObject("me") ?: j.optJSONObject("user")
        // A 2xx reply without token or account is reported with code 502.
        if (token.isEmpty() || meObj == null) throw ApiException(502, "服务器返回异常，请稍后再试")
        // The license is optional and is null when the reply has no "license" object.
        return LoginResult(token, parseAccount(meObj), j.optJSONObject("license")?.let { parseLicense(it) })
    }

    /** 设备扫码认领 */
    fun claim(scan: AuthScan, deviceId: String, deviceName: String): ClaimResult {
        val body = JSONObject().apply {
            put("qr_id", scan.qrId); put("claim_secret", scan.claimSecret)
            put("device_id", deviceId); put("device_name", deviceName)
        }
        // The claim goes to the cloud base carried in the scan, not one supplied by the caller; a
        // reply without "status" counts as "claimed".
        val j = post("${scan.cloudBase.base()}/v1/device/claim", body)
        return ClaimResult(
            status = j.optString("status", "claimed"),
            uid = j.optString("uid"), nickname = j.optString("nickname"),
            account = j.optString("account"), member = j.optBoolean("member"), svip = j.optBoolean("svip"),
        )
    }

    fun poll(scan: AuthScan, deviceId: String): PollResult {
        val body = JSONObject().apply {
            put("qr_id", scan.qrId); put("claim_secret", scan.claimSecret); put("device_id", deviceId)
        }
        // Until the server answers otherwise, status defaults to "pending", token to "", and me
        // and license to null.
        val j = post("${scan.cloudBase.base()}/v1/device/poll", body)
        return PollResult(
            status = j.optString("status", "pending"), token = j.optString("token"),
            me = j.optJSONObject("me")?.let { parseAccount(it) },
            license = j.optJSONObject("license")?.let { parseLicense(it) },
        )
    }

    /** 最新版本信息 */
    fun mobileRelease(cloudBase: String): MobileRelease {
        val b = cloudBase.base()
        val j = get("$b/v1/mobile/version")
        val version = j.optString("version")
        var url = j.optString("url")
        val sha256 = j.optString("sha256")
        if (version.isBlank() || url.isBlank() || sha256.isBlank()) throw ApiException(502, "更新信息不完整")
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "$b${if (url.startsWith("/")) url else "/$url"}"
        }
        // A missing "size" gives 0.
        return MobileRelease(version, url, j.optLong("size"), sha256)
    }

    /**
     * 下载更新包到 [target]，按 HTTP 响应体的长度（无 chunked 时）回调
     * onProgress(downloaded, total)；total 未知时为 -1。IO 异常转 ApiException。
     */
    fun downloadTo(url: String, target: File, onProgress: ((Long, Long) -> Unit)? = null) {
        val req = Request.Builder().url(url).get().build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "更新包下载失败（${resp.code}）")
                val body = resp.body ?: throw ApiException(502, "更新包为空")
                // Creates missing parent directories.
                target.parentFile?.mkdirs()
                // contentLength is -1 when the length is unknown, and that -1 is passed through as
                // total.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(128 * 1024)
                        var downloaded = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Zero-byte reads write nothing and fire no callback; onProgress runs
                            // on the calling thread after each chunk.
                            if (n > 0) {
                                output.write(buffer, 0, n)
                                downloaded += n
                                onProgress?.invoke(downloaded, total)
                            }
                        }
                    }
                }
            }
        } catch (e: ApiException) {
            // Keeps HTTP status and empty-body errors distinct from the network message below.
            throw e
        } catch (e: Exception) {
            throw ApiException(0, "更新包下载失败，请检查手机网络")
        }
    }

    /** 获取客服微信二维码 URL */
    fun contactQr(cloudBase: String): String {
        val j = get("${cloudBase.base()}/v1/settings/contact")
        return j.optString("wechat_qr")
    }

    /** 登出时通知云端（失败忽略） */
    fun logout(cloudBase: String, token: String) {
        // Sends an empty JSON body with the bearer token; any failure, including an HTTP error, is
        // ignored.
        try { post("${cloudBase.base()}/v1/device/logout", JSONObject(), token) } catch (_: Exception) {}
    }

    /** 会话校验：用已存 token 拉当前账号状态 */
    fun whoami(cloudBase: String, token: String): PollResult {
        val j = get("${cloudBase.base()}/v1/device/whoami", token)
        // Status is fixed to "approved" and the token is the one passed in, since only the account
        // and license come from the server.
        return PollResult(
            status = "approved", token = token,
            me = j.optJSONObject("me")?.let { parseAccount(it) },
            license = j.optJSONObject("license")?.let { parseLicense(it) },
        )
    }

    /** 下载图片字节（用于微信二维码） */
    fun fetchBytes(url: String): ByteArray {
        val req = Request.Builder().url(url).get().build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException(resp.code, "二维码下载失败（${resp.code}）")
                // A missing body returns an empty array instead of throwing.
                return resp.body?.bytes() ?: byteArrayOf()
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(0, "连不上服务器，请检查手机网络")
        }
    }
}
