/*
 * Shows the voice pack app as a full-screen ComposeView added over the activity's content frame.
 * The overlay acts as its own ViewModelStoreOwner, so view models created inside it live only as
 * long as the overlay. show adds the view and watches for activity destruction; hide detaches the
 * observer and, on a later main-loop turn, removes the view and clears the store. The composeView
 * null check makes repeated show or hide calls do nothing.
 */
package com.example.zuizhongban.voice

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import com.example.zuizhongban.activity.MainTabActivity

/**
 * 盖在 Activity 内容之上的整屏语音包页面。页面的 ViewModel 存在自己的 store 中，隐藏时一起清理。
 * showBottomNavigation 为 true 时显示主界面的底部导航，点其他页签即关闭并切到该页
 */
class VoicePackOverlay(
    private val activity: ComponentActivity,
    private val showBottomNavigation: Boolean
) : ViewModelStoreOwner {

    /**
     * This store is cleared only in hide, after the view has been removed.
     */
    override val viewModelStore = ViewModelStore()

    private var composeView: ComposeView? = null

    private val destroyObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) hide()
    }

    val isShowing: Boolean
        get() = composeView != null

    fun show() {
        if (composeView != null) return
        val view = ComposeView(activity).apply {
            // Set before setContent, so viewModel() calls inside resolve to this store rather than
            // the activity's.
            setViewTreeViewModelStoreOwner(this@VoicePackOverlay)
            // 吃掉触摸，不让点击落到下面的页面
            isClickable = true
            val surfaceContent = VoicePackOverlaySurfaceContent(this@VoicePackOverlay)
            setContent {
                MaterialTheme { surfaceContent() }
            }
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        composeView = view
        // The observer makes activity destruction run hide, so the view and store are not left
        // behind.
        activity.lifecycle.addObserver(destroyObserver)
    }

    fun hide() {
        val view = composeView ?: return
        // Clearing composeView first makes isShowing false at once, even though the view is
        // removed later.
        composeView = null
        activity.lifecycle.removeObserver(destroyObserver)
        // 下一轮再移除，可能正处于这个视图自身的点击处理中
        Handler(Looper.getMainLooper()).post {
            (view.parent as? ViewGroup)?.removeView(view)
            // Clearing after removeView lets the composition be disposed before its view models
            // are cleared.
            viewModelStore.clear()
        }
    }

    @Composable
    fun VoicePackOverlayContent(onClose: () -> Unit) {
        // 在内部页面之前注册：只有回到列表页时返回键才关闭浮层
        BackHandler(onBack = onClose)
        // Closes the overlay first, then switches tab; under any activity other than
        // MainTabActivity only the close happens.
        val openTab: (Int) -> Unit = { index ->
            onClose()
            (activity as? MainTabActivity)?.setCurrent(index)
        }
        // Without bottom navigation the three tab callbacks are null.
        VoicePackApp(
            onClose = onClose,
            onNavigateToMain = if (showBottomNavigation) ({ openTab(0) }) else null,
            onNavigateToTutorial = if (showBottomNavigation) ({ openTab(1) }) else null,
            onNavigateToProfile = if (showBottomNavigation) ({ openTab(2) }) else null
        )
    }
}
