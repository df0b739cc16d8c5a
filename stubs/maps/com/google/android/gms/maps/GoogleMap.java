// Stand-in for the Google Maps SDK (com.google.android.gms.maps) for running under Robolectric,
// with only the members the app and android-maps-utils 0.5 call.
package com.google.android.gms.maps;

import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map shown by a MapView: it keeps the markers and the camera. Camera changes take effect at
 * once for moveCamera and on the next main-loop turn for animateCamera; the move-started, change
 * and idle listeners are then called, in that order, on the main thread. Nothing is drawn.
 *
 * Tests stand in for the user with performMarkerClick, performMapClick and performCameraGesture,
 * and read the markers with getMarkers.
 */
public final class GoogleMap {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;
    // Map view size used until the view has been laid out.
    private static final int DEFAULT_WIDTH_PX = 1080;
    private static final int DEFAULT_HEIGHT_PX = 1920;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    private final Handler mainHandler;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private boolean myLocationEnabled;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(MapView mapView, Handler mainHandler) {
        this.mapView = mapView;
        this.mainHandler = mainHandler;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : DEFAULT_WIDTH_PX;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : DEFAULT_HEIGHT_PX;
        return new Projection(camera, width, height, mapView.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        mainHandler.post(() -> cameraMoved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION));
    }

    public void animateCamera(CameraUpdate update) {
        animateTo(resolve(update), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * The map counts as loaded once its view has been laid out: the callback is posted to the main
     * thread then (right away if the view already has its layout).
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        if (mapView.isLaidOut()) {
            mainHandler.post(callback::onMapLoaded);
        } else {
            mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    mainHandler.post(callback::onMapLoaded);
                }
            });
        }
    }

    /** For tests: the markers on the map now, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * For tests: the user taps the marker. The marker-click listener gets it; unless the listener
     * returns true, the camera then centres on the marker.
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        animateTo(new CameraPosition.Builder().target(marker.getPosition()).zoom(camera.zoom).build(),
                OnCameraMoveStartedListener.REASON_API_ANIMATION);
        return false;
    }

    /** For tests: the user taps the map at point, away from any marker. */
    public void performMapClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** For tests: the user drags or pinches the map to where update leads. */
    public void performCameraGesture(CameraUpdate update) {
        camera = resolve(update);
        cameraMoved(OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private CameraPosition resolve(CameraUpdate update) {
        CameraPosition position = update.change.apply(getProjection());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        return new CameraPosition.Builder().target(position.target).zoom(zoom).build();
    }

    private void animateTo(final CameraPosition position, final int reason) {
        mainHandler.post(() -> {
            camera = position;
            cameraMoved(reason);
        });
    }

    private void cameraMoved(int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }
}
