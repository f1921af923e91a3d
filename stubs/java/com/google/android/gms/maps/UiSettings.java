/*
 * Stand-in for com.google.android.gms.maps.UiSettings of play-services-maps, whose map needs Play
 * services, which no machine here has. Written from the app's call sites; holds only what they use.
 */
package com.google.android.gms.maps;

/**
 * The map's controls and gestures, as switched by the app. The stand-in map draws no controls and
 * takes no gestures, so the switches change nothing.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    /**
     * Switches the scroll, zoom, tilt and rotate gestures together.
     */
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
