package com.zenmedor.ariela.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.zenmedor.ariela.R;

/**
 * A slider drawn as an arc of a circle, with a round thumb at the end of the progress. Progress
 * runs from 0 to max along the arc.
 * <p>
 * Angles are in degrees, clockwise, counted from 12 o'clock turned by the arc rotation: the arc
 * starts startAngle after that point and sweeps sweepAngle. The defaults (rotation 180, start 30,
 * sweep 300) leave a 60 degree gap at the bottom, like a thermostat dial.
 * <p>
 * XML attributes (values/attrs_views.xml): arcMax, arcProgress, arcStartAngle, arcSweepAngle,
 * arcRotation, arcWidth, arcProgressWidth, arcThumbRadius, arcColor, arcProgressColor,
 * arcRoundEdges, arcTouchInside, arcClockwise.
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
    private static final int DEFAULT_START_ANGLE = 30;
    private static final int DEFAULT_SWEEP_ANGLE = 300;
    private static final int DEFAULT_ROTATION = 180;
    private static final int DEFAULT_ARC_COLOR = 0x55888888;
    private static final int DEFAULT_PROGRESS_COLOR = 0xFF2196F3;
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
    private int mStartAngle = DEFAULT_START_ANGLE;
    private int mSweepAngle = DEFAULT_SWEEP_ANGLE;
    private int mArcRotation = DEFAULT_ROTATION;
    private float mArcWidth;
    private float mProgressWidth;
    private float mThumbRadius;
    private boolean mRoundEdges = true;
    private boolean mTouchInside = true;
    private boolean mClockwise = true;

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
        mArcWidth = 4f * dp;
        mProgressWidth = 4f * dp;
        mThumbRadius = 9f * dp;
        int arcColor = DEFAULT_ARC_COLOR;
        int progressColor = DEFAULT_PROGRESS_COLOR;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekArc);
            try {
                mMax = a.getInt(R.styleable.SeekArc_arcMax, mMax);
                mProgress = a.getInt(R.styleable.SeekArc_arcProgress, mProgress);
                mStartAngle = a.getInt(R.styleable.SeekArc_arcStartAngle, mStartAngle);
                mSweepAngle = a.getInt(R.styleable.SeekArc_arcSweepAngle, mSweepAngle);
                mArcRotation = a.getInt(R.styleable.SeekArc_arcRotation, mArcRotation);
                mArcWidth = a.getDimension(R.styleable.SeekArc_arcWidth, mArcWidth);
                mProgressWidth = a.getDimension(R.styleable.SeekArc_arcProgressWidth, mProgressWidth);
                mThumbRadius = a.getDimension(R.styleable.SeekArc_arcThumbRadius, mThumbRadius);
                arcColor = a.getColor(R.styleable.SeekArc_arcColor, arcColor);
                progressColor = a.getColor(R.styleable.SeekArc_arcProgressColor, progressColor);
                mRoundEdges = a.getBoolean(R.styleable.SeekArc_arcRoundEdges, mRoundEdges);
                mTouchInside = a.getBoolean(R.styleable.SeekArc_arcTouchInside, mTouchInside);
                mClockwise = a.getBoolean(R.styleable.SeekArc_arcClockwise, mClockwise);
            } finally {
                a.recycle();
            }
        }

        mMax = Math.max(0, mMax);
        mProgress = clamp(mProgress);
        mStartAngle = ((mStartAngle % 360) + 360) % 360;
        mSweepAngle = Math.max(0, Math.min(360, mSweepAngle));

        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcWidth);
        mArcPaint.setColor(arcColor);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressWidth);
        mProgressPaint.setColor(progressColor);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(progressColor);
        if (mRoundEdges) {
            mArcPaint.setStrokeCap(Paint.Cap.ROUND);
            mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        }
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
        float inset = Math.max(mThumbRadius, Math.max(mArcWidth, mProgressWidth) / 2f);
        mArcRadius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f - inset);
        mCenterX = getPaddingLeft() + contentWidth / 2f;
        mCenterY = getPaddingTop() + contentHeight / 2f;
        mArcRect.set(mCenterX - mArcRadius, mCenterY - mArcRadius, mCenterX + mArcRadius, mCenterY + mArcRadius);
    }

    /**
     * Canvas angle (0 at 3 o'clock, clockwise) where the arc starts.
     */
    private float getCanvasStartAngle() {
        return -90f + mArcRotation + (mClockwise ? mStartAngle : -mStartAngle);
    }

    private float getProgressSweep() {
        if (mMax <= 0) {
            return 0f;
        }
        return (float) mProgress / mMax * mSweepAngle;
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
        float start = getCanvasStartAngle();
        float direction = mClockwise ? 1f : -1f;
        float progressSweep = getProgressSweep();
        canvas.drawArc(mArcRect, start, direction * mSweepAngle, false, mArcPaint);
        if (progressSweep > 0f) {
            canvas.drawArc(mArcRect, start, direction * progressSweep, false, mProgressPaint);
        }

        double thumbAngle = Math.toRadians(start + direction * progressSweep);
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
        if (mMax <= 0 || mSweepAngle <= 0) {
            return;
        }
        double touchAngle = Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
        // Angle of the touch measured from the arc start, along the arc's direction, 0..360.
        double fromStart = mClockwise ? touchAngle - getCanvasStartAngle() : getCanvasStartAngle() - touchAngle;
        fromStart = ((fromStart % 360) + 360) % 360;
        int progress;
        if (fromStart <= mSweepAngle) {
            progress = (int) Math.round(fromStart / mSweepAngle * mMax);
        } else {
            // In the gap: the nearer end of the arc wins.
            double pastEnd = fromStart - mSweepAngle;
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
