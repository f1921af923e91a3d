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
    private volatile double mRadius;

    /**
     * Starts at radius 0; the app sets the radius afterwards.
     */
    public Circle(CircleOptions options) {
        mCenter = options.getCenter();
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
}
