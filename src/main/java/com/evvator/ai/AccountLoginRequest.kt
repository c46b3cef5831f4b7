/*
 * Logs into the cloud API at the given base URL with the account and password, sending the stored
 * device id and name, and returns the LoginResult.
 */
package com.evvator.ai

class AccountLoginRequest(
    private val activity: MainActivity,
    private val base: String,
    private val account: String,
    private val password: String,
) {
    suspend fun execute(): LoginResult =
        CloudApi(activity).login(base, account, password, activity.store.deviceId(), activity.store.deviceName())
}
