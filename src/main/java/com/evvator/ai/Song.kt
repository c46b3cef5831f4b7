package com.evvator.ai

// 列表展示用的曲目模型
data class Song(
    val id: String,
    val title: String,
    val duration: Int,   // 秒
    val size: Long,      // 字节，没有就是 0
    val svip: Boolean,
    val favorite: Boolean = false,
    val stems: Boolean = false,
)
