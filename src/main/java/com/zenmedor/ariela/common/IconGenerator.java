package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.zenmedor.arielacore.Entity;

/**
 * Draws map marker bitmaps: a rounded bubble holding the entity's icon and friendly name, with a
 * pointer under its middle. The pointer tip is the anchor (getAnchorU/getAnchorV), so the marker
 * points at its position. Markers are drawn upright.
 */
public class IconGenerator {

    private static final int STYLE_DEFAULT = 1;
    private static final int STYLE_ORANGE = 7;

    private static final float ICON_SIZE_DP = 28f;
    private static final float PADDING_DP = 6f;
    private static final float CORNER_DP = 8f;
    private static final float POINTER_DP = 8f;
    private static final float TEXT_SIZE_SP = 14f;
    private static final float MAX_TEXT_WIDTH_DP = 160f;
    private static final float OUTLINE_DP = 1f;
    /**
     * The pointer tip: bottom middle of the bitmap.
     */
    private static final float ANCHOR_U = 0.5f;
    private static final float ANCHOR_V = 1f;

    private final float mDensity;
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public IconGenerator(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;
        mBubblePaint.setStyle(Paint.Style.FILL);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(OUTLINE_DP * mDensity);
        mOutlinePaint.setColor(0x33000000);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, metrics));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        setStyle(STYLE_DEFAULT);
    }

    /**
     * Markers are always drawn upright; the callers pass 0, which is that.
     */
    public void setRotation(int degrees) {
    }

    /**
     * Colours of the bubble and its text: STYLE_ORANGE (7, white text on orange); other values
     * give STYLE_DEFAULT (dark text on light grey).
     */
    public void setStyle(int style) {
        if (style == STYLE_ORANGE) {
            mBubblePaint.setColor(0xFFFF5722);
            mTextPaint.setColor(0xFFFFFFFF);
        } else {
            mBubblePaint.setColor(0xFFF5F5F5);
            mTextPaint.setColor(0xFF212121);
        }
    }

    /**
     * The marker for an entity: its icon (left out when null) and friendly name.
     */
    public Bitmap makeIcon(Entity entity, Drawable icon) {
        String name = entity != null ? entity.getFriendlyName() : null;
        return makeIcon(name, icon);
    }

    private Bitmap makeIcon(String text, Drawable icon) {
        float padding = PADDING_DP * mDensity;
        float iconSize = icon != null ? ICON_SIZE_DP * mDensity : 0f;
        float pointer = POINTER_DP * mDensity;
        float outline = mOutlinePaint.getStrokeWidth();

        CharSequence label = TextUtils.isEmpty(text) ? "" :
                TextUtils.ellipsize(text, mTextPaint, MAX_TEXT_WIDTH_DP * mDensity, TextUtils.TruncateAt.END);
        float textWidth = label.length() > 0 ? mTextPaint.measureText(label, 0, label.length()) : 0f;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = label.length() > 0 ? fm.descent - fm.ascent : 0f;

        float gap = iconSize > 0 && textWidth > 0 ? padding : 0f;
        float contentWidth = iconSize + gap + textWidth;
        float contentHeight = Math.max(iconSize, textHeight);
        if (contentWidth <= 0f) {
            // Neither icon nor text: a small empty bubble still marks the place.
            contentWidth = contentHeight = 2f * padding;
        }
        float bubbleWidth = contentWidth + 2f * padding;
        float bubbleHeight = contentHeight + 2f * padding;
        int width = (int) Math.ceil(bubbleWidth + 2f * outline);
        int height = (int) Math.ceil(bubbleHeight + pointer + 2f * outline);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        RectF bubble = new RectF(outline, outline, outline + bubbleWidth, outline + bubbleHeight);
        float corner = CORNER_DP * mDensity;
        float centerX = width / 2f;
        Path shape = new Path();
        shape.addRoundRect(bubble, corner, corner, Path.Direction.CW);
        Path tail = new Path();
        tail.moveTo(centerX - pointer, bubble.bottom - 1f);
        tail.lineTo(centerX, height - outline);
        tail.lineTo(centerX + pointer, bubble.bottom - 1f);
        tail.close();
        shape.op(tail, Path.Op.UNION);
        canvas.drawPath(shape, mBubblePaint);
        canvas.drawPath(shape, mOutlinePaint);

        float left = bubble.left + padding;
        float top = bubble.top + padding;
        if (icon != null) {
            Rect oldBounds = new Rect(icon.getBounds());
            int iconTop = Math.round(top + (contentHeight - iconSize) / 2f);
            icon.setBounds(Math.round(left), iconTop, Math.round(left + iconSize), Math.round(iconTop + iconSize));
            icon.draw(canvas);
            icon.setBounds(oldBounds);
            left += iconSize + gap;
        }
        if (label.length() > 0) {
            float baseline = top + (contentHeight - textHeight) / 2f - fm.ascent;
            canvas.drawText(label, 0, label.length(), left, baseline, mTextPaint);
        }

        return bitmap;
    }

    /**
     * Horizontal anchor of the bitmaps, 0 (left) to 1 (right).
     */
    public float getAnchorU() {
        return ANCHOR_U;
    }

    /**
     * Vertical anchor of the bitmaps, 0 (top) to 1 (bottom).
     */
    public float getAnchorV() {
        return ANCHOR_V;
    }
}
