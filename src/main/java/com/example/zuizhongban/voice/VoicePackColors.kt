package com.example.zuizhongban.voice

import androidx.compose.ui.graphics.Color

// 语音包页面的主色（返回箭头等）
val FocusPrimary = Color(0xFF1A1A1A)
