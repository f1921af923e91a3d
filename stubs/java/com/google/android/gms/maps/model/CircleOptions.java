/*
 * Stand-in for com.google.android.gms.maps.model.CircleOptions of play-services-maps, whose map
 * needs Play services, which no machine here has. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.gms.maps.model;

/**
 * The settings of a circle to add. Only the centre is kept: the stand-in map draws nothing, so the
 * colours are taken and dropped.
 */
public final class CircleOptions {
    private LatLng mCenter;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }
}
