/*
 * Polls the LAN auth API for the scanned AuthScan, sending the stored device id but not the name.
 */
package com.evvator.ai

class ScanPoll(
    private val activity: MainActivity,
    private val scan: AuthScan,
) {
    suspend fun execute(): PollResult =
        activity.lanAuthApi.poll(scan, activity.store.deviceId())
}
