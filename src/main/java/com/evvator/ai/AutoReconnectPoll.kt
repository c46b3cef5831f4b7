/*
 * Makes the same account call as the login poll, but takes the cloud token directly instead of
 * reading it from a LoginResult.
 */
package com.evvator.ai

class AutoReconnectPoll(
    private val activity: MainActivity,
    private val lan: LanSession,
    private val cloudToken: String,
) {
    suspend fun execute(): PollResult =
        activity.lanAuthApi.account(lan, cloudToken, activity.store.deviceId(), activity.store.deviceName())
}
