/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of play-services-maps, whose map
 * needs Play services, which no machine here has. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * The image. For a run to read.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
