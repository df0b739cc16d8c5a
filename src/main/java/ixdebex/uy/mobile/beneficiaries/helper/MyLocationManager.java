/*
 * Wraps the system LocationManager in one shared instance that forwards network-provider fixes and
 * failures to a MyLocationManagerListener. Callers start with requestLocationUpdates or
 * requestLocationUpdatesIfPossible; checkLocationPermission may launch a permission request, whose
 * result the activity must pass back through handleRequestPermissionsResult. The stored listener
 * is shared state: a request replaces it, and the internal LocationListener and the permission
 * handling call whichever one was stored last. stopTrackingLocation unregisters updates but keeps
 * that listener.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.ui.generic.WarningAlert;

public class MyLocationManager {

    /**
     * Receives location fixes, provider failures and permission outcomes; all but
     * onLocationPermissionNotRequested are delivered to the listener last stored by a request
     * method.
     */
    public interface MyLocationManagerListener {
        void onLocationChanged(Location location);

        void onLocationFailed();

        void onLocationPermissionGranted();

        void onLocationPermissionDenied();

        void onLocationPermissionNotRequested();
    }

    private static final String TAG = "MyLocationManager";
    /**
     * Request code passed to ActivityCompat.requestPermissions, so the activity's permission
     * result can be matched to it before calling handleRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 98;

    private static MyLocationManager instance;

    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private MyLocationManagerListener mMyLocationManagerListener;

    private MyLocationManager() {
    }

    /**
     * Returns the unique instance of MyLocationManager
     *
     * @return MyLocationManager.
     */
    public static synchronized MyLocationManager getInstance(Context context) {
        // The context is used only on first creation, to fetch the system LocationManager; later
        // calls ignore their argument.
        if (MyLocationManager.instance == null) {
            MyLocationManager.instance = new MyLocationManager();
            MyLocationManager.instance.setupLocationManager(context);
        }

        return MyLocationManager.instance;
    }

    private void setupLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Built once and reused, so removeUpdates in stopTrackingLocation unregisters the same
        // object that the request methods registered.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Requires mMyLocationManagerListener to have been set by a request method before
                // any fix arrives.
                mMyLocationManagerListener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.i(TAG, "onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String s) {
                Log.i(TAG, "onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.i(TAG, "onProviderDisabled");
                // A disabled provider is reported to the listener as a failure; status and enable
                // events are only logged.
                mMyLocationManagerListener.onLocationFailed();
            }
        };
    }

    /**
     * Stores the listener before checking permission so handleRequestPermissionsResult can reach
     * it if a permission request is launched. Updates start only when fine-location permission is
     * already held.
     */
    public void requestLocationUpdates(final Activity activity, MyLocationManagerListener myLocationManagerListener) {
        mMyLocationManagerListener = myLocationManagerListener;
        if (checkLocationPermission(activity)) {
            Log.i(TAG, "Request location updates");
            // Zero minimum time and zero minimum distance ask for every update the network
            // provider produces.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }
    }

    /**
     * Unlike requestLocationUpdates, accepts either fine or coarse permission and never prompts;
     * without permission it tells the given listener directly and leaves the stored listener
     * unchanged.
     */
    public void requestLocationUpdatesIfPossible(final Activity activity, MyLocationManagerListener myLocationManagerListener) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMyLocationManagerListener = myLocationManagerListener;
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        } else {
            myLocationManagerListener.onLocationPermissionNotRequested();
        }
    }

    public void stopTrackingLocation() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Returns true only when fine-location permission is held; otherwise it starts a permission
     * request, possibly after an explanation dialog, and returns false, with the answer arriving
     * later through handleRequestPermissionsResult. When permission is held it also offers to open
     * location settings if GPS is off, even though updates use the network provider.
     */
    public boolean checkLocationPermission(final Activity activity) {
        Log.i(TAG, "Check permission");
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission not granted");
            // Ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The OK button issues the same request as the else branch below.
                Log.i(TAG, "Should ask for permission");
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(activity)
                        .setTitle("Permiso de ubicaci\u00f3n")
                        .setMessage("Es necesario dar permiso para utilizar su ubicaci\u00f3n actual")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {
                Log.i(TAG, "Should not ask for permission");
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }

            return false;
        } else {
            Log.i(TAG, "Permission granted");
            // Permission has already been granted
            try {
                // The GPS check does not block: true is returned at once while the dialog may
                // still be open.
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    final WarningAlert wa = new WarningAlert();

                    wa.showDialog(activity, true, activity.getString(R.string.gps_disabled), activity.getString(R.string.yes), activity.getString(R.string.no), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wa.dismissDialog();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(intent);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wa.dismissDialog();
                        }
                    });
                }
            } catch (Exception ex) {

                Log.e(TAG, "Could not check gps: " + ex.getMessage());
                // A failed check is reported to the stored listener, yet the method still returns
                // true below.
                mMyLocationManagerListener.onLocationFailed();
            }

            return true;
        }
    }

    /**
     * Only the first grant result is read, matching the single permission requested above, and
     * fine-location permission is then checked again directly. An empty array from a cancelled
     * request, or a grant that does not cover fine location, is reported as denied.
     */
    public void handleRequestPermissionsResult(Activity activity, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMyLocationManagerListener.onLocationPermissionGranted();
            } else {
                mMyLocationManagerListener.onLocationPermissionDenied();
            }

        } else {
            // permission denied
            Log.i(TAG, "Permission denied");
            mMyLocationManagerListener.onLocationPermissionDenied();
        }
    }
}
