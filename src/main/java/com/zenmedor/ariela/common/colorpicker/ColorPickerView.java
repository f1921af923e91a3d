package com.zenmedor.ariela.common.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.zenmedor.ariela.common.colorpicker.builder.PaintBuilder;
import com.zenmedor.ariela.common.colorpicker.renderer.AbsColorWheelRenderer;
import com.zenmedor.ariela.common.colorpicker.renderer.ColorWheelRenderOption;
import com.zenmedor.ariela.common.colorpicker.renderer.FlowerColorWheelRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * A square colour wheel made of dots (hue by angle, saturation by distance from the centre). A
 * touch selects the dot nearest to the finger; when the finger is lifted, the listeners get that
 * dot's colour at the wheel's lightness and alpha. The wheel is drawn by the flower renderer
 * with DENSITY rings from the centre to the edge.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int selectedColor);
    }

    private static final int DENSITY = 10;
    private static final float DEFAULT_SIZE_DP = 200f;

    private final List<OnColorChangedListener> mListeners = new ArrayList<>();
    private final AbsColorWheelRenderer mRenderer = new FlowerColorWheelRenderer();
    private final float mLightness = 1f;
    private final float mAlpha = 1f;

    private final Paint mSelectorStroke;
    private final Paint mSelectorOutline;

    private Bitmap mWheelBitmap;
    private float mWheelLeft;
    private float mWheelTop;
    private ColorCircle mSelected;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        mSelectorStroke = PaintBuilder.newPaint().color(Color.WHITE).style(Paint.Style.STROKE).stroke(2f * dp).build();
        mSelectorOutline = PaintBuilder.newPaint().color(0x99000000).style(Paint.Style.STROKE).stroke(1f * dp).build();
    }

    /**
     * Listeners are called in the order they were added, once per pick (finger lifted).
     */
    public void addOnColorChangedListener(OnColorChangedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Square: the smaller of the two measured sides; a side with no limit takes the other one,
     * and with no limit at all DEFAULT_SIZE_DP is used.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        if (size == Integer.MAX_VALUE) {
            size = defaultSize;
        }
        int measuredWidth = widthMode == MeasureSpec.EXACTLY ? width : size;
        int measuredHeight = heightMode == MeasureSpec.EXACTLY ? height : size;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        releaseWheel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseWheel();
    }

    private void releaseWheel() {
        if (mWheelBitmap != null) {
            mWheelBitmap.recycle();
            mWheelBitmap = null;
        }
        mSelected = null;
    }

    /**
     * Renders the wheel once into a square bitmap centred in the padded area.
     */
    private boolean prepareWheel() {
        if (mWheelBitmap != null) {
            return true;
        }
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.min(contentWidth, contentHeight);
        if (size <= 0) {
            return false;
        }
        mWheelLeft = getPaddingLeft() + (contentWidth - size) / 2f;
        mWheelTop = getPaddingTop() + (contentHeight - size) / 2f;
        mWheelBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        float half = size / 2f;
        // Rings are about two dot radii apart. The outer ring keeps 1.7 dot radii from the edge,
        // room for the flower renderer's larger outer dots.
        float cSize = half / (2f * DENSITY);
        ColorWheelRenderOption option = mRenderer.getRenderOption();
        option.density = DENSITY;
        option.cSize = cSize;
        option.maxRadius = half - 1.7f * cSize;
        option.strokeWidth = cSize * 0.1f;
        option.alpha = mAlpha;
        option.lightness = mLightness;
        option.targetCanvas = new Canvas(mWheelBitmap);
        mRenderer.initWith(option);
        mRenderer.draw();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prepareWheel()) {
            return;
        }
        canvas.drawBitmap(mWheelBitmap, mWheelLeft, mWheelTop, null);
        if (mSelected != null) {
            float cx = mWheelLeft + mSelected.getX();
            float cy = mWheelTop + mSelected.getY();
            float r = mRenderer.getRenderOption().cSize;
            canvas.drawCircle(cx, cy, r + mSelectorStroke.getStrokeWidth(), mSelectorOutline);
            canvas.drawCircle(cx, cy, r, mSelectorStroke);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent (list, bottom sheet) from taking over the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                selectNearest(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                selectNearest(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                selectNearest(event.getX(), event.getY());
                if (mSelected != null) {
                    notifyColorChanged(getSelectedColor());
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void selectNearest(float x, float y) {
        if (!prepareWheel()) {
            return;
        }
        float wx = x - mWheelLeft;
        float wy = y - mWheelTop;
        ColorCircle nearest = null;
        double best = Double.MAX_VALUE;
        for (ColorCircle circle : mRenderer.getColorCircleList()) {
            double d = circle.sqDist(wx, wy);
            if (d < best) {
                best = d;
                nearest = circle;
            }
        }
        if (nearest != mSelected) {
            mSelected = nearest;
            invalidate();
        }
    }

    /**
     * The selected dot's hue and saturation with the wheel's lightness and alpha.
     */
    private int getSelectedColor() {
        float[] hsv = mSelected.getHsv();
        float[] color = new float[]{hsv[0], hsv[1], mLightness};
        return Color.HSVToColor(Math.round(mAlpha * 255), color);
    }

    private void notifyColorChanged(int color) {
        for (OnColorChangedListener listener : new ArrayList<>(mListeners)) {
            listener.onColorChanged(color);
        }
    }
}
