/*
 * Finds a desktop on the local network without a QR scan. It sends a JSON UDP datagram containing
 * the uid to port 8302 and turns the first well-formed reply into a LanSession. The datagram goes
 * either to a single host named by a system property, or to the limited broadcast address plus the
 * broadcast address of every up, non-loopback interface. Every error is swallowed, so the result
 * is null when nothing valid arrives before the deadline.
 */
package com.evvator.ai

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONObject

/**
 * 局域网自动发现电脑：
 * 手机对局域网广播 UDP "evvator_find"（端口 8302），电脑回 "evvator_pc"，
 * 带地址 + 局域网会话凭证（sid/key）。免去扫码。
 */
class LanDiscovery {

    companion object {
        const val PORT = 8302
        /** 设置后只向这一个地址发现（测试与本机运行用），不再广播。 */
        const val HOST_PROPERTY = "evvator.discovery.host"
    }

    /** 广播并等待回应；≤ timeoutMs 内收到第一条有效回应就返回，没有则 null（不抛错）。 */
    fun discover(uid: String, timeoutMs: Int = 2600): LanSession? {
        try {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                // The short receive timeout makes receive throw regularly, so the loop gets to
                // re-check the deadline instead of blocking indefinitely.
                sock.soTimeout = 400
                val req = JSONObject()
                    .put("t", "evvator_find").put("uid", uid).toString()
                    .toByteArray(Charsets.UTF_8)
                val targets = linkedSetOf<InetAddress>()
                val pinned = System.getProperty(HOST_PROPERTY)
                // A set property replaces broadcasting entirely; only that one host is contacted.
                if (!pinned.isNullOrBlank()) targets.add(InetAddress.getByName(pinned))
                else try {
                    targets.add(InetAddress.getByName("255.255.255.255"))
                    for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (!ni.isUp || ni.isLoopback) continue
                        for (ia in ni.interfaceAddresses) {
                            ia.broadcast?.let { targets.add(it) }
                        }
                    }
                } catch (_: Exception) { }
                // Each target gets the request twice because UDP may drop packets; a failed send
                // is ignored so one bad interface does not stop the rest.
                repeat(2) {
                    for (addr in targets) {
                        try { sock.send(DatagramPacket(req, req.size, addr, PORT)) } catch (_: Exception) { }
                    }
                }
                // The deadline starts after sending. With the default 2600 ms and 400 ms receive
                // waits, a silent network gives about seven receive attempts, and the last one can
                // run up to 400 ms past the deadline.
                val deadline = System.currentTimeMillis() + timeoutMs
                // Replies longer than 4096 bytes are truncated to this buffer before parsing.
                val buf = ByteArray(4096)
                while (System.currentTimeMillis() < deadline) {
                    val rp = DatagramPacket(buf, buf.size)
                    try { sock.receive(rp) } catch (_: Exception) { continue }
                    val data = try {
                        JSONObject(String(rp.data, 0, rp.length, Charsets.UTF_8))
                    } catch (_: Exception) { continue }
                    if (data.optString("t") != "evvator_pc") continue
                    val sid = data.optString("sid"); val key = data.optString("key")
                    // The host comes from the datagram's source address, not from the reply body.
                    val host = rp.address?.hostAddress ?: ""
                    if (sid.isBlank() || key.isBlank() || host.isBlank()) continue
                    val port = data.optInt("port", 8301)
                    return LanSession(baseUrl = "http://$host:$port", sid = sid, key = key)
                }
            }
        } catch (_: Exception) { }
        return null
    }
}
