// Stand-in for the Google Maps SDK (com.google.android.gms.maps) for running under Robolectric,
// with only the members the app and android-maps-utils 0.5 call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change made by CameraUpdateFactory. It is worked out against the map's current
 * projection (camera and view size) when GoogleMap applies it.
 */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(Projection current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
