/*
 * Pairs a maximum retry count with a delay in milliseconds, as returned by getRetryStrategy.
 */
package com.example.zuizhongban.voice

data class RetryStrategy(
    val maxRetries: Int,
    val delayMs: Long
)
