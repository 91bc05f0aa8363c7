/*
 * Holds the fields of a service health report: status, timestamp, service and version.
 */
package com.example.zuizhongban.voice

data class HealthStatus(
    val status: String,
    val timestamp: Long,
    val service: String,
    val version: String
)
