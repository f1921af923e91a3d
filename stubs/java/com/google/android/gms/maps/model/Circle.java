/*
 * Stand-in for com.google.android.gms.maps.model.Circle of play-services-maps, whose map needs Play
 * services, which no machine here has. Written from the app's call sites; holds only what they use.
 */
package com.google.android.gms.maps.model;

/**
 * A circle on the map, made by GoogleMap.addCircle. The getters are for a run to read.
 */
public final class Circle {
    private final LatLng mCenter;
    private final int mStrokeColor;
    private final int mFillColor;
    private volatile double mRadius;

    public Circle(CircleOptions options) {
        mCenter = options.getCenter();
        mRadius = options.getRadius();
        mStrokeColor = options.getStrokeColor();
        mFillColor = options.getFillColor();
    }

    /**
     * Radius in metres.
     */
    public void setRadius(double radius) {
        mRadius = radius;
    }

    public double getRadius() {
        return mRadius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
