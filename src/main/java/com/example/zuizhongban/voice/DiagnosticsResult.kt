package com.example.zuizhongban.voice

/**
 * 系统诊断结果
 */
data class DiagnosticsResult(
    val success: Boolean,
    val tests: List<DiagnosticTest>,
    val summary: String
)
