/*
 * Shared singleton that can be passed as the contentType argument to ItemContentTypeAt.
 */
package com.example.zuizhongban.voice

// 列表项的默认 contentType：始终为 null
object VoiceItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
