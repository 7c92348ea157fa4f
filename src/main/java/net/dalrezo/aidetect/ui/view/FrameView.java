/*
 * A full-screen mask that shades everything outside a centred detection frame. It also reports the
 * frame's edges as fractions of the display size. The frame size comes from XML: a pixel size if
 * one is given, otherwise a fraction of the display (0.5 by default). onMeasure builds the frame
 * from display metrics rather than from the view's own bounds. onDraw then paints the four bands
 * around it. The location getters depend on onMeasure having run first.
 */
package net.dalrezo.aidetect.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import net.dalrezo.aidetect.R;

public class FrameView extends View {

    private int screenWidth; //手机屏幕的宽度
    private int screenHeight; //手机屏幕的高度

    private int frameWidth; //检测框的宽度
    private int frameHeight; //检测框的高度

    private float frameWidthPercent; //检测框的宽度 屏幕的百分比
    private float frameHeightPercent; //检测框的高度 屏幕的百分比

    private Paint paint;

    private Rect frame; //检测框

    private int frameBgColor;//检测框外面背景颜色

    public FrameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FrameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public FrameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FrameView);
        // Falls back to the frame_view_mask_bg color resource when the attribute is not set.
        frameBgColor = typedArray.getColor(R.styleable.FrameView_frameBgColor, ContextCompat.getColor(context, R.color.frame_view_mask_bg));
        frameWidth = typedArray.getDimensionPixelSize(R.styleable.FrameView_frameInsideWidth, 0);
        frameHeight = typedArray.getDimensionPixelSize(R.styleable.FrameView_frameInsideHeight, 0);

        // The percentages are used only when the matching pixel attribute is missing or 0.
        frameWidthPercent = typedArray.getFloat(R.styleable.FrameView_frameInsideWidthPercent, 0.5f);
        frameHeightPercent = typedArray.getFloat(R.styleable.FrameView_frameInsideHeightPercent, 0.5f);

        // Display metrics, not the view's size, are used, so the frame is centred on the display
        // and not on the view.
        screenWidth = getDisplayMetrics().widthPixels;
        screenHeight = getDisplayMetrics().heightPixels;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        typedArray.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is filled in only while it is still 0, so later measure passes keep the first
        // computed size.
        if (frameWidth == 0)
            frameWidth = (int) (screenWidth * frameWidthPercent);
        if (frameHeight == 0)
            frameHeight = (int) (screenHeight * frameHeightPercent);
        //检测框在屏幕中居中，再按内边距偏移
        int frameLeft = (screenWidth - frameWidth) / 2 + getPaddingLeft() - getPaddingRight();
        // For example, on a 1080x1920 display at 0.5 with no padding, the frame is 540x960 and
        // starts at (270, 480), giving Rect(270, 480, 810, 1440). A left padding of 20 moves it to
        // 290.
        int frameTop = (screenHeight - frameHeight) / 2 + getPaddingTop() - getPaddingBottom();
        frame = new Rect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No frame exists before the first measure pass, so nothing is drawn.
        if (frame == null) return;
        int width = getWidth();
        int height = getHeight();
        drawExterior(canvas, frame, width, height);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * 绘制检测框外的背景
     **/
    private void drawExterior(Canvas canvas, Rect frame, int width, int height) {
        paint.setColor(frameBgColor);
        // Top and bottom bands span the full width, and the side bands cover only the frame's
        // rows, so the bands never overlap and the frame stays unshaded.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
    }

    /**
     * The frame must already be built by onMeasure, or this throws a NullPointerException. For
     * example, left 270 on a 1080 px display gives 0.25.
     */
    public float getLeftLocation() {
        return frame.left / (float) screenWidth;
    }

    public float getRightLocation() {
        return frame.right / (float) screenWidth;
    }

    public float getTopLocation() {
        return frame.top / (float) screenHeight;
    }

    public float getBottomLocation() {
        return frame.bottom / (float) screenHeight;
    }

}
