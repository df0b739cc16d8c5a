// Stand-in for the Google Maps SDK (com.google.android.gms.maps) for running under Robolectric,
// with only the members the app and android-maps-utils 0.5 call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of the camera and the map view's size, taken by GoogleMap.getProjection. Positions
 * use Web Mercator: at zoom z the world is a square 256 * 2^z dp wide, with the world coordinates
 * x (west to east) and y (north to south) running from 0 to 1.
 */
public final class Projection {

    static final double TILE_SIZE_DP = 256;

    final CameraPosition camera;
    final float widthDp;
    final float heightDp;
    final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthDp = widthPx / density;
        this.heightDp = heightPx / density;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double worldDp = TILE_SIZE_DP * Math.pow(2, camera.zoom);
        double halfWidth = widthDp / worldDp / 2;
        double halfHeight = heightDp / worldDp / 2;
        double centerX = worldX(camera.target.longitude);
        double centerY = worldY(camera.target.latitude);

        double north = latitude(Math.max(0, centerY - halfHeight));
        double south = latitude(Math.min(1, centerY + halfHeight));
        double west;
        double east;
        if (2 * halfWidth >= 1) {
            west = -180;
            east = 180;
        } else {
            west = longitude(centerX - halfWidth);
            east = longitude(centerX + halfWidth);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(1, y));
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(latitude(y), longitude(x));
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
