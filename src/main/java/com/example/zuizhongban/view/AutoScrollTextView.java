/*
 * Marquee text view driven by one self-reposting Runnable: each frame measures the text against
 * the padded width, advances a scroll offset and posts itself again, pausing at the start of each
 * lap. restartScroll resets the offset and schedules the first frame; attach, text and pause
 * changes go through it, size changes do so only while stopped, and detach cancels it. The running
 * flag records whether frames are scheduled.
 */
package com.example.zuizhongban.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 自动横向滚动的单行文字（跑马灯），文字放不下时从右向左滚动，每轮开始前停顿
 */
public class AutoScrollTextView extends AppCompatTextView {
    private static final long FRAME_INTERVAL = 30L; // 每帧间隔（毫秒）

    private int scrollSpeed = 2;      // 每帧滚动的像素
    private long scrollPause = 1000L; // 每轮开始前的停顿（毫秒）
    /**
     * Horizontal scroll position in pixels; negative while the text slides back in from the right
     * edge.
     */
    private float offset;
    private boolean running;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Measured on every frame, so text or width changes take effect without a restart.
            float textWidth = getPaint().measureText(getText().toString());
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            if (viewWidth <= 0 || textWidth <= viewWidth) {
                // 文字放得下，不滚动
                running = false;
                offset = 0;
                scrollTo(0, 0);
                return;
            }
            // Example: view 300px, text 500px, speed 2: offset climbs 0 to 500, jumps to -300,
            // climbs to -2, and here snaps to 0 and waits one scrollPause.
            if (offset < 0 && offset + scrollSpeed >= 0) {
                // 回到起点，停顿后开始下一轮
                offset = 0;
                scrollTo(0, 0);
                postDelayed(this, scrollPause);
                return;
            }
            offset += scrollSpeed;
            if (offset >= textWidth) {
                // 文字完全移出左边，从右边重新进入
                offset = -viewWidth;
            }
            scrollTo((int) offset, 0);
            postDelayed(this, FRAME_INTERVAL);
        }
    };

    public AutoScrollTextView(Context context) {
        this(context, null);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public void setScrollSpeed(int speed) {
        // Clamped to at least 1 so the offset always advances; the next frame picks up the new
        // speed without a restart.
        this.scrollSpeed = Math.max(1, speed);
    }

    public void setScrollPause(long pauseMillis) {
        this.scrollPause = Math.max(0, pauseMillis);
        restartScroll();
    }

    private void restartScroll() {
        removeCallbacks(scrollRunnable);
        offset = 0;
        scrollTo(0, 0);
        // Frames are posted only while attached; otherwise onAttachedToWindow calls this again
        // later.
        running = isAttachedToWindow();
        if (running) {
            postDelayed(scrollRunnable, scrollPause);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The superclass constructor can call onTextChanged before this class's field initializers
        // run, while scrollRunnable is still null.
        if (scrollRunnable != null) {
            restartScroll();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A running loop already re-measures each frame; only a stopped one, such as after the
        // text fitted, needs restarting.
        if (!running) {
            restartScroll();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending frames so the Runnable does not keep posting to a detached view.
        removeCallbacks(scrollRunnable);
        running = false;
        super.onDetachedFromWindow();
    }
}
