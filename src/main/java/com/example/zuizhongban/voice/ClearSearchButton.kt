package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Clear search text button
@Composable
internal fun ClearSearchButton(onSearchQueryChange: (String) -> Unit) {
    // Clicking passes an empty string to the callback; the caller holds the query, so the text
    // clears only if the caller stores this value.
    IconButton(onClick = { onSearchQueryChange("") }) {
        // Gives screen readers a label for this icon-only button.
        Icon(Icons.Default.Close, contentDescription = "清除搜索")
    }
}
