/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of play-services-maps, whose map
 * needs Play services, which no machine here has. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.gms.maps;

/**
 * Receives the map once it can be used, on the main looper.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
