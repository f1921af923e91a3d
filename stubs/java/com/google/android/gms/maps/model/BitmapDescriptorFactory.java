/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of play-services-maps,
 * whose map needs Play services, which no machine here has. Written from the app's call sites;
 * holds only what they use.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
