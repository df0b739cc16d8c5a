// Stand-in for the Google Maps SDK (com.google.android.gms.maps) for running under Robolectric,
// with only the members the app and android-maps-utils 0.5 call.
package com.google.android.gms.maps.model;

/** Where the camera looks: the point at the centre of the map view and the zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
