package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A background that fills a share of the view as a percentage: from the left edge across, or from
 * the bottom edge up. Values below 0 show nothing and values above 100 fill the view.
 * The fill is the theme's accent colour at one quarter opacity.
 */
public class ProgressBackground extends View {

    public enum DRAW_TYPE {
        LEFT,
        BOTTOM
    }

    private static final int MAX_VALUE = 100;
    private static final int DEFAULT_FILL_COLOR = 0x402196F3;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DRAW_TYPE mDrawType = DRAW_TYPE.LEFT;
    private int mValue = 0;

    public ProgressBackground(Context context) {
        this(context, null);
    }

    public ProgressBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(getFillColor(context));
    }

    /**
     * The theme's accent colour with alpha 0x40, or DEFAULT_FILL_COLOR without one.
     */
    private static int getFillColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return (value.data & 0x00FFFFFF) | 0x40000000;
        }
        return DEFAULT_FILL_COLOR;
    }

    public void setDrawType(DRAW_TYPE drawType) {
        if (drawType != mDrawType) {
            mDrawType = drawType;
            invalidate();
        }
    }

    /**
     * @param value percentage, 0 to 100
     */
    public void setValue(int value) {
        value = Math.max(0, Math.min(MAX_VALUE, value));
        if (value != mValue) {
            mValue = value;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mValue <= 0) {
            return;
        }
        float share = mValue / (float) MAX_VALUE;
        int w = getWidth();
        int h = getHeight();
        if (mDrawType == DRAW_TYPE.BOTTOM) {
            canvas.drawRect(0, h - h * share, w, h, mFillPaint);
        } else {
            canvas.drawRect(0, 0, w * share, h, mFillPaint);
        }
    }
}
