/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of play-services-maps, whose map
 * needs Play services, which no machine here has. Written from the app's call sites; holds only
 * what they use. A fragment whose view draws nothing; its map is handed over at once through
 * getMapAsync.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A fragment showing a map, e.g. declared in a layout. {@link #getMapAsync} hands the fragment's
 * map to the callback on the main looper, right after the caller's current work (so an activity
 * asking from onCreate gets it once onCreate has returned).
 */
public class SupportMapFragment extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mHandler.post(() -> callback.onMapReady(getOrCreateMap()));
    }

    /**
     * The map handed over by getMapAsync, or null before the first. For a run to read.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    private GoogleMap getOrCreateMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
