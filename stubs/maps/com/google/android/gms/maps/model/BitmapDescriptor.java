// Stand-in for the Google Maps SDK (com.google.android.gms.maps) for running under Robolectric,
// with only the members the app and android-maps-utils 0.5 call.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: either a drawable resource id or a bitmap. Nothing is drawn here, so the image
 * is only kept; getResourceId and getBitmap are for tests to check which icon a marker shows.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** For tests: the drawable resource id given to fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** For tests: the bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
