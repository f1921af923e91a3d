/*
 * Stand-in for com.google.android.gms.maps.model.CircleOptions of play-services-maps, whose map
 * needs Play services, which no machine here has. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * The settings of a circle to add: centre, radius in metres (0 unless set) and colours.
 */
public final class CircleOptions {
    private LatLng mCenter;
    private double mRadius;
    private int mStrokeColor = Color.BLACK;
    private int mFillColor = Color.TRANSPARENT;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
