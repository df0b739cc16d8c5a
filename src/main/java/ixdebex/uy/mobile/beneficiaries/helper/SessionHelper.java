/*
 * Persists the signed-in user's session and a few app counters in one private SharedPreferences
 * file through static methods that return a default when the context is null. saveSession and
 * getSession write and rebuild a Session from user id, document type ordinal, token, refresh token
 * and last update; an empty user id means no session and clears the stored keys. logoutUser
 * deletes the push token, removes the session in either outcome and opens LoginActivity. An open
 * counter raises a flag that checkAndAskForReview later reads to show a rating prompt.
 */
package ixdebex.uy.mobile.beneficiaries.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.model.User;
import ixdebex.uy.mobile.beneficiaries.ui.generic.WarningAlert;
import ixdebex.uy.mobile.beneficiaries.ui.login.LoginActivity;

public class SessionHelper {

    private static final String TAG = "SessionHelper";

    private static final String PREFS_NAME = "SessionHelper.PREFS";

    private static final String PREFS_USERID_KEY = "SessionHelper.USERID_KEY";
    private static final String PREFS_DOC_TYPE_KEY = "SessionHelper.DOC_TYPE_KEY";
    private static final String PREFS_TOKEN_KEY = "SessionHelper.TOKEN_KEY";
    private static final String PREFS_REFRESH_TOKEN_KEY = "SessionHelper.REFRESH_TOKEN_KEY";
    private static final String PREFS_LAST_UPDATE_KEY = "SessionHelper.LAST_UPDATE_KEY";
    private static final String PREFS_MESSAGES_UNREAD_COUNT = "SessionHelper.MESSAGES_UNREAD_COUNT";
    private static final String PREFS_APP_OPENED_COUNT = "SessionHelper.APP_OPENED_COUNT";
    private static final String PREFS_SHOULD_OPEN_APP_RATING = "SessionHelper.SHOULD_OPEN_APP_RATING";


    /**
     * Missing keys read as empty strings and ordinal 0, so the Session is built fully before the
     * user id decides whether it is kept.
     */
    public static Session getSession(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return null;
        }

        Session session = new Session();
        String userId = prefs.getString(PREFS_USERID_KEY, "");
        session.setUserId(userId);

        int docTypeIndex = prefs.getInt(PREFS_DOC_TYPE_KEY, 0);
        // The stored int is an enum ordinal written by saveSession; an index outside
        // User.DocumentType.values() throws ArrayIndexOutOfBoundsException.
        session.setDocumentType(User.DocumentType.values()[docTypeIndex]);

        session.setToken(prefs.getString(PREFS_TOKEN_KEY, ""));
        session.setRefreshToken(prefs.getString(PREFS_REFRESH_TOKEN_KEY, ""));
        session.setLastUpdate(prefs.getString(PREFS_LAST_UPDATE_KEY, ""));

        // An empty id, including a missing key, means no valid session: the stored keys are
        // removed and null is returned.
        if (userId.equals("")) {
            deleteSession(context);

            return null;
        }

        return session;
    }

    public static boolean hasSession(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return false;
        }

        // Checks only that a user id key exists, so an empty stored id counts as a session here
        // while getSession would return null.
        return prefs.contains(PREFS_USERID_KEY);
    }

    /**
     * Removes the session keys plus the unread-message and app-opened counters, each in its own
     * edit; the rating flag is kept.
     */
    private static void deleteSession(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        prefs.edit().remove(PREFS_USERID_KEY).apply();
        prefs.edit().remove(PREFS_DOC_TYPE_KEY).apply();
        prefs.edit().remove(PREFS_TOKEN_KEY).apply();
        prefs.edit().remove(PREFS_REFRESH_TOKEN_KEY).apply();
        prefs.edit().remove(PREFS_LAST_UPDATE_KEY).apply();
        prefs.edit().remove(PREFS_MESSAGES_UNREAD_COUNT).apply();
        prefs.edit().remove(PREFS_APP_OPENED_COUNT).apply();
    }

    public static void logoutUser(final Activity activity) {
        if (activity == null) {
            Log.e(TAG, "Could not logout user");
            return;
        }

        TokenSessionManager tokenSessionManager = new TokenSessionManager(activity);

        // Both outcomes delete the session, so local logout does not depend on the push token
        // deletion succeeding.
        tokenSessionManager.deletePushToken(activity, new TokenSessionManager.DeletePushTokenCallback() {
            @Override
            public void pushTokenDeleted() {
                Log.i(TAG, "Push Token Deleted");
                deleteSession(activity);
            }

            @Override
            public void pushTokenDeleteFailed(String reason) {
                Log.i(TAG, "Push Token Delete Failed: " + reason);
                deleteSession(activity);
            }
        });

        // This runs after deletePushToken returns, not from its callbacks, so the login screen is
        // opened without waiting for them.
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void updateToken(Context context, String newToken) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        prefs.edit().putString(PREFS_TOKEN_KEY, newToken).apply();
    }

    public static void updateNotificationMessagesUnreadCount(Context context, int newMessagesUnreadCount) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        prefs.edit().putInt(PREFS_MESSAGES_UNREAD_COUNT, newMessagesUnreadCount).apply();
    }

    public static int getNotificationMessagesUnreadCount(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return 0;
        }

        return prefs.getInt(PREFS_MESSAGES_UNREAD_COUNT, 0);
    }

    public static void increaseAppOpenedCount(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        // The stored count is incremented before the check, so the first call stores 1.
        int currentAppOpenedCount = prefs.getInt(PREFS_APP_OPENED_COUNT, 0) + 1;
        Log.i(TAG, "App opened count: " + (currentAppOpenedCount + 1));
        prefs.edit().putInt(PREFS_APP_OPENED_COUNT, currentAppOpenedCount).apply();

        // The rating flag is raised on the 3rd and 10th opens and every 50th (50, 100, 150 and so
        // on); a count of 7, for example, only logs. The flag is cleared only by the rating
        // dialog.
        if (currentAppOpenedCount == 3 || currentAppOpenedCount == 10 || currentAppOpenedCount % 50 == 0) {
            updateShouldOpenAppRating(context, true);
        } else {
            Log.i(TAG, "App opened count is: " + currentAppOpenedCount);
        }
    }

    private static void updateShouldOpenAppRating(Context context, boolean updatedShouldOpenAppRating) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        prefs.edit().putBoolean(PREFS_SHOULD_OPEN_APP_RATING, updatedShouldOpenAppRating).apply();
    }

    public static void updateLastUpdate(Context context, String newLastUpdate) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        prefs.edit().putString(PREFS_LAST_UPDATE_KEY, newLastUpdate).apply();
    }

    /**
     * Writes user id, document type ordinal, token and refresh token in one apply; last update is
     * stored separately by updateLastUpdate, and the session's document type must be non-null.
     */
    public static void saveSession(Context context, Session session) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        prefs.edit()
                .putString(PREFS_USERID_KEY, session.getUserId())
                .putInt(PREFS_DOC_TYPE_KEY, session.getDocumentType().ordinal())
                .putString(PREFS_TOKEN_KEY, session.getToken())
                .putString(PREFS_REFRESH_TOKEN_KEY, session.getRefreshToken())
                .apply();
    }

    /**
     * The null return here is what the early returns and defaults in the other methods rely on.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            return null;
        }

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void rateAppInGooglePlay(Context context) {
        // Tries the Play Store app through a market link first and falls back to the web page for
        // the same package if no activity can handle it.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Shows the review prompt only when the flag set by increaseAppOpenedCount is true; the flag
     * stays true until the user presses a button in that prompt.
     */
    public static void checkAndAskForReview(final Activity context) {
        SharedPreferences prefs = getSharedPreferences(context);

        if (prefs == null) {
            return;
        }

        boolean shouldOpenRatingApp = prefs.getBoolean(PREFS_SHOULD_OPEN_APP_RATING, false);

        if (!shouldOpenRatingApp) {
            return;
        }

        askForReview(context);
    }

    private static void askForReview(final Activity activity) {
        final WarningAlert alert = new WarningAlert();

        // Rate opens the store and the second button just dismisses; both clear the flag, so the
        // prompt waits for the next threshold in increaseAppOpenedCount.
        alert.showDialog(activity, false, activity.getString(R.string.rate_app_message), activity.getString(R.string.rate), "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rate
                alert.dismissDialog();
                rateAppInGooglePlay(activity);
                updateShouldOpenAppRating(activity, false);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close
                alert.dismissDialog();
                updateShouldOpenAppRating(activity, false);
            }
        });
    }
}
