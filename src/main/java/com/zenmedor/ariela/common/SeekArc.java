package com.zenmedor.ariela.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A slider drawn as an arc of a circle, with a round thumb at the end of the progress. Progress
 * runs from 0 to max along the arc.
 * <p>
 * The arc starts at 7 o'clock and sweeps 300 degrees clockwise, leaving a 60 degree gap at the
 * bottom like a thermostat dial. Arc and progress are 4dp wide with round ends; the thumb has a
 * 9dp radius.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        /**
         * @param fromUser true when a touch moved the thumb, false for setProgress and setMax
         */
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int DEFAULT_MAX = 100;
    /**
     * Canvas angle (0 at 3 o'clock, clockwise) where the arc starts: 7 o'clock.
     */
    private static final float START_ANGLE = 120f;
    private static final float SWEEP_ANGLE = 300f;
    private static final int ARC_COLOR = 0x55888888;
    private static final int DEFAULT_PROGRESS_COLOR = 0xFF2196F3;
    private static final float ARC_WIDTH_DP = 4f;
    private static final float THUMB_RADIUS_DP = 9f;
    private static final float DEFAULT_SIZE_DP = 160f;
    /**
     * With touch inside off, touches closer to the centre than this share of the radius are left
     * to the views below.
     */
    private static final float INSIDE_TOUCH_SHARE = 0.6f;
    /**
     * Alpha of the whole view while disabled.
     */
    private static final int DISABLED_ALPHA = 0x60;

    private int mMax = DEFAULT_MAX;
    private int mProgress = 0;
    private final float mArcWidth;
    private final float mThumbRadius;
    private boolean mTouchInside = true;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private float mArcRadius;
    private float mCenterX;
    private float mCenterY;
    private boolean mTracking = false;

    private OnSeekArcChangeListener mListener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        mArcWidth = ARC_WIDTH_DP * dp;
        mThumbRadius = THUMB_RADIUS_DP * dp;

        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcWidth);
        mArcPaint.setColor(ARC_COLOR);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mArcWidth);
        mProgressPaint.setColor(DEFAULT_PROGRESS_COLOR);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(DEFAULT_PROGRESS_COLOR);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Clamped to 0..max. The listener hears it with fromUser false.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    /**
     * A max of 0 or less leaves the arc empty and progress at 0. Progress above the new max is
     * lowered to it.
     */
    public void setMax(int max) {
        mMax = Math.max(0, max);
        if (mProgress > mMax) {
            updateProgress(mMax, false);
        } else {
            invalidate();
        }
    }

    /**
     * false: touches near the centre (inside INSIDE_TOUCH_SHARE of the radius) do not move the
     * thumb and are left to the views below.
     */
    public void setTouchInSide(boolean touchInside) {
        mTouchInside = touchInside;
    }

    /**
     * Colour of the progress part of the arc and of the thumb.
     */
    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        mThumbPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        float inset = Math.max(mThumbRadius, mArcWidth / 2f);
        mArcRadius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f - inset);
        mCenterX = getPaddingLeft() + contentWidth / 2f;
        mCenterY = getPaddingTop() + contentHeight / 2f;
        mArcRect.set(mCenterX - mArcRadius, mCenterY - mArcRadius, mCenterX + mArcRadius, mCenterY + mArcRadius);
    }

    private float getProgressSweep() {
        if (mMax <= 0) {
            return 0f;
        }
        return (float) mProgress / mMax * SWEEP_ANGLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mArcRadius <= 0f) {
            return;
        }
        int saveCount = -1;
        if (!isEnabled()) {
            saveCount = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), DISABLED_ALPHA);
        }
        float progressSweep = getProgressSweep();
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
        if (progressSweep > 0f) {
            canvas.drawArc(mArcRect, START_ANGLE, progressSweep, false, mProgressPaint);
        }

        double thumbAngle = Math.toRadians(START_ANGLE + progressSweep);
        float thumbX = mCenterX + (float) (mArcRadius * Math.cos(thumbAngle));
        float thumbY = mCenterY + (float) (mArcRadius * Math.sin(thumbAngle));
        canvas.drawCircle(thumbX, thumbY, mThumbRadius, mThumbPaint);

        if (saveCount >= 0) {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isIgnoredTouch(event.getX(), event.getY())) {
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                mTracking = true;
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                updateOnTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    updateOnTouch(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    updateOnTouch(event.getX(), event.getY());
                    stopTracking();
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    stopTracking();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void stopTracking() {
        mTracking = false;
        setPressed(false);
        if (mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
    }

    private boolean isIgnoredTouch(float x, float y) {
        if (mTouchInside) {
            return false;
        }
        float dx = x - mCenterX;
        float dy = y - mCenterY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        return distance < mArcRadius * INSIDE_TOUCH_SHARE;
    }

    private void updateOnTouch(float x, float y) {
        if (mMax <= 0) {
            return;
        }
        double touchAngle = Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
        // Angle of the touch measured clockwise from the arc start, 0..360.
        double fromStart = touchAngle - START_ANGLE;
        fromStart = ((fromStart % 360) + 360) % 360;
        int progress;
        if (fromStart <= SWEEP_ANGLE) {
            progress = (int) Math.round(fromStart / SWEEP_ANGLE * mMax);
        } else {
            // In the gap: the nearer end of the arc wins.
            double pastEnd = fromStart - SWEEP_ANGLE;
            double beforeStart = 360 - fromStart;
            progress = pastEnd < beforeStart ? mMax : 0;
        }
        updateProgress(progress, true);
    }

    private int clamp(int progress) {
        return Math.max(0, Math.min(mMax, progress));
    }

    private void updateProgress(int progress, boolean fromUser) {
        progress = clamp(progress);
        boolean changed = progress != mProgress;
        mProgress = progress;
        if (mListener != null && (changed || !fromUser)) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }
}
