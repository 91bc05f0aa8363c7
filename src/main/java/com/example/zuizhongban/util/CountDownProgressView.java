/*
 * A TextView that draws itself as a filled circle with a border, a centered label and an arc that
 * fills or empties over a set duration. onMeasure squares the view and fixes the radius, and
 * onDraw paints everything from the current progress. start builds a ValueAnimator that steps
 * progress between 0 and 100, redraws each frame and reports every value to an optional listener.
 * Direction comes from the progress type, so set it and the duration before calling start.
 */
package com.example.zuizhongban.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.example.zuizhongban.R;

/**
 * 倒计时progress view
 */
public class CountDownProgressView extends AppCompatTextView {
    private int circRadius; //圆的半径
    private int circFrameColor;  //圆形边框的颜色
    /**
     * The frame is stroked at the radius minus this width. Strokes are centered on the path, so
     * the frame's outer edge sits half a width inside the filled circle.
     */
    private int circFrameWidth = 4;  //设置外边框圆形宽度
    private int circSolidColor;  //圆的颜色

    private int progress = 100; //进度条当前所处的位置
    private int progressColor;  //进度条的颜色
    private int progressWidth = 4; //进度条的粗细度

    private int mCenterX;
    private int mCenterY;
    private Paint mPaint;
    private Rect mBounds;  //控件的绘制区域
    private RectF mArcRectF;  //圆的矩形区域
    private String mText = "跳过";  //TextView文本内容
    private int textColor; //TextView文本颜色
    private long timeMillis = 3000;  //进度条动画总共时长(毫秒)

    private ProgressType mProgressType = ProgressType.COUNT_BACK;  //圆环的显示形式，默认为倒计时
    private ValueAnimator animator;

    private OnProgressListener mProgressListener;

    public enum ProgressType {
        COUNT,  //正计时 0 -> 100
        COUNT_BACK  //倒计时 100 -> 0
    }

    /**
     * Without attributes the four color fields keep their int default of 0, which is fully
     * transparent in Android's ARGB color encoding.
     */
    public CountDownProgressView(Context context) {
        super(context);
        init();
    }

    public CountDownProgressView(Context context, AttributeSet attrs) {
        super(context,attrs);
        // init runs first so the Paint and rectangles exist before any draw. Each color falls back
        // to its parsed default when the attribute is absent.
        init();
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CountDownProgress);
        if(ta!=null){
            if (ta.hasValue(R.styleable.CountDownProgress_circSolidColor)){
                circSolidColor = ta.getColor(R.styleable.CountDownProgress_circSolidColor,0);
            }else {
                circSolidColor=ta.getColor(R.styleable.CountDownProgress_circSolidColor, Color.parseColor("#D3D3D3"));
            }
            if (ta.hasValue(R.styleable.CountDownProgress_circFrameColor)){
                circFrameColor = ta.getColor(R.styleable.CountDownProgress_circFrameColor,0);
            }else {
                circFrameColor=ta.getColor(R.styleable.CountDownProgress_circFrameColor, Color.parseColor("#A9A9A9"));
            }
            if (ta.hasValue(R.styleable.CountDownProgress_ProgressText_color)){
                textColor = ta.getColor(R.styleable.CountDownProgress_ProgressText_color,0);
            }else {
                textColor=ta.getColor(R.styleable.CountDownProgress_ProgressText_color, Color.parseColor("#ffffff"));
            }
            if (ta.hasValue(R.styleable.CountDownProgress_progressColor)){
                progressColor = ta.getColor(R.styleable.CountDownProgress_progressColor,0);
            }else {
                progressColor=ta.getColor(R.styleable.CountDownProgress_progressColor, Color.parseColor("#0000FF"));
            }
            ta.recycle();
        }
    }

    //设置圆环的形式
    public void setProgressType(ProgressType type) {
        mProgressType = type;
        // The stored progress jumps to the new type's starting value, 0 for COUNT and 100 for
        // COUNT_BACK. A running animator keeps its old direction until the next start.
        resetProgress();
        invalidate();
    }

    public void init() {
        mPaint = new Paint();
        mBounds = new Rect();
        mArcRectF = new RectF();

    }

    //在onMeasure这个方法中，先调用父类的该方法，之后再调用getMeasureWidth/Height即可获取控件宽高
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The larger measured side becomes both width and height, so an 80 by 60 result is
        // reported as 80 by 80 with circRadius 40.
        int size = width > height ? width : height;
        circRadius = size / 2;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawingRect(mBounds);  //获取控件的绘制边界
        mCenterX = mBounds.centerX();
        mCenterY = mBounds.centerY();

        //绘制圆形背景
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(circSolidColor);
        canvas.drawCircle(mBounds.centerX(),
                mBounds.centerY(), circRadius, mPaint);

        //绘制圆形边框
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(circFrameWidth);
        mPaint.setColor(circFrameColor);
        canvas.drawCircle(mBounds.centerX(),
                mBounds.centerY(), circRadius - circFrameWidth, mPaint);
        //文本
        TextPaint textPaint = getPaint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent is positive, so moving the baseline down by half their
        // sum centers the glyphs. For example, ascent -30 and descent 8 give a baseline 11 pixels
        // below the center.
        float textBaseY = mCenterY - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(mText, mCenterX, textBaseY, textPaint);

        //绘制圆形进度条
        mPaint.setColor(progressColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(progressWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);  //设置画笔为圆角画笔

        // The arc box is inset by progressWidth on every side so the round-capped stroke stays
        // inside the view's bounds.
        mArcRectF.set(mBounds.left + progressWidth, mBounds.top + progressWidth,
                mBounds.right - progressWidth, mBounds.bottom - progressWidth);
        // The arc starts at -90 degrees, the top of the circle, and sweeps clockwise. Integer math
        // truncates, so progress 37 gives 37*360/100 = 133 degrees. It is drawn after the text, so
        // it lies over the label.
        canvas.drawArc(mArcRectF, -90, progress * 360 / 100, false, mPaint);
    }

    //开始动画
    public void start() {
        // stop clears the listeners and cancels any previous animator so that two runs never
        // update progress at once.
        stop();
        initAnimator();
        animator.start();
    }

    //清除动画
    public void stop() {
        if (animator != null) {
            // Listeners are removed before cancel because cancel would otherwise fire
            // onAnimationEnd and report the end value as if the run had finished.
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    //重新开始动画
    public void reStart() {
        stop();
        start();
    }

    //重置进度
    private void resetProgress() {
        switch (mProgressType) {
            case COUNT:
                progress = 0;
                break;
            case COUNT_BACK:
                progress = 100;
                break;
        }
    }

    //初始化计时器
    private void initAnimator() {
        if (animator != null) {
            animator.cancel();
        }
        int start = 0, end = 0;
        switch (mProgressType) {
            case COUNT:
                start = 0;
                end = 100;
                break;
            case COUNT_BACK:
                start = 100;
                end = 0;
                break;
        }
        // This is a linear int animation from start to end over timeMillis. For example,
        // COUNT_BACK with 3000 ms lowers progress by about one every 30 ms.
        animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(timeMillis);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (int) animation.getAnimatedValue();
                if (mProgressListener != null) {
                    mProgressListener.onProgress(progress);
                }
                invalidate();
            }
        });
        // Copied into a final local so that the end listener can report the target value, 100 for
        // COUNT or 0 for COUNT_BACK, when the run completes.
        final int endProgress = end;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mProgressListener != null) {
                    mProgressListener.onProgress(endProgress);
                }
            }
        });
    }

    public void setTimeMillis(final long timeMillis) {
        // The value is read only when start builds the next animator, so a change during a run
        // takes effect on the next start. The invalidate does not alter a running animation.
        this.timeMillis = timeMillis;
        invalidate();  //强制重绘
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (Math.abs(x - mBounds.centerX()) <= circRadius * 2 &&
                        Math.abs(y - mBounds.centerY()) <= circRadius) {

                }
//                x的区域是  0中心点  ->按下的x正负2个圆的半径  4*circRadius
//                y的区域是  0中心点  ->按下的y正负1个圆的半径  2*circRadius
        }
        return super.onTouchEvent(event);
    }

    private int validateProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        } else if (progress < 0) {
            progress = 0;
        }
        return progress;
    }

    public void setProgressListener(OnProgressListener mProgressListener) {
        this.mProgressListener = mProgressListener;
    }

    //进度回调接口
    public interface OnProgressListener {

        /**
         * Called on each animation frame with the current value and once more when the run ends,
         * on the thread that started the animator.
         */
        void onProgress(int progress);
    }

    public void setText(String text) {
        // Changes only the label that onDraw paints, not the TextView's own text, and does not
        // request a redraw by itself.
        mText = text;
    }
}
