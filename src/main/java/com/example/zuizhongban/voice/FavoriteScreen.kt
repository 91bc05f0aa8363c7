/*
 * Builds the favourites screen from FavoriteViewModel's uiState: a toolbar with search, sort and
 * batch toggles, an optional search field, batch bar and error row, then a lazy list of stats and
 * favourites. Each user action goes to the view model, whose new uiState recomposes the screen;
 * only search and sort-menu visibility live here. Play clicks pass a VipLimitManager check first,
 * shares go through sendVoiceToApp with a URL from VoicePackRepository, and in pack-grouped order
 * each pack's header calls onItemClick with its pack name.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope

/**
 * 收藏页：搜索、排序（含按语音包分组）、批量删除、播放与分享
 */
@Composable
fun FavoriteScreen(
    onBackClick: () -> Unit,
    viewModel: FavoriteViewModel,
    onItemClick: (String) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // remember without keys creates one repository for the lifetime of this composition.
    val repository = remember { VoicePackRepository(context) }
    var showSearch by remember { mutableStateOf(false) }
    var showSortMenu by remember { mutableStateOf(false) }

    // Runs again whenever playingId changes, passing true while any favourite is playing and false
    // once none is.
    LaunchedEffect(uiState.playingId) {
        setAudioFocusNotMe(context, uiState.playingId != null)
    }
    // Stops playback when the screen leaves composition, or when a different view model instance
    // is passed in.
    DisposableEffect(viewModel) {
        onDispose { viewModel.stopPlayback() }
    }

    val onPlayClick: (FavoriteVoice) -> Unit = { favorite ->
        if (uiState.playingId == favorite.id) {
            viewModel.stopPlayback()
        } else {
            val limitManager = VipLimitManager.getInstance(context)
            // The second value is used only as the toast text when playing is refused.
            val (canPlay, reason) = limitManager.canPlayAudio()
            if (canPlay) {
                viewModel.playFavorite(favorite)
                // Usage is recorded after playback is requested, and only on the allowed path.
                limitManager.recordPlayUsage()
            } else {
                android.widget.Toast.makeText(context, reason, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Shares under the name packName_fileName, so pack "cat" and file "meow.mp3" give
    // "cat_meow.mp3"; viewModelScope ties the work to the view model rather than to this
    // composition.
    val sendTo: (FavoriteVoice, List<String>, String) -> Unit = { favorite, packages, appName ->
        sendVoiceToApp(
            context,
            viewModel.viewModelScope,
            repository.getVoiceFileUrl(favorite.packName, favorite.fileName),
            "${favorite.packName}_${favorite.fileName}",
            packages,
            appName
        )
    }
    // Returns a per-index renderer for the given list; it is built once per section, so each
    // group's indices point into that group's own list.
    val itemContent = { items: List<FavoriteVoice> ->
        FavoriteListItemContent(
            items = items,
            playingId = uiState.playingId,
            selectedForBatch = uiState.selectedForBatch,
            showBatchActions = uiState.showBatchActions,
            onPlayClick = onPlayClick,
            onFavoriteClick = viewModel::removeFavorite,
            onShareClick = viewModel::showShareCard,
            onBatchToggle = { viewModel.toggleBatchSelection(it.id) },
            showShareCard = uiState.showShareCard,
            shareFavorite = uiState.shareFavorite,
            onWechatShare = { sendTo(it, WECHAT_PACKAGES, "微信") },
            onQQShare = { sendTo(it, QQ_PACKAGES, "QQ") },
            onDismissShareCard = viewModel::hideShareCard
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
    ) {
        TopAppBar(
            title = { Text("我的收藏", color = Color.White) },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.Default.ArrowBack, "返回", tint = Color.White)
                }
            },
            actions = {
                IconButton(onClick = {
                    showSearch = !showSearch
                    if (!showSearch) viewModel.updateSearchQuery("")
                }) {
                    Icon(Icons.Default.Search, "搜索", tint = Color.White)
                }
                Box {
                    IconButton(onClick = { showSortMenu = true }) {
                        Icon(Icons.Default.Sort, "排序", tint = Color.White)
                    }
                    DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                        // Lists every FavoriteSortOrder value in declaration order; picking one
                        // updates the view model and closes the menu.
                        FavoriteSortOrder.entries.forEach { order ->
                            DropdownMenuItem(
                                text = { Text(order.displayName) },
                                onClick = {
                                    viewModel.updateSortOrder(order)
                                    showSortMenu = false
                                }
                            )
                        }
                    }
                }
                IconButton(onClick = viewModel::toggleBatchMode) {
                    Icon(Icons.Default.Checklist, "批量操作", tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = FocusPrimary)
        )

        // Hiding this field from the toolbar also clears the query, so filteredFavorites is never
        // narrowed by a hidden search.
        if (showSearch) {
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = viewModel::updateSearchQuery,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("搜索收藏的音频...", color = Color.Gray) },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = Color.Gray) },
                trailingIcon = {
                    if (uiState.searchQuery.isNotEmpty()) {
                        IconButton(onClick = { viewModel.updateSearchQuery("") }) {
                            Icon(Icons.Default.Clear, "清空", tint = Color.Gray)
                        }
                    }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White
                )
            )
        }

        // Shown only while batch mode is on; the count is the size of the selected set.
        if (uiState.showBatchActions) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "已选择 ${uiState.selectedForBatch.size} 项",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 14.sp
                )
                TextButton(onClick = viewModel::selectAll) {
                    Text("全选", color = Color(0xFF00FF88), fontSize = 12.sp)
                }
                TextButton(onClick = viewModel::clearSelection) {
                    Text("取消", color = Color.Gray, fontSize = 12.sp)
                }
                IconButton(onClick = viewModel::deleteSelectedFavorites) {
                    Icon(Icons.Default.Delete, "删除选中", tint = Color(0xFFFF6B6B))
                }
            }
        }

        // Shown for any non-null error; retry calls loadFavorites and leaves clearing the error to
        // the view model.
        uiState.error?.let { error ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = error, modifier = Modifier.weight(1f), color = Color(0xFFFF6B6B), fontSize = 14.sp)
                Button(
                    onClick = viewModel::loadFavorites,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White)
                ) {
                    Text("重试", color = Color.Black)
                }
            }
        }

        LazyColumn(modifier = Modifier.weight(1f)) {
            // The stats card is always the first item, even when the list is empty.
            item { FavoriteStatsCard(uiState.stats) }

            val favorites = uiState.filteredFavorites
            if (favorites.isEmpty()) {
                item {
                    Text(
                        text = if (uiState.searchQuery.isBlank()) "还没有收藏的音频" else "没有找到匹配的收藏",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
            } else if (uiState.sortOrder == FavoriteSortOrder.PACK_GROUPED) {
                // groupBy keeps packs in the order their first item appears in the current sort,
                // and items keep their order inside each group.
                favorites.groupBy { it.packName }.forEach { (packName, packFavorites) ->
                    item {
                        // The header takes its display name from the group's first item, while the
                        // click passes packName.
                        PackGroupHeader(packFavorites.first().packDisplayName, packFavorites.size) {
                            onItemClick(packName)
                        }
                    }
                    val content = itemContent(packFavorites)
                    // Keys are favourite ids, so rows keep their state when the list is reordered
                    // or filtered.
                    items(packFavorites.size, key = { packFavorites[it].id }) { index -> content(this, index) }
                }
            } else {
                val content = itemContent(favorites)
                items(favorites.size, key = { favorites[it].id }) { index -> content(this, index) }
            }

            // A 100dp trailing gap so the last row does not end flush with the bottom edge.
            item { Spacer(Modifier.height(100.dp)) }
        }
    }
}

// 旧路由（FavoriteRouteContent）使用的参数名
@Composable
fun FavoriteScreen(
    viewModel: FavoriteViewModel,
    onBack: () -> Unit,
    onNavigateToDetail: (String) -> Unit
) {
    // Only renames the parameters; behaviour is that of the main overload.
    FavoriteScreen(onBackClick = onBack, viewModel = viewModel, onItemClick = onNavigateToDetail)
}
