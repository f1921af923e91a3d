/*
 * Stand-in for com.ramijemli.percentagechartview.PercentageChartView of the PercentageChartView
 * library, which no registry serves. Written from the app's call sites: a plain view that holds its
 * percentage and draws it as an arc over a track ring.
 */
package com.ramijemli.percentagechartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a percentage, 0 to 100, as a ring filled clockwise from the top.
 */
public class PercentageChartView extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mProgress;

    public PercentageChartView(Context context) {
        this(context, null);
    }

    public PercentageChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = 8f * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.argb(60, 128, 128, 128));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(themeAccent(context));
    }

    /**
     * Sets the percentage; values outside 0-100 are clamped, NaN counts as 0. The stand-in shows
     * the new value at once, animated or not.
     */
    public void setProgress(float progress, boolean animate) {
        if (Float.isNaN(progress)) {
            progress = 0f;
        }
        mProgress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mTrackPaint.getStrokeWidth() / 2f;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height) - 2f * half;
        if (size <= 0f) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mOval.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.drawOval(mOval, mTrackPaint);
        if (mProgress > 0f) {
            canvas.drawArc(mOval, -90f, 360f * mProgress / 100f, false, mProgressPaint);
        }
    }

    private static int themeAccent(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, Color.rgb(3, 169, 244));
        } finally {
            a.recycle();
        }
    }
}
