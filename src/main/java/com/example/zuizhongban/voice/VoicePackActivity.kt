/*
 * Hosts the voice pack screen by passing the shared themed Compose content from
 * VoicePackActivityContent to setContent.
 */
package com.example.zuizhongban.voice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class VoicePackActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent(content = VoicePackActivityContent.themedContent)
    }
}
