/*
 * Each public method builds a new background task and returns at once. The access-token refresh
 * reads the stored session, asks the server for a new token, then stores it or logs the user out.
 * Both push operations share one task class, which a boolean switches between registering and
 * removing the token. A private callback interface adapts that shared task to the two public
 * callback types. The context given to the constructor is the one state shared by all tasks: it
 * gives them their ServerUtils and lets them read and write the session.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Refreshes the access token and registers or removes this device's push token with the server.
 * Each call runs in the background and reports back on the main thread through its callback.
 */
public class TokenSessionManager {

    private static final String TAG = "TokenSessionManager";

    /**
     * Held for the manager's lifetime; the tasks take its application context for ServerUtils, and
     * session reads and token writes use it directly.
     */
    private final Context context;

    /**
     * At most one of these runs per updateToken call; neither runs when there is no session or
     * when the refresh token is refused.
     */
    public interface UpdateTokenCallback {
        void tokenUpdated();

        void tokenUpdateFailed(String errorMessage);
    }

    public interface UpdatePushTokenCallback {
        void pushTokenUpdated();

        void pushTokenUpdateFailed(String error);
    }

    public interface DeletePushTokenCallback {
        void pushTokenDeleted();

        void pushTokenDeleteFailed(String reason);
    }

    public TokenSessionManager(Context context) {
        this.context = context;
    }

    /**
     * Sends the stored refresh token and stores the new access token. A refused refresh token, or
     * no stored session, logs the user out and calls neither callback method.
     */
    public void updateToken(final Activity activity, final UpdateTokenCallback callback) {
        // Read on each call, not cached in the manager, so the refresh token sent is whatever
        // SessionHelper holds at that moment.
        Session session = SessionHelper.getSession(context);

        if (session == null) {
            Log.e(TAG, "No session to refresh");
            SessionHelper.logoutUser(activity);
            return;
        }

        // A new task per call, because an AsyncTask can be executed only once; the (Void) null
        // cast matches execute's varargs parameter.
        new UpdateTokenTask(activity, session.getRefreshToken(), callback).execute((Void) null);
    }

    public void updatePushToken(Context context, final UpdatePushTokenCallback callback) {
        // true makes the shared task register the token; the anonymous callback forwards done and
        // failed to the update-specific callback.
        new PushTokenTask(true, new PushTokenCallback() {
            @Override
            public void done() {
                callback.pushTokenUpdated();
            }

            @Override
            public void failed(String message) {
                callback.pushTokenUpdateFailed(message);
            }
        }).execute((Void) null);
    }

    public void deletePushToken(Context context, final DeletePushTokenCallback callback) {
        // false makes the same task remove the token instead of registering it.
        new PushTokenTask(false, new PushTokenCallback() {
            @Override
            public void done() {
                callback.pushTokenDeleted();
            }

            @Override
            public void failed(String message) {
                callback.pushTokenDeleteFailed(message);
            }
        }).execute((Void) null);
    }

    private class UpdateTokenTask extends AsyncTask<Void, Void, String> {
        /**
         * Uses the application context so the task does not hold the activity as its ServerUtils
         * context.
         */
        private final ServerUtils serverUtils = new ServerUtils(context.getApplicationContext());
        private final Activity activity;
        private final String refreshToken;
        private final UpdateTokenCallback callback;
        /**
         * Set only on the background thread; onPostExecute branches on it, and AsyncTask makes the
         * fields written in doInBackground visible there.
         */
        private Exception exception;
        private String exceptionMessage;

        UpdateTokenTask(Activity activity, String refreshToken, UpdateTokenCallback callback) {
            this.activity = activity;
            this.refreshToken = refreshToken;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return serverUtils.updateToken(refreshToken);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            // Reached only after an exception, so onPostExecute ignores this null because it
            // checks the exception first.
            return null;
        }

        @Override
        protected void onPostExecute(final String newToken) {
            // Only the exception decides the branch, so whatever the server call returned is
            // stored as the new token.
            if (exception == null) {
                Log.i(TAG, "Token updated");
                SessionHelper.updateToken(context, newToken);
                callback.tokenUpdated();
            } else if (exception instanceof ServerUtils.InvalidRefreshTokenException) {
                Log.e(TAG, "Invalid refresh token, logging out");
                SessionHelper.logoutUser(activity);
            } else {
                // Any other exception, such as a network failure, reaches the caller with its
                // message, which may itself be null.
                Log.e(TAG, "UpdateToken Error: " + exceptionMessage);
                callback.tokenUpdateFailed(exceptionMessage);
            }
        }
    }

    /**
     * Lets one task class serve both push operations; the public methods wrap their own callbacks
     * in it.
     */
    private interface PushTokenCallback {
        void done();

        void failed(String message);
    }

    /**
     * Sends this device's push token to be added (update) or removed (delete).
     */
    private class PushTokenTask extends AsyncTask<Void, Void, Boolean> {
        private final ServerUtils serverUtils = new ServerUtils(context.getApplicationContext());
        private final boolean update;
        private final PushTokenCallback callback;
        /**
         * Filled by either failure path; it stays null when the server call returns false without
         * throwing.
         */
        private String exceptionMessage;

        PushTokenTask(boolean update, PushTokenCallback callback) {
            this.update = update;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Called off the main thread; with no token yet, the server is never contacted and
                // the caller gets "No push token".
                String pushToken = FirebaseInstanceId.getInstance().getToken();
                if (pushToken == null) {
                    exceptionMessage = "No push token";
                    return false;
                }
                Log.i(TAG, "Push token: " + pushToken);
                // The server call's own boolean becomes the result; a false result with no
                // exception reaches the caller as failed(null).
                return update ? serverUtils.updatePushToken(pushToken) : serverUtils.deletePushToken(pushToken);
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                callback.done();
            } else {
                callback.failed(exceptionMessage);
            }
        }
    }
}
