/*
 * Calls the LAN auth API's account method with the discovered session, the login token and this
 * device's stored id and name.
 */
package com.evvator.ai

class AccountLoginPoll(
    private val activity: MainActivity,
    private val lan: LanSession,
    private val login: LoginResult,
) {
    suspend fun execute(): PollResult =
        activity.lanAuthApi.account(lan, login.token, activity.store.deviceId(), activity.store.deviceName())
}
