/*
 * Sends a claim for the scanned AuthScan through the LAN auth API, with this device's stored id
 * and name.
 */
package com.evvator.ai

class ScanClaim(
    private val activity: MainActivity,
    private val scan: AuthScan,
) {
    suspend fun execute(): ClaimResult =
        activity.lanAuthApi.claim(scan, activity.store.deviceId(), activity.store.deviceName())
}
