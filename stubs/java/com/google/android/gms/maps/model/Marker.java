/*
 * Stand-in for com.google.android.gms.maps.model.Marker of play-services-maps, whose map needs Play
 * services, which no machine here has. Written from the app's call sites; holds only what they use.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made by GoogleMap.addMarker. The getters are for a run to read.
 */
public final class Marker {
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
    }

    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }
}
