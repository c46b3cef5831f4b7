/*
 * Groups a cloud base, QR id, claim secret and a LanSession that may be null.
 */
package com.evvator.ai

data class AuthScan(
    val cloudBase: String,
    val qrId: String,
    val claimSecret: String,
    val lan: LanSession?
)
