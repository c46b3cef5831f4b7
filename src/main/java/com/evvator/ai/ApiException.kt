package com.evvator.ai

/**
 * 电脑或云端接口的错误。status 是 HTTP 状态码，0 表示连不上；message 总是可以直接给用户看的话。
 */
class ApiException(val status: Int, override val message: String) : Exception(message)
