package com.zenmedor.ariela.common;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touches an activity dispatches and reports sideways flings as swipes to its listener
 * (vertical flings scroll, they are no swipe). The
 * activity feeds every event through onTouchEvent from dispatchTouchEvent.
 * <p>
 * Modes: MODE_TRANSPARENT leaves every event as it is; MODE_SOLID turns every event into a cancel,
 * so only the filter sees touches; MODE_DYNAMIC cancels only the event that ends a swipe, so the
 * views below do not treat it as a tap or a release.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    /**
     * The finger moved from right to left.
     */
    public static final int SWIPE_LEFT = 3;
    /**
     * The finger moved from left to right.
     */
    public static final int SWIPE_RIGHT = 4;

    public static final int MODE_TRANSPARENT = 0;
    public static final int MODE_SOLID = 1;
    public static final int MODE_DYNAMIC = 2;

    private static final float SWIPE_MIN_DISTANCE_DP = 100f;
    private static final float SWIPE_MIN_VELOCITY_DP = 200f;

    public interface SimpleGestureListener {
        void onSwipe(int direction);
    }

    private final GestureDetector mDetector;
    private final SimpleGestureListener mListener;
    private final float mMinDistance;
    private final float mMinVelocity;
    private int mMode = MODE_DYNAMIC;
    private boolean mSwipeDetected = false;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        mDetector = new GestureDetector(context, this);
        mListener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        mMinDistance = SWIPE_MIN_DISTANCE_DP * density;
        mMinVelocity = SWIPE_MIN_VELOCITY_DP * density;
    }

    /**
     * One of MODE_TRANSPARENT, MODE_SOLID, MODE_DYNAMIC.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * @return true when the event was turned into a cancel by the mode
     */
    public boolean onTouchEvent(MotionEvent event) {
        mSwipeDetected = false;
        mDetector.onTouchEvent(event);
        boolean cancel = mMode == MODE_SOLID || (mMode == MODE_DYNAMIC && mSwipeDetected);
        if (cancel) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return cancel;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Mostly sideways, and long and fast enough.
        if (Math.abs(dx) < Math.abs(dy) || Math.abs(dx) < mMinDistance || Math.abs(velocityX) < mMinVelocity) {
            return false;
        }
        int direction = dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
        mSwipeDetected = true;
        if (mListener != null) {
            mListener.onSwipe(direction);
        }
        return true;
    }
}
