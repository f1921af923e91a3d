package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

/**
 * Badge layer for a toolbar icon: a red disc in the top right corner of the bounds with the count
 * in white. Nothing is drawn for an empty count or "0".
 */
public class CountDrawable extends Drawable {

    private static final int BADGE_COLOR = 0xFFE53935;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private final Paint mBadgePaint;
    private final Paint mTextPaint;
    private final Rect mTextRect = new Rect();
    private String mCount = "";
    private boolean mWillDraw = false;

    public CountDrawable(Context context) {
        mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBadgePaint.setColor(BADGE_COLOR);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // A first guess; draw() sizes the text from the bounds.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The text shown in the badge, usually a number.
     */
    public void setCount(String count) {
        mCount = count == null ? "" : count;
        mWillDraw = !TextUtils.isEmpty(mCount) && !"0".equals(mCount);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Disc of a quarter of the icon's larger side, in the top right corner; longer counts get
        // smaller text.
        float radius = Math.max(width, height) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        mTextPaint.setTextSize(mCount.length() > 2 ? radius : radius * 1.4f);

        canvas.drawCircle(centerX, centerY, radius, mBadgePaint);
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextRect);
        float baseline = centerY - (mTextRect.top + mTextRect.bottom) / 2f;
        canvas.drawText(mCount, centerX, baseline, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mBadgePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBadgePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
