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
 * points at its position. The bitmap can be turned in steps of 90 degrees (setRotation); the
 * anchor turns with it.
 */
public class IconGenerator {

    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_WHITE = 2;
    public static final int STYLE_RED = 3;
    public static final int STYLE_BLUE = 4;
    public static final int STYLE_GREEN = 5;
    public static final int STYLE_PURPLE = 6;
    public static final int STYLE_ORANGE = 7;

    private static final float ICON_SIZE_DP = 28f;
    private static final float PADDING_DP = 6f;
    private static final float CORNER_DP = 8f;
    private static final float POINTER_DP = 8f;
    private static final float TEXT_SIZE_SP = 14f;
    private static final float MAX_TEXT_WIDTH_DP = 160f;
    private static final float OUTLINE_DP = 1f;

    private final float mDensity;
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int mRotation = 0;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;

    public IconGenerator(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;
        mBubblePaint.setStyle(Paint.Style.FILL);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(OUTLINE_DP * mDensity);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, metrics));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        setStyle(STYLE_DEFAULT);
    }

    /**
     * Turns the bitmaps made from now on clockwise; rounded to a multiple of 90 degrees.
     */
    public void setRotation(int degrees) {
        mRotation = ((Math.round(degrees / 90f) * 90) % 360 + 360) % 360;
    }

    /**
     * Colours of the bubble and its text: one of the STYLE_ constants; other values give
     * STYLE_DEFAULT.
     */
    public void setStyle(int style) {
        int background;
        int text;
        switch (style) {
            case STYLE_WHITE:
                background = 0xFFFFFFFF;
                text = 0xFF212121;
                break;
            case STYLE_RED:
                background = 0xFFE53935;
                text = 0xFFFFFFFF;
                break;
            case STYLE_BLUE:
                background = 0xFF1E88E5;
                text = 0xFFFFFFFF;
                break;
            case STYLE_GREEN:
                background = 0xFF43A047;
                text = 0xFFFFFFFF;
                break;
            case STYLE_PURPLE:
                background = 0xFF8E24AA;
                text = 0xFFFFFFFF;
                break;
            case STYLE_ORANGE:
                background = 0xFFFF5722;
                text = 0xFFFFFFFF;
                break;
            case STYLE_DEFAULT:
            default:
                background = 0xFFF5F5F5;
                text = 0xFF212121;
                break;
        }
        mBubblePaint.setColor(background);
        mOutlinePaint.setColor(0x33000000);
        mTextPaint.setColor(text);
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

        return rotate(bitmap);
    }

    /**
     * Turns the bitmap by mRotation and moves the anchor (the pointer tip, bottom middle before
     * turning) with it.
     */
    private Bitmap rotate(Bitmap bitmap) {
        float u = 0.5f;
        float v = 1f;
        if (mRotation == 0) {
            mAnchorU = u;
            mAnchorV = v;
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        boolean swap = mRotation == 90 || mRotation == 270;
        Bitmap rotated = Bitmap.createBitmap(swap ? h : w, swap ? w : h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotated);
        switch (mRotation) {
            case 90:
                canvas.translate(h, 0);
                mAnchorU = 1f - v;
                mAnchorV = u;
                break;
            case 180:
                canvas.translate(w, h);
                mAnchorU = 1f - u;
                mAnchorV = 1f - v;
                break;
            default:
                canvas.translate(0, w);
                mAnchorU = v;
                mAnchorV = 1f - u;
                break;
        }
        canvas.rotate(mRotation);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        return rotated;
    }

    /**
     * Horizontal anchor of the last bitmap made, 0 (left) to 1 (right).
     */
    public float getAnchorU() {
        return mAnchorU;
    }

    /**
     * Vertical anchor of the last bitmap made, 0 (top) to 1 (bottom).
     */
    public float getAnchorV() {
        return mAnchorV;
    }
}
