/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of play-services-maps, whose map needs Play
 * services, which no machine here has. Written from the app's call sites; holds only what they use.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by {@link CameraUpdateFactory}: either a target and zoom, or bounds to fit
 * in a width and height with a padding. The getters are for a run to read.
 */
public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /**
     * The target of a target-and-zoom move; for a bounds move, the bounds' centre.
     */
    public LatLng getTarget() {
        return mTarget != null ? mTarget : (mBounds != null ? mBounds.getCenter() : null);
    }

    /**
     * The zoom of a target-and-zoom move, NaN for a bounds move.
     */
    public float getZoom() {
        return mZoom;
    }

    /**
     * The bounds of a bounds move, else null.
     */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPadding() {
        return mPadding;
    }

    @Override
    public String toString() {
        return mBounds != null
                ? "CameraUpdate{bounds=" + mBounds + ", " + mWidth + "x" + mHeight + ", padding=" + mPadding + "}"
                : "CameraUpdate{target=" + mTarget + ", zoom=" + mZoom + "}";
    }
}
