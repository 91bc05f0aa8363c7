package com.example.zuizhongban.voice

/**
 * 通用API响应：success 为 true 时 data 即结果
 */
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null
)
