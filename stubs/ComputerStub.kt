/*
 * Stand-in for the desktop computer's library server (the real one can't be had here), on 127.0.0.1.
 * It serves a folder of audio files (default stubs/library): *.wav are songs (id = file name), ID.bgm.wav and
 * ID.vocal.wav are stems, ID.lrc lyrics, ID.png a cover. It is signed in to one cloud account, answers UDP
 * discovery (port 8302) for that uid only, hands out connect codes, approves a claimed code on the next poll
 * (playing the person who clicks "allow"), and checks its device tokens on every library call. No licence.
 */
package com.evvator.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ComputerStub(
    private val cloud: String,
    account: String,
    password: String,
    private val library: File = File("stubs/library"),
) : AutoCloseable {

    private class Code(val secret: String, val expires: Long, var claimedBy: String? = null)

    private val me: JSONObject = cloudCall("/v1/auth/login", null,
        JSONObject().put("account", account).put("password", password).put("device_id", "pc").put("device_name", "PC"))
        .second.getJSONObject("me")
    val uid: String = me.getString("id")
    val sid = UUID.randomUUID().toString().take(8)
    val key = UUID.randomUUID().toString().replace("-", "")
    private val devices = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Code>()
    /** false plays the person who clicks "deny". */
    @Volatile var allow = true
    /** How many lyrics requests to answer "pending" first, as while the computer is still making them. */
    @Volatile var lyricsPending = 0

    private val server = startServer(::handle)
    val base = "http://127.0.0.1:${server.address.port}"
    private val udp = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 8302)) }
    private val finder = thread(isDaemon = true) { answerDiscovery() }

    /** A new connect code in the README's format, valid for ttlMs. */
    fun connectCode(ttlMs: Long = 120_000): String {
        val id = UUID.randomUUID().toString().take(12)
        val secret = UUID.randomUUID().toString().replace("-", "")
        codes[id] = Code(secret, System.currentTimeMillis() + ttlMs)
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        return "evvator://auth?cloud=${enc(cloud)}&qr=$id&secret=$secret&lan=${enc("$base/api/$sid")}&lk=$key"
    }

    private fun cloudCall(path: String, token: String?, body: JSONObject? = null): Pair<Int, JSONObject> {
        val c = URL(cloud + path).openConnection() as HttpURLConnection
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to JSONObject(stream.use { it.readBytes().decodeToString() })
    }

    private fun answerDiscovery() {
        val buf = ByteArray(4096)
        while (!udp.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { udp.receive(p) } catch (e: Exception) { continue }
            val req = runCatching { JSONObject(String(p.data, 0, p.length)) }.getOrNull() ?: continue
            if (req.optString("t") != "evvator_find" || req.optString("uid") != uid) continue
            val reply = JSONObject().put("t", "evvator_pc").put("sid", sid).put("key", key)
                .put("port", server.address.port).toString().toByteArray()
            runCatching { udp.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
        }
    }

    private fun issueToken(deviceId: String) = UUID.randomUUID().toString().also { devices[it] = deviceId }

    private fun songFiles() = library.listFiles { f -> f.name.endsWith(".wav") && f.name.count { it == '.' } == 1 }
        ?.sortedBy { it.name } ?: emptyList()

    private fun handle(ex: HttpExchange) {
        val seg = ex.requestURI.path.trim('/').split('/')
        if (seg.size < 3 || seg[0] != "api" || seg[1] != sid) return ex.error(404, "没有这个接口")
        val q = ex.query()
        if (q["k"] != key) return ex.error(403, "连接密钥不对，请重新扫码")
        if (seg[2] == "auth") return auth(ex, seg.getOrElse(3) { "" }, q)
        val token = q["dt"] ?: ex.requestHeaders.getFirst("X-Device-Token") ?: ""
        if (!devices.containsKey(token)) return ex.error(401, "手机登录已失效，请重新连接")
        val id = seg.getOrElse(3) { "" }
        when (seg[2]) {
            "songs" -> ex.json(JSONObject().put("songs", JSONArray(songFiles().map { f ->
                val sid = f.name.removeSuffix(".wav")
                val format = AudioSystem.getAudioFileFormat(f)
                JSONObject().put("id", sid).put("title", sid.replace('_', ' '))
                    .put("duration", Math.round(format.frameLength / format.format.frameRate))
                    .put("size", f.length()).put("svip", false)
                    .put("stems", File(library, "$sid.bgm.wav").isFile && File(library, "$sid.vocal.wav").isFile)
            })))
            "phone", "lossless" -> audio(ex, File(library, "$id.wav"))
            "bgm", "vocal" -> audio(ex, File(library, "$id.${seg[2]}.wav"))
            "lyrics" -> if (lyricsPending-- > 0) ex.json(JSONObject().put("pending", true).put("lines", JSONArray()))
                else ex.json(JSONObject().put("pending", false).put("lines", JSONArray(lyrics(File(library, "$id.lrc")))))
            "cover" -> {
                val f = File(library, "$id.png")
                if (!f.isFile) ex.error(404, "没有封面") else ex.send(200, f.readBytes(), "image/png")
            }
            else -> ex.error(404, "没有这个接口")
        }
    }

    private fun lyrics(f: File): List<JSONObject> = if (!f.isFile) emptyList() else f.readLines().mapNotNull { line ->
        val m = Regex("""\[(\d+):(\d+(?:\.\d+)?)](.*)""").matchEntire(line.trim()) ?: return@mapNotNull null
        JSONObject().put("t", m.groupValues[1].toInt() * 60 + m.groupValues[2].toDouble()).put("text", m.groupValues[3])
    }

    private fun audio(ex: HttpExchange, f: File) {
        if (!f.isFile) return ex.error(404, "歌曲不存在")
        val len = f.length()
        val range = Regex("""bytes=(\d*)-(\d*)""").find(ex.requestHeaders.getFirst("Range") ?: "")
        var from = 0L
        var to = len - 1
        if (range != null) {
            from = range.groupValues[1].toLongOrNull() ?: 0L
            to = range.groupValues[2].toLongOrNull()?.coerceAtMost(len - 1) ?: (len - 1)
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/$len")
        }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val bytes = ByteArray((to - from + 1).toInt())
        RandomAccessFile(f, "r").use { it.seek(from); it.readFully(bytes) }
        ex.send(if (range != null) 206 else 200, bytes, "audio/wav")
    }

    private fun auth(ex: HttpExchange, action: String, q: Map<String, String>) {
        val body = if (ex.requestMethod == "POST") ex.body() else JSONObject()
        when (action) {
            "claim", "poll" -> {
                val code = codes[body.optString("qr_id")]
                if (code == null || code.secret != body.optString("claim_secret")) {
                    return ex.error(403, "二维码无效，请在电脑上重新生成")
                }
                val device = body.optString("device_id")
                if (action == "claim") {
                    code.claimedBy = device
                    return ex.json(JSONObject().put("status", "claimed").put("uid", uid)
                        .put("nickname", me.optString("nickname")).put("account", me.optString("account"))
                        .put("member", me.optBoolean("member")).put("svip", false))
                }
                val status = when {
                    System.currentTimeMillis() > code.expires -> "expired"
                    code.claimedBy != device -> "pending"
                    !allow -> "denied"
                    else -> "approved"
                }
                val reply = JSONObject().put("status", status)
                if (status == "approved") {
                    codes.remove(body.optString("qr_id"))
                    reply.put("token", issueToken(device)).put("me", me)
                }
                ex.json(reply)
            }
            "account" -> {
                val (code, who) = cloudCall("/v1/device/whoami", ex.bearer())
                if (code != 200) return ex.error(401, "账号登录已失效，请重新登录")
                val phone = who.getJSONObject("me")
                if (phone.optString("id") != uid) return ex.error(403, "电脑和手机不是同一个账号")
                ex.json(JSONObject().put("status", "approved").put("token", issueToken(body.optString("device_id"))).put("me", phone))
            }
            "me" -> {
                val token = q["dt"] ?: ""
                if (!devices.containsKey(token)) return ex.error(401, "手机登录已失效，请重新连接")
                ex.json(JSONObject().put("me", me))
            }
            "logout" -> {
                devices.remove(body.optString("dt"))
                ex.json(JSONObject().put("ok", true))
            }
            else -> ex.error(404, "没有这个接口")
        }
    }

    override fun close() {
        udp.close()
        server.stop(0)
        finder.join(1000)
    }
}
