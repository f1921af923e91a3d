package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose content is cut to the largest circle that fits the view. Padding, scale
 * type and colour filter work as in any ImageView; they place the image inside that circle.
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mOutsidePath = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears everything outside the circle in the offscreen layer.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mOutsidePath.reset();
        mOutsidePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        mOutsidePath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The image is drawn into a layer and everything outside the circle is cleared, which
        // keeps the edge anti-aliased (clipPath would not).
        int saveCount = canvas.saveLayer(0, 0, w, h, null);
        super.onDraw(canvas);
        canvas.drawPath(mOutsidePath, mMaskPaint);
        canvas.restoreToCount(saveCount);
    }
}
