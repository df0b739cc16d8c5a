package ixdebex.uy.mobile.beneficiaries.helper;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.model.LatLng;

import ixdebex.uy.mobile.beneficiaries.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Two digits, e.g. 5 gives "05" and 12 gives "12".
     */
    public static String formattedDayOrMonth(int dayOrMonth) {
        return String.format("%02d", dayOrMonth);
    }

    /**
     * Hides the soft keyboard from the focused view, if there is one.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns null for a null location.
     */
    public static LatLng getSimpleLocation(Location location) {
        if (location == null) {
            return null;
        }

        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static JSONArray stringListToJSONArray(List<String> list) {
        JSONArray array = new JSONArray();
        for (String string : list) {
            array.put(string);
        }
        return array;
    }

    /**
     * The analytics service (Fabric) is not available, so the event and its attributes are written
     * to the log. The attributes may be null.
     */
    public static void logFabricCustomEvent(String eventName, Map<String, String> attributes) {
        Log.i(TAG, "Event: " + eventName + (attributes != null ? " " + attributes : ""));
    }

    /**
     * Logs the event as failed.
     */
    public static void logFabricErrorEventUnknown(Context context, String eventName) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(context.getString(R.string.use_tracking_success), context.getString(R.string.use_tracking_success_no));
        logFabricCustomEvent(eventName, attributes);
    }
}
