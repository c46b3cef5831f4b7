package com.evvator.ai

/**
 * 用户账号信息。
 */
data class Account(
    val uid: String,
    val account: String,
    val nickname: String,
    val planName: String,
    /** 普通会员到期时间戳（ms） */
    val vipExp: Long,
    /** 大会员到期时间戳（ms） */
    val svipExp: Long,
) {
    /** 是否为会员 */
    val member: Boolean get() = vipExp > System.currentTimeMillis()

    /** 是否为大会员 */
    val svip: Boolean get() = svipExp > System.currentTimeMillis()
}
