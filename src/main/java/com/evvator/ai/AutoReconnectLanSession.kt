/*
 * Runs LAN discovery for a uid passed in directly, returning a LanSession or null.
 */
package com.evvator.ai

class AutoReconnectLanSession(private val uid: String) {
    suspend fun execute(): LanSession? = LanDiscovery().discover(uid)
}
