/*
 * Holds one diagnostic check's outcome: its name, a pass flag, a message and the response time.
 */
package com.example.zuizhongban.voice

data class DiagnosticTest(
    val name: String,
    val success: Boolean,
    val message: String,
    val responseTime: Long
)
