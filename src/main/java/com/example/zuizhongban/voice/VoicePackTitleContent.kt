/*
 * Wraps VoicePackTitle in a stored lambda so it can be passed in as a slot.
 */
package com.example.zuizhongban.voice

import androidx.compose.runtime.Composable

internal val VoicePackTitleContent: @Composable () -> Unit =
    @Composable
    {
        VoicePackTitle()
    }
