package com.example.zuizhongban.util;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 滑动停止时把卡片对齐到列表起始位置, 并回调第一个完整可见的位置
 */
public class StartSnapHelper extends LinearSnapHelper {

    public interface FirstCompleteVisiblePosition {
        // 没有完整可见的条目时为 -1
        void getPosition(int position);
    }

    private final FirstCompleteVisiblePosition listener;

    public StartSnapHelper(FirstCompleteVisiblePosition listener) {
        this.listener = listener;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        OrientationHelper helper = getHelper(layoutManager);
        int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distance;
        } else {
            out[1] = distance;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int completePosition = manager.findFirstCompletelyVisibleItemPosition();
        if (listener != null) {
            listener.getPosition(completePosition);
        }
        int firstPosition = manager.findFirstVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION) {
            return null;
        }
        View firstView = manager.findViewByPosition(firstPosition);
        if (firstView == null) {
            return null;
        }
        // 已经滑到最后一个条目时不再对齐, 否则最后几项会被拉回
        if (manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1) {
            return null;
        }
        OrientationHelper helper = getHelper(layoutManager);
        // 第一个条目露出超过一半就对齐它, 否则对齐下一个
        if (helper.getDecoratedEnd(firstView) >= helper.getDecoratedMeasurement(firstView) / 2) {
            return firstView;
        }
        return manager.findViewByPosition(firstPosition + 1);
    }

    private OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager.canScrollHorizontally()) {
            return OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return OrientationHelper.createVerticalHelper(layoutManager);
    }
}
