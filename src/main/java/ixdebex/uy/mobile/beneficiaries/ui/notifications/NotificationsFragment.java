/*
 * Shows a paged list of the user's notification messages fetched from the server, and opens a
 * detail screen for the one chosen. Every fetch goes through a single GetNotificationsTask.
 * loadNotifications starts it, and onPostExecute either replaces the list (offset 0) or appends a
 * page to it. onPostExecute also stores the unread count, updates the menu badge and sets the
 * paging flags that the scroll listener reads. Reloads come from view creation, pull to refresh
 * and return from the detail screen, and each one restarts at offset 0. An expired token is
 * refreshed and the first page fetched again.
 */
package ixdebex.uy.mobile.beneficiaries.ui.notifications;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.NotificationMessage;
import ixdebex.uy.mobile.beneficiaries.model.server_response.NotificationMessagesResponse;
import ixdebex.uy.mobile.beneficiaries.ui.generic.CustomMenuButton;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class NotificationsFragment extends Fragment {

    private static final String TAG = "NotificationsFragment";

    private Activity mActivity;
    /**
     * Offset of the page most recently asked for. onPostExecute compares its task's own offset
     * with this to tell whether the page it received is still the one wanted.
     */
    private int mOffset = 0;
    /**
     * Rows per request. A reply shorter than this marks the end of the list.
     */
    private int mPageSize = 20;

    /**
     * First notification to open automatically
     */
    private int notificationIdToOpen;

    /**
     * Set when scrolling requests a further page. It is cleared only in onPostExecute after a
     * non-null response is handled, so until then the scroll listener asks for nothing more.
     */
    private boolean loadingMoreNotifications = false;
    /**
     * Set once a page comes back shorter than mPageSize. Only reloadNotifications clears it.
     */
    private boolean noMoreNotifications = false;

    private ListView mListView;
    /**
     * The list the adapter shows. Later pages are appended to this same object, so
     * notifyDataSetChanged is enough to display them.
     */
    private List<NotificationMessage> mNotificationMessages;
    private NotificationsAdapter mNotificationsAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView mNoNotificationsText;
    private View mContainerView;
    private View mProgressView;

    // Task instances
    private GetNotificationsTask mGetNotificationsTask;

    private static final String NOTIFICATION_ID_TO_OPEN = "notificationIdToOpen";
    /**
     * Ties openNotificationDetail to onActivityResult, which reloads the list when the detail
     * screen returns.
     */
    private static final int REQUEST_NOTIFICATION_DETAIL = 1020;

    private CustomMenuButton mCustomMenuButton;

    /**
     * Builds the fragment with the id of a notification to open once its view exists. onCreate
     * ignores ids of zero or less.
     */
    public static NotificationsFragment newInstance(int notificationId) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt(NOTIFICATION_ID_TO_OPEN, notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(NOTIFICATION_ID_TO_OPEN)) {
            int notificationIdToOpen = getArguments().getInt(NOTIFICATION_ID_TO_OPEN, 0);
            // An id of zero or less leaves the field at its default 0, which onCreateView reads as
            // nothing to open.
            if (notificationIdToOpen > 0) {
                this.notificationIdToOpen = notificationIdToOpen;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        setupView(view);
        // The first page is fetched each time the view is made, so a recreated view starts from
        // offset 0 with the end-of-list flag cleared.
        reloadNotifications();

        if (notificationIdToOpen > 0) {
            Log.i(TAG, "Open notification detail");
            openNotificationDetail(notificationIdToOpen);
            // Opened once: a view or fragment made again later does not open it again.
            notificationIdToOpen = 0;
            getArguments().remove(NOTIFICATION_ID_TO_OPEN);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is the context for server calls, the progress and error HUD, the sliding
        // menu and fonts. Loading and badge updates check that it is set before using it.
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity != null) {
            // Each return to the screen shows the badge only when the stored unread count is
            // non-zero.
            mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(mActivity) != 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded whatever the result code, so read states and the unread count come
        // fresh from the server.
        if (requestCode == REQUEST_NOTIFICATION_DETAIL) {
            reloadNotifications();
        }
    }

    private void setupView(View view) {
        mProgressView = view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.notifications_container);
        mNoNotificationsText = (TextView) view.findViewById(R.id.no_notifications_msg);
        mListView = (ListView) view.findViewById(R.id.notifications_listview);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts when the last row becomes visible and the list is non-empty. The
                // two flags stop a second page request while one is pending, or after a short page
                // has shown there is nothing left. The offset advances by one page each time, so
                // with a page size of 20 the requests go 0, 20, 40. While a fetch runs the offset
                // is left alone, as loadNotifications would drop the request.
                if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && mGetNotificationsTask == null) {

                    if (!loadingMoreNotifications) {
                        if (!noMoreNotifications) {
                            loadingMoreNotifications = true;
                            mOffset = mOffset + mPageSize;
                            Log.i(TAG, "Load more Notifications: offset:" + mOffset + " -pageSize: " + mPageSize);
                            loadNotifications(mOffset, mPageSize);
                        }
                    }
                }
            }
        });

        // Custom menu button
        mCustomMenuButton = (CustomMenuButton) view.findViewById(R.id.custom_menu_button);
        // The cast means this fragment must be hosted by MainActivity for the menu button to work.
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity) mActivity).openSlidingMenu();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout)
                view.findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");

                // The swipe spinner is hidden at once, and the progress HUD shown by
                // loadNotifications covers the fetch instead.
                mSwipeRefreshLayout.setRefreshing(false);

                reloadNotifications();
            }
        });
    }

    /**
     * Displays an error
     */
    private void showError(String errorMessage) {
        // Progress is hidden before the error is shown, so the HUD does not keep spinning behind
        // the message.
        showProgress(false);
        HudUtils.showError(mActivity, errorMessage);
    }

    private void showProgress(final boolean showProgress) {
        HudUtils.showProgress(showProgress, mActivity, mContainerView, mProgressView);
    }

    private void reloadNotifications() {
        // Clears the end-of-list flag so paging can resume after a refresh. The offset returns to
        // 0 through loadNotifications.
        noMoreNotifications = false;
        loadNotifications(0, mPageSize);
    }

    private void loadNotifications(int offset, int size) {
        mOffset = offset;
        Log.i(TAG, "Loading notifications: offset=" + mOffset + " size=" + size);
        // Before the fragment is attached there is no context, so nothing is fetched, but mOffset
        // has still been set.
        if (mActivity != null) {
            mNoNotificationsText.setVisibility(View.GONE);
            // Only one fetch runs at a time. A call made while a task is in flight is dropped,
            // although mOffset has already been overwritten above; a reload dropped here runs
            // when the task in flight ends.
            if (mGetNotificationsTask != null) {
                return;
            }

            showProgress(true);
            mGetNotificationsTask = new GetNotificationsTask(offset, size);
            mGetNotificationsTask.execute((Void) null);
        }
    }

    /**
     * Represents an asynchronous task to get the notifications from server
     */
    private class GetNotificationsTask extends AsyncTask<Void, Void, NotificationMessagesResponse> {

        private final ServerUtils serverUtils;
        /**
         * doInBackground runs off the main thread, so a failure is kept here. onPostExecute reads
         * it on the main thread to choose between a token refresh and an error message.
         */
        private Exception exception;
        private String exceptionMessage;
        private int offset;
        private int size;

        GetNotificationsTask(int offset, int size) {
            // The helper is built on the main thread when the task is created, using the activity
            // attached at that time.
            serverUtils = new ServerUtils(mActivity);
            this.offset = offset;
            this.size = size;
        }

        @Override
        protected NotificationMessagesResponse doInBackground(Void... params) {
            NotificationMessagesResponse response = null;

            try {
                response = serverUtils.getMessages(offset, size);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            // The response is null when the call threw, and exception then holds the cause.
            return response;
        }

        @Override
        protected void onPostExecute(final NotificationMessagesResponse response) {
            // The in-flight marker is cleared first, so loads started below or by later scrolling
            // are not dropped as duplicates.
            mGetNotificationsTask = null;
            // A reload made while this page loaded was dropped and moved mOffset back to 0: this
            // page is stale, so the reload runs now instead.
            if (offset != mOffset) {
                loadNotifications(mOffset, size);
                return;
            }
            if (exception == null) {
                showProgress(false);

                // A null response with no exception is only logged. The list and both paging flags
                // stay as they were.
                if (response != null) {

                    if (mActivity != null) {
                        // Update unread notifications count
                        SessionHelper.updateNotificationMessagesUnreadCount(mActivity, response.getUnreadCount());
                        mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(mActivity) != 0);
                    }

                    // The first page replaces the list and builds a new adapter for it, while
                    // later pages append to the current list.
                    if (offset == 0) {
                        if (response.getNotificationMessages().size() == 0) {
                            mNoNotificationsText.setVisibility(View.VISIBLE);
                        } else {
                            mNoNotificationsText.setVisibility(View.GONE);
                        }
                        mNotificationMessages = response.getNotificationMessages();
                        setupListView(mNotificationMessages);
                    } else {
                        if (response.getNotificationMessages().size() > 0) {
                            mNotificationMessages.addAll(response.getNotificationMessages());
                            mNotificationsAdapter.notifyDataSetChanged();
                        }
                    }

                    loadingMoreNotifications = false;
                    // With a page size of 20, a reply of 7 rows sets the flag. A reply of exactly
                    // 20 leaves it clear, so one more request follows, which may come back empty.
                    if (response.getNotificationMessages().size() < mPageSize) {
                        noMoreNotifications = true;
                    }

                } else {
                    Log.e(TAG, "Error getting notifications");
                }

            } else {
                // After the token is refreshed, offset 0 is fetched even when the failed request
                // was a later page, and the paging flags are not reset.
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadNotifications(0, size);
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
                    Log.e(TAG, "GetNotifications Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The task is cleared so that later loads are not dropped as already in flight.
            showProgress(false);
            mGetNotificationsTask = null;
            showError(getResources().getString(R.string.get_notifications_error));
        }
    }

    private void openNotificationDetail(int notificationId) {
        Intent intent = new Intent(mActivity, NotificationDetailActivity.class);
        intent.putExtra("NOTIFICATION_ID_EXTRA", notificationId);
        // The activity is started from the fragment so that its result returns to this fragment's
        // onActivityResult.
        startActivityForResult(intent, REQUEST_NOTIFICATION_DETAIL);
    }

    private void setupListView(List<NotificationMessage> notificationMessages) {
        // A null list leaves the current adapter and click listener in place.
        if (notificationMessages != null) {
            mNotificationsAdapter = new NotificationsAdapter(mActivity, notificationMessages);
            mListView.setAdapter(mNotificationsAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The click reads the fragment's list, which is the same object the adapter
                    // holds until a new first page replaces both.
                    NotificationMessage notificationMessage = mNotificationMessages.get(position);
                    // Rows with a uid of zero or less ignore the click. Otherwise the row is
                    // marked read locally, so its title turns regular before the detail screen
                    // opens.
                    if (notificationMessage.getUid() > 0) {
                        notificationMessage.setRead(true);
                        mNotificationsAdapter.notifyDataSetChanged();
                        openNotificationDetail(notificationMessage.getUid());
                    }
                }
            });
        }
    }

    /**
     * Shows one row per message in the list reference it is given. Pages that the fragment appends
     * to that list appear after notifyDataSetChanged.
     */
    public class NotificationsAdapter extends BaseAdapter {

        private Context context;
        private List<NotificationMessage> mNotifications;

        public NotificationsAdapter(Context context, List<NotificationMessage> notifications) {
            this.context = context;
            this.mNotifications = notifications;
        }

        @Override
        public int getCount() {
            return this.mNotifications.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // With a single view type, every recycled row passed in as convertView is one inflated
            // by getNotificationView.
            return 1;
        }

        private View getNotificationView(NotificationMessage notificationMessage, View convertView, ViewGroup parent) {

            // A recycled row is reused, and all three texts and the title font are set again
            // below, so no value from an earlier message remains.
            if (convertView == null) {
                LayoutInflater notificationInflater = LayoutInflater.from(context);
                convertView = notificationInflater.inflate(R.layout.list_item_notification, parent, false);
            }

            TextView notificationTitle = (TextView) convertView.findViewById(R.id.notification_item_title);
            notificationTitle.setText(notificationMessage.getMessageTitle());
            // The read state picks the title font: regular when read, bold when unread. The font
            // is applied on every bind because a recycled row keeps the font of its previous
            // message.
            if (notificationMessage.isRead()) {
                CalligraphyUtils.applyFontToTextView(mActivity, notificationTitle, getString(R.string.app_font_regular));
            } else {
                CalligraphyUtils.applyFontToTextView(mActivity, notificationTitle, getString(R.string.app_font_bold));
            }

            TextView notificationText = (TextView) convertView.findViewById(R.id.notification_item_text);
            notificationText.setText(notificationMessage.getMessageText());

            TextView notificationDate = (TextView) convertView.findViewById(R.id.notification_item_date);
            notificationDate.setText(notificationMessage.getDate());

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every position holds a NotificationMessage, so the check passes and a filled row is
            // returned.
            View view = null;
            if (isNotification(position)) {
                NotificationMessage notification = mNotifications.get(position);
                view = getNotificationView(notification, convertView, parent);
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            if (isNotification(position)) {
                return 0;
            } else {
                Log.e(TAG, "Unidentified item type");
            }
            return -1;
        }

        private boolean isNotification(int position) {
            return mNotifications.get(position) instanceof NotificationMessage;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
