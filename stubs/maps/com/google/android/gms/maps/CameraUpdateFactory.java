// Stand-in for the Google Maps SDK (com.google.android.gms.maps) for running under Robolectric,
// with only the members the app and android-maps-utils 0.5 call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(current -> cameraPosition);
    }

    /**
     * Centres the bounds in the view and picks the largest zoom at which they fit inside the view
     * less padding pixels on every side (the map then caps the zoom to its range).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(current -> {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double paddingDp = padding / current.density;
            double width = Math.max(1, current.widthDp - 2 * paddingDp);
            double height = Math.max(1, current.heightDp - 2 * paddingDp);
            // At zoom z the world is 256 * 2^z dp wide; the bounds take (east - west) of it.
            double zoom = Math.min(
                    log2(width / (Projection.TILE_SIZE_DP * (east - west))),
                    log2(height / (Projection.TILE_SIZE_DP * (south - north))));
            return new CameraPosition.Builder()
                    .target(Projection.fromWorld((west + east) / 2, (north + south) / 2))
                    .zoom((float) zoom)
                    .build();
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
