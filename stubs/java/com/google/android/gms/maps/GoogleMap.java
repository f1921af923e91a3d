/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of play-services-maps, whose map needs Play
 * services, which no machine here has. Written from the app's call sites; holds only what they use.
 * The stand-in map draws nothing: it keeps the markers, circles and camera moves it is given, for a
 * run to read.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map of a {@link MapView} or {@link SupportMapFragment}, handed over by their getMapAsync.
 */
public final class GoogleMap {
    /**
     * Receives taps on markers; returning false lets the map show the marker's info window.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<CameraUpdate> mCameraMoves = new ArrayList<>();
    private final List<CameraUpdate> mCameraAnimations = new ArrayList<>();
    private CameraUpdate mLastCameraUpdate;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The stand-in map takes no taps, so the listener is never called.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /**
     * Adds a marker; the options must hold a position.
     */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(options);
        synchronized (mMarkers) {
            mMarkers.add(marker);
        }
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        synchronized (mCircles) {
            mCircles.add(circle);
        }
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        synchronized (mCameraMoves) {
            mCameraMoves.add(update);
            mLastCameraUpdate = update;
        }
    }

    public void animateCamera(CameraUpdate update) {
        synchronized (mCameraMoves) {
            mCameraAnimations.add(update);
            mLastCameraUpdate = update;
        }
    }

    /**
     * The markers added, in order. For a run to read.
     */
    public List<Marker> getMarkers() {
        synchronized (mMarkers) {
            return Collections.unmodifiableList(new ArrayList<>(mMarkers));
        }
    }

    /**
     * The circles added, in order. For a run to read.
     */
    public List<Circle> getCircles() {
        synchronized (mCircles) {
            return Collections.unmodifiableList(new ArrayList<>(mCircles));
        }
    }

    /**
     * The updates given to {@link #moveCamera}, in order. For a run to read.
     */
    public List<CameraUpdate> getCameraMoves() {
        synchronized (mCameraMoves) {
            return Collections.unmodifiableList(new ArrayList<>(mCameraMoves));
        }
    }

    /**
     * The updates given to {@link #animateCamera}, in order. For a run to read.
     */
    public List<CameraUpdate> getCameraAnimations() {
        synchronized (mCameraMoves) {
            return Collections.unmodifiableList(new ArrayList<>(mCameraAnimations));
        }
    }

    /**
     * The last update moved or animated to, or null. For a run to read.
     */
    public CameraUpdate getLastCameraUpdate() {
        synchronized (mCameraMoves) {
            return mLastCameraUpdate;
        }
    }
}
