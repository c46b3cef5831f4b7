package com.evvator.ai

/**
 * 授权状态。
 */
data class License(
    val lic: String,
    val sig: String,
    val exp: Long,      // 授权串过期（unix 秒）
    val vipExp: Long,   // VIP 到期（unix 秒，0=没有）
    val svipExp: Long   // SVIP 到期（unix 秒）
) {
    val valid: Boolean get() = exp * 1000L > System.currentTimeMillis()
    val vip: Boolean get() = vipExp * 1000L > System.currentTimeMillis()
    val svip: Boolean get() = svipExp * 1000L > System.currentTimeMillis()
}
