/*
 * Runs LAN discovery with the uid of the logged-in account, returning a LanSession or null.
 */
package com.evvator.ai

class AccountLoginLanSession(private val login: LoginResult) {
    suspend fun execute(): LanSession? = LanDiscovery().discover(login.account.uid)
}
