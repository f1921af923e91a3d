/*
 * Stand-in for com.google.android.gms.maps.MapView of play-services-maps, whose map needs Play
 * services, which no machine here has. Written from the app's call sites; holds only what they use.
 * A plain layout that draws nothing; its map is handed over at once through getMapAsync.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view showing a map. Owners outside an activity's fragments forward the lifecycle calls.
 * {@link #getMapAsync} hands the view's map to the callback on the main looper, right after the
 * caller's current work; {@link #onDestroy} drops the map, and the next getMapAsync hands a new one.
 */
public class MapView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mHandler.post(() -> callback.onMapReady(getOrCreateMap()));
    }

    /**
     * The map handed over by getMapAsync, or null before the first or after onDestroy. For a run
     * to read.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mMap = null;
    }

    private GoogleMap getOrCreateMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
