/*
 * Checks internet reachability by requesting a URL on a background AsyncTask and reports the
 * result to callbacks. State lives in static fields, one pending task and a list of callbacks, so
 * overlapping calls to checkInternetConnection share a single request and every caller registered
 * before it finishes gets the same answer. The task clears the pending reference when it ends,
 * which lets the next call start a fresh check.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkHelper {

    public interface NetworkHelperCallback {
        void networkChecked(boolean isConnected);
    }

    private static final String TAG = "NetworkHelper";

    private static NetworkHelper instance;

    /**
     * Callbacks waiting on the current check; created lazily and replaced with a new list each
     * time a check finishes.
     */
    private static List<NetworkHelperCallback> mNetworkHelperCallbacks;
    private static InternetCheckTask mInternetCheckTask;

    private NetworkHelper() {
    }

    /**
     * Returns the unique instance of NetworkHelper
     *
     * @return NetworkHelper.
     */
    public static synchronized NetworkHelper getInstance() {
        if (NetworkHelper.instance == null) {
            NetworkHelper.instance = new NetworkHelper();
        }

        return NetworkHelper.instance;
    }

    public void checkInternetConnection(NetworkHelperCallback listener) {
        Log.i(TAG, "Checking internet connection");

        if (mNetworkHelperCallbacks == null) {
            mNetworkHelperCallbacks = new ArrayList<>();
        }

        // A caller arriving while a check runs just joins the waiting list instead of starting
        // another request.
        if (mInternetCheckTask != null) {
            Log.w(TAG, "Internet check is already running");
            mNetworkHelperCallbacks.add(listener);
            return;
        }

        mNetworkHelperCallbacks.add(listener);
        mInternetCheckTask = new InternetCheckTask();
        mInternetCheckTask.execute((Void) null);
    }

    private static boolean googleURLIsReachable() {
        try {
            // The target can be overridden with the ixdebex.reachability.url system property; the
            // connection waits up to 5000 ms to connect and 5000 ms to read.
            HttpURLConnection urlc = (HttpURLConnection) (new URL(System.getProperty("ixdebex.reachability.url", "http://www.google.com.uy")).openConnection());
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            urlc.connect();

            // Only HTTP 200 counts as connected; any other code returns false without the error
            // log below.
            if (urlc.getResponseCode() == 200) {
                Log.i(TAG, "Device is connected to Internet");
                return true;
            } else {
                return false;
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException");
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "SocketTimeoutException");
        } catch (IOException e) {
            Log.e(TAG, "IOException");
        }

        // All three caught exceptions fall through to this shared failure result.
        Log.e(TAG, "Error: www.google.com.uy not reachable");
        return false;
    }


    private class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return googleURLIsReachable();
        }

        @Override
        protected void onPostExecute(final Boolean connected) {
            mInternetCheckTask = null;

            // The list is taken before the callbacks run, so a check one of them starts waits for
            // its own result in a new list.
            List<NetworkHelperCallback> callbacks = mNetworkHelperCallbacks;
            mNetworkHelperCallbacks = new ArrayList<>();
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).networkChecked(connected);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled check clears the task but not the list, so its callbacks are not called
            // now and stay queued; the next check's result is delivered to them as well.
            mInternetCheckTask = null;
            Log.e(TAG, "Check internet connection canceled");
        }
    }
}
