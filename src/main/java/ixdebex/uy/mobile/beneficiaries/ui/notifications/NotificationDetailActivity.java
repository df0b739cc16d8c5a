/*
 * Shows one notification message fetched from the server by the id passed in the launching intent,
 * marks it read, and lets the user delete it after confirming. onCreate reads the id and starts a
 * background fetch. On success the text fields are filled, and if the message is unread a second
 * task reports it as read and lowers the unread count kept in the session. Each of the three
 * background tasks is held in its own field, which blocks a second start while one is running and
 * is cleared when the task ends. When the server reports an expired token, the task asks
 * TokenSessionManager for a new token, then reruns the same request or shows the error, and a
 * successful delete closes the activity.
 */
package ixdebex.uy.mobile.beneficiaries.ui.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.NotificationMessage;
import ixdebex.uy.mobile.beneficiaries.ui.generic.WarningAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NotificationDetailActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes the int id of the message to show; if it is
     * absent, onCreate only logs and nothing is loaded.
     */
    public static final String NOTIFICATION_ID_EXTRA = "NOTIFICATION_ID_EXTRA";

    private static final String TAG = "NotificationDetailAct";

    /**
     * Set from the intent in onCreate and read both by the load and by the delete button, so if
     * the extra was missing it keeps the int default of 0.
     */
    private int notificationMessageId;

    private TextView mNotificationTitle;
    private TextView mNotificationDate;
    private TextView mNotificationText;

    private View mContainerView;
    private View mProgressView;

    /**
     * A non-null value means that request is in flight, and the matching start method returns
     * early instead of launching a duplicate; each task nulls its own field in onPostExecute and
     * onCancelled.
     */
    private GetNotificationDetailTask mGetNotificationDetailTask;
    private DeleteNotificationTask mDeleteNotificationTask;
    private UpdateNotificationsStatusTask mUpdateNotificationsStatusTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        // Views are bound before the load starts, because the fetch's callbacks write into these
        // fields and toggle the progress view.
        setupView();

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey(NOTIFICATION_ID_EXTRA)) {
            notificationMessageId = extras.getInt(NOTIFICATION_ID_EXTRA);
            loadNotificationDetail(notificationMessageId);
        }else {
            Log.e(TAG, "Notification Message Id not provided");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Binds the views and wires the delete button to a confirmation dialog; only the dialog's
     * confirm listener starts the delete, and the other listener passed is null.
     */
    private void setupView() {
        mNotificationTitle = (TextView) findViewById(R.id.notification_detail_title);
        mNotificationDate = (TextView) findViewById(R.id.notification_detail_date);
        mNotificationText = (TextView) findViewById(R.id.notification_detail_text);

        mContainerView = findViewById(R.id.notification_detail_scrollview);
        mProgressView = findViewById(R.id.progress);

        ImageButton deleteButton = (ImageButton) findViewById(R.id.notification_detail_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so the confirm listener below can dismiss this same dialog before
                // deleting.
                final WarningAlert wa = new WarningAlert();
                wa.showDialog(NotificationDetailActivity.this, true,
                        getString(R.string.delete_notification_confirmation),
                        getString(R.string.delete),
                        "",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wa.dismissDialog();
                                // Uses the field rather than a parameter, so it deletes whichever
                                // message onCreate loaded.
                                deleteNotification(notificationMessageId);
                            }
                        },
                        null);
            }
        });


    }

    private void displayNotificationInfo(NotificationMessage notification) {

        mNotificationTitle.setText(notification.getMessageTitle());
        mNotificationDate.setText(notification.getDate());
        mNotificationText.setText(notification.getMessageText());

    }

    /**
     * Shows the progress view and starts a fetch, unless one is already running, in which case the
     * call is ignored.
     */
    private void loadNotificationDetail(int notificationMessageId) {
        if (mGetNotificationDetailTask != null) {
            return;
        }

        showProgress(true);
        mGetNotificationDetailTask = new GetNotificationDetailTask(notificationMessageId);
        mGetNotificationDetailTask.execute((Void) null);
    }

    /**
     * Runs without showing the progress view, so the user can read the message while the update is
     * sent; ignored if an update is already running.
     */
    private void updateNotificationReadStatus(List<Integer> notificationMessageIds, boolean read) {
        if (mUpdateNotificationsStatusTask != null) {
            return;
        }

        mUpdateNotificationsStatusTask = new UpdateNotificationsStatusTask(notificationMessageIds, read);
        mUpdateNotificationsStatusTask.execute((Void) null);
    }

    /**
     * The delete task takes a list, so the single id is wrapped in a one-element list.
     */
    private void deleteNotification(int notificationId) {
        List<Integer> ids = new ArrayList<>();
        ids.add(notificationId);
        deleteNotifications(ids);
    }

    /**
     * Progress stays visible until DeleteNotificationTask finishes; a second call while a delete
     * is running does nothing.
     */
    private void deleteNotifications(List<Integer> notificationIds) {

        if (mDeleteNotificationTask != null) {
            return;
        }

        showProgress(true);
        mDeleteNotificationTask = new DeleteNotificationTask(notificationIds);
        mDeleteNotificationTask.execute((Void) null);
    }

    /**
     * Hides the progress view before handing the message to HudUtils for display.
     */
    private void showError(String errorMessage) {
        showProgress(false);
        HudUtils.showError(this, errorMessage);
    }

    /**
     * All progress toggling goes through here, so the same container and progress views are always
     * passed to HudUtils.
     */
    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, this, mContainerView, mProgressView);
    }


    /**
     * Represents an asynchronous task to get the notification detail.
     */
    private class GetNotificationDetailTask extends AsyncTask<Void, Void, NotificationMessage> {

        /**
         * Set in doInBackground and read in onPostExecute to choose the outcome; token expiry is
         * kept apart so it can trigger a token refresh instead of an error.
         */
        private Exception exception;
        private ServerUtils.TokenExpiredException tokenExpiredException;
        private String exceptionMessage;
        private int notificationId;
        private final ServerUtils serverUtils = new ServerUtils(NotificationDetailActivity.this);

        GetNotificationDetailTask(int notificationMessageId) {
            this.notificationId = notificationMessageId;
        }

        @Override
        protected NotificationMessage doInBackground(Void... params) {
            try {
                // Any of the caught exceptions makes this return null, with the cause recorded in
                // the fields above.
                return serverUtils.getMessageDetail(notificationId);
            } catch (ServerUtils.TokenExpiredException e) {
                tokenExpiredException = e;
                return null;
            } catch (ServerUtils.InternalException |
                    ServerUtils.ServerConnectionException |
                    ServerUtils.ServerException |
                    JSONException e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final NotificationMessage notification) {
            // Cleared before branching so that the retry after a token refresh gets past
            // loadNotificationDetail's guard.
            mGetNotificationDetailTask = null;
            // No exception was recorded, but the server may still have returned no message; that
            // case is only logged.
            if (exception == null && tokenExpiredException == null) {
                showProgress(false);

                if(notification != null) {
                    displayNotificationInfo(notification);

                    // One-element list with this message's id, as the read-status task expects a
                    // list.
                    List<Integer> ids = new ArrayList<>();
                    ids.add(notificationId);

                    // Only unread messages trigger the update, so reopening a read message does
                    // not lower the unread count again.
                    if (!notification.isRead()) {
                        updateNotificationReadStatus(ids, true);
                    }
                }else {
                    Log.e(TAG,"Error getting notifications");
                }
            } else if(tokenExpiredException != null) {
                TokenSessionManager tsm = new TokenSessionManager(NotificationDetailActivity.this);
                tsm.updateToken(NotificationDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        loadNotificationDetail(notificationId);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            }else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "GetNotifications Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Hides progress and clears the field so a later load can start, then shows the
            // generic error string.
            showProgress(false);
            mGetNotificationDetailTask = null;
            showError(getResources().getString(R.string.get_notifications_error));
        }
    }

    /**
     * Represents an asynchronous task used to update the read status of notifications.
     */
    private class UpdateNotificationsStatusTask extends AsyncTask<Void, Void, Boolean> {

        private Exception exception;
        private ServerUtils.TokenExpiredException tokenExpiredException;
        private String exceptionMessage;
        /**
         * Kept so that a retry after a token refresh resends exactly the same ids and flag.
         */
        private List<Integer> notificationIds;
        private boolean notificationRead;
        private final ServerUtils serverUtils = new ServerUtils(NotificationDetailActivity.this);

        UpdateNotificationsStatusTask(List<Integer> notificationIds, boolean notificationRead) {
            this.notificationIds = notificationIds;
            this.notificationRead = notificationRead;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return serverUtils.setNotificationMessagesRead(notificationIds, notificationRead);
            } catch (ServerUtils.TokenExpiredException e) {
                tokenExpiredException = e;
                return null;
            } catch (ServerUtils.InternalException |
                    ServerUtils.ServerConnectionException |
                    ServerUtils.ServerException |
                    JSONException e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the retry in the token branch gets past
            // updateNotificationReadStatus's guard.
            mUpdateNotificationsStatusTask = null;
            if (exception == null && tokenExpiredException == null) {
                // The server's boolean decides the outcome; false is only logged and leaves the
                // session count unchanged.
                if (success) {
                    Log.i(TAG, "Notifications read status updated!");

                    // Decrease the unread notifications count stored in the session
                    int currentUnreadCount = SessionHelper.getNotificationMessagesUnreadCount(NotificationDetailActivity.this);
                    // Subtracts exactly one however many ids were sent; from this screen the list
                    // always holds a single id, so a stored count of 3 becomes 2.
                    SessionHelper.updateNotificationMessagesUnreadCount(NotificationDetailActivity.this,
                            currentUnreadCount - 1);

                    // Reached only after a successful read update.
                    SessionHelper.checkAndAskForReview(NotificationDetailActivity.this);

                }else {
                    Log.e(TAG,"Error updating notifications read status");
                }
            } else if(tokenExpiredException != null){
                TokenSessionManager tsm = new TokenSessionManager(NotificationDetailActivity.this);
                tsm.updateToken(NotificationDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        updateNotificationReadStatus(notificationIds, notificationRead);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                // Other failures are only logged, with no message to the user, since this update
                // runs without a progress view.
                Log.e(TAG, "Update notifications read status Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Only clears the field so a later update can start, and logs; nothing is shown to the
            // user.
            mUpdateNotificationsStatusTask = null;
            Log.i(TAG, "onCancelled");
        }
    }

    /**
     * Represents an asynchronous task used to delete notifications.
     */
    private class DeleteNotificationTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Single exception field: doInBackground catches every Exception, so token expiry is
         * recognised by an instanceof check in onPostExecute.
         */
        private Exception exception;
        private String exceptionMessage;
        private List<Integer> notificationIds;
        private final ServerUtils serverUtils = new ServerUtils(NotificationDetailActivity.this);

        DeleteNotificationTask(List<Integer> notificationIds) {
            this.notificationIds = notificationIds;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return serverUtils.deleteNotificationMessages(notificationIds);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the retry after a token refresh gets past deleteNotifications's
            // guard.
            mDeleteNotificationTask = null;
            if (exception == null) {
                showProgress(false);

                // On success finish closes this screen; false keeps it open with the progress
                // hidden and only a log line.
                if (success) {
                    Log.i(TAG, "Notifications deleted");
                    finish();
                } else {
                    Log.e(TAG, "Error deleting notification");
                }
            } else if(exception instanceof ServerUtils.TokenExpiredException){
                TokenSessionManager tsm = new TokenSessionManager(NotificationDetailActivity.this);
                tsm.updateToken(NotificationDetailActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                    @Override
                    public void tokenUpdated() {
                        deleteNotifications(notificationIds);
                    }

                    @Override
                    public void tokenUpdateFailed(String errorMessage) {
                        showProgress(false);
                        showError(errorMessage);
                    }
                });
            } else {
                showProgress(false);
                showError(exceptionMessage);
                Log.e(TAG, "Update notifications read status Error: " + exceptionMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Hides progress and clears the field so the delete can be tried again; no error is
            // shown.
            showProgress(false);
            mDeleteNotificationTask = null;
            Log.i(TAG, "onCancelled");
        }
    }
}
