/*
 * Lists the ways the favorites list can be ordered, each with a Chinese label for display.
 */
package com.example.zuizhongban.voice

/**
 * 收藏排序方式
 */
enum class FavoriteSortOrder(val displayName: String) {
    RECENT_FIRST("最近添加"),
    NAME_ASC("按名称A-Z"),
    NAME_DESC("按名称Z-A"),
    MOST_PLAYED("播放最多"),
    PACK_GROUPED("按语音包分组")
}
