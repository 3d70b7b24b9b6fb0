/*
 * Draws a circular progress ring: a full circle in one color, an arc over it covering progress/max
 * of 360 degrees starting at the top, and a centered percentage label. The three-argument
 * constructor reads the colors, ring width, text size, max and progress from styled attributes,
 * with defaults. onMeasure stores the measured width, and onDraw uses that one value for both
 * dimensions, so the drawing assumes a square view. The setters only store values, which appear on
 * the next draw.
 */
package com.torverel.libpv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.ScreenUtils;
import com.torverel.libpv.R;

public class RoundProgressView extends View {

    private Paint mPaint;

    private int roundColor; // 外环的颜色

    private int roundProgressColor;// 进度圆弧的颜色

    private float roundProgressWidth;// 外环的宽度

    private int textColor; // 文字颜色

    private float textSize; // 文字大小

    /**
     * Denominator for both the arc sweep and the percentage label.
     */
    private float max;// 最大进度

    private float progress;// 当前进度

    /**
     * Measured width from the last onMeasure, used by onDraw as both width and height of the
     * drawing area.
     */
    private int mCanvasWidth;

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Stores the value only; nothing here requests a redraw.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // The TypedArray must be recycled after the reads below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressView);
        roundColor = typedArray.getColor(R.styleable.RoundProgressView_roundColor, Color.GRAY);
        roundProgressColor = typedArray.getColor(R.styleable.RoundProgressView_roundProgressColor, Color.RED);
        textColor = typedArray.getColor(R.styleable.RoundProgressView_textColor, Color.BLACK);
        roundProgressWidth = typedArray.getDimension(R.styleable.RoundProgressView_roundProgressWidth, (float) ScreenUtils.dp2px(context, 10.0F));
        textSize = typedArray.getDimension(R.styleable.RoundProgressView_textSize, ScreenUtils.dp2px(context, 20.0F));
        // Max and progress are read as integers, so attribute values are whole numbers even though
        // the fields are floats.
        max = typedArray.getInteger(R.styleable.RoundProgressView_max, 100);
        progress = typedArray.getInteger(R.styleable.RoundProgressView_progress, 20);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mCanvasWidth = this.getMeasuredWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int center = mCanvasWidth / 2;
        int canvasRadius = mCanvasWidth / 2;

        // The radius is inset by half the stroke so the ring stays inside the view. For example, a
        // width of 200 with a stroke of 20 gives a radius of 100 - 10 = 90, so the stroke spans 80
        // to 100.
        float roundProgressRadius = canvasRadius - roundProgressWidth / 2;

        mPaint.setColor(roundColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(roundProgressWidth);
        canvas.drawCircle(center, center, roundProgressRadius, mPaint);

        // 进度圆弧的外接矩形
        RectF oval = new RectF(roundProgressWidth / 2, roundProgressWidth / 2, mCanvasWidth - roundProgressWidth / 2, mCanvasWidth - roundProgressWidth / 2);

        mPaint.setColor(roundProgressColor); // 设置扇形颜色
        // -90 degrees is the top of the circle. The sweep runs clockwise: progress 20 of max 100
        // gives 72 degrees.
        canvas.drawArc(oval, -90, ((progress / max) * 360), false, mPaint);

        // Progress 20 of max 100 gives 20.0, which is formatted by NumberFormatUtils before the %
        // sign is appended.
        String percent = NumberFormatUtils.formatNumberString("" + (progress * 100 / max)) + "%";
        mPaint.setColor(textColor);
        mPaint.setTextSize(textSize);
        // Reset so the text is not stroked at the ring's width, and fill the glyphs.
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        Rect rect = new Rect();
        mPaint.getTextBounds(percent, 0, percent.length(), rect);
        // Centers the text horizontally by half its bounds width and puts the baseline half the
        // text height below center. These halves use integer division.
        canvas.drawText(percent, mCanvasWidth / 2 - rect.width() / 2, mCanvasWidth / 2 + rect.height() / 2, mPaint);
    }
}
