package com.zenmedor.ariela.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenmedor.ariela.R;

/**
 * An ImageView whose content is cut to the largest circle that fits the view. Padding, scale
 * type and colour filter work as in any ImageView; they place the image inside that circle.
 * <p>
 * XML attributes (values/attrs_views.xml): circleBorderWidth and circleBorderColor draw a ring
 * on the circle's edge (no ring by default).
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mOutsidePath = new Path();
    private float mBorderWidth = 0f;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int borderColor = 0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
            try {
                mBorderWidth = a.getDimension(R.styleable.CircleImageView_circleBorderWidth, 0f);
                borderColor = a.getColor(R.styleable.CircleImageView_circleBorderColor, 0);
            } finally {
                a.recycle();
            }
        }
        // Clears everything outside the circle in the offscreen layer.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(borderColor);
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

        if (mBorderWidth > 0f) {
            float radius = Math.min(w, h) / 2f - mBorderWidth / 2f;
            canvas.drawCircle(w / 2f, h / 2f, radius, mBorderPaint);
        }
    }
}
