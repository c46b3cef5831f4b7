/*
 * Stand-in for the cloud account server (the real one can't be had here): a plain sign-in service on
 * 127.0.0.1. Accounts come from stubs/accounts.json; login checks the password and issues a token; whoami
 * answers for a token; mobile/version describes the newest package in stubs/releases/ (real size and SHA-256)
 * and serves it; settings/contact names the QR image in stubs/cloud/. It sends no licence.
 */
package com.evvator.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class CloudStub(private val dir: File = File("stubs")) : AutoCloseable {

    private val accounts = JSONArray(File(dir, "accounts.json").readText()).let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }
    private val tokens = ConcurrentHashMap<String, JSONObject>()
    private val server = startServer(::handle)
    val base = "http://127.0.0.1:${server.address.port}"

    /** The account object as the app's CloudApi.parseAccount reads it. */
    private fun me(a: JSONObject): JSONObject {
        val plan = a.optString("plan", "free")
        val member = plan != "free"
        return JSONObject()
            .put("id", a.getString("uid")).put("account", a.getString("account"))
            .put("nickname", a.optString("nickname")).put("member", member).put("plan_id", plan)
            .put("plan_name", if (member) plan.uppercase() + " 会员" else "免费")
            .put("plan_expires", if (member) System.currentTimeMillis() / 1000 + 30 * 86400 else 0)
    }

    private fun newestRelease(): File? = File(dir, "releases").listFiles { f -> f.name.endsWith(".apk") }
        ?.maxWithOrNull { a, b -> compareVersions(version(a), version(b)) }

    private fun version(f: File) = f.name.removePrefix("evvator-").removeSuffix(".apk")

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/v1/auth/login" && ex.requestMethod == "POST" -> {
                val body = ex.body()
                val a = accounts.firstOrNull { it.getString("account") == body.optString("account") }
                if (a == null || a.getString("password") != body.optString("password")) {
                    return ex.error(401, "账号或密码错误")
                }
                val token = UUID.randomUUID().toString()
                tokens[token] = a
                ex.json(JSONObject().put("token", token).put("me", me(a)))
            }
            path == "/v1/device/whoami" -> {
                val a = tokens[ex.bearer()] ?: return ex.error(401, "登录已失效，请重新登录")
                ex.json(JSONObject().put("me", me(a)))
            }
            path == "/v1/mobile/version" -> {
                val f = newestRelease() ?: return ex.error(404, "没有可用的版本")
                val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
                ex.json(JSONObject().put("version", version(f)).put("url", "/files/releases/${f.name}")
                    .put("size", f.length()).put("sha256", sha))
            }
            path == "/v1/settings/contact" -> ex.json(JSONObject().put("wechat_qr", "/files/cloud/contact_qr.png"))
            path.startsWith("/files/") -> {
                val f = File(dir, path.removePrefix("/files/"))
                if (".." in path || !f.isFile) return ex.error(404, "文件不存在")
                ex.send(200, f.readBytes(), "application/octet-stream")
            }
            else -> ex.error(404, "没有这个接口")
        }
    }

    override fun close() = server.stop(0)
}
