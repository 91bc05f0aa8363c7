/*
 * Holds only a callback interface that hands one list position to its implementer.
 */
package com.example.zuizhongban.util;

/**
 * 会员卡片列表: 回调第一个完整可见的位置
 */
public class StartSnapHelper {

    /**
     * Implementers receive each reported position as an int, with -1 meaning no complete item.
     */
    public interface FirstCompleteVisiblePosition {
        // 没有完整可见的条目时为 -1
        void getPosition(int position);
    }
}
