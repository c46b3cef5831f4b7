/*
 * Holds a claim's status, uid, nickname and account, plus member and svip flags.
 */
package com.evvator.ai

data class ClaimResult(
    val status: String, val uid: String, val nickname: String,
    val account: String, val member: Boolean, val svip: Boolean
)
