/*
 * Stand-in helpers shared by the two stand-in servers in stubs/ (CloudStub, ComputerStub):
 * a JDK HttpServer on 127.0.0.1 and JSON in and out. Not part of the app.
 */
package com.evvator.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

internal fun startServer(handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                ex.error(500, e.toString())
            } finally {
                ex.close()
            }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

internal fun HttpExchange.send(status: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

internal fun HttpExchange.json(obj: JSONObject, status: Int = 200) = send(status, obj.toString().toByteArray())

internal fun HttpExchange.error(status: Int, message: String) = json(JSONObject().put("error", message), status)

internal fun HttpExchange.body(): JSONObject =
    runCatching { JSONObject(requestBody.readBytes().decodeToString()) }.getOrElse { JSONObject() }

internal fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

internal fun HttpExchange.bearer(): String = (requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ").trim()
