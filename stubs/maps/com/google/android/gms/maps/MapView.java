// Stand-in for the Google Maps SDK (com.google.android.gms.maps) for running under Robolectric,
// with only the members the app and android-maps-utils 0.5 call.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view that holds the map, built from layout XML. It draws nothing; getMapAsync hands its
 * GoogleMap to the callback on the main thread. The map's size is this view's size.
 */
public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The lifecycle calls the host forwards. There is no map engine to start, pause or trim, so
    // only onDestroy has work: it drops callbacks still waiting for the main thread.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (map == null) {
                map = new GoogleMap(this, mainHandler);
            }
            callback.onMapReady(map);
        });
    }
}
