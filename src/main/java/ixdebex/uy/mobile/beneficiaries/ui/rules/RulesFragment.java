/*
 * Shows a screen where the user reviews and edits amount rules grouped by client, then saves them
 * to the server. onCreateView builds the view and starts GetRulesTask, whose result fills the
 * instructions text and a CustomExpandableListAdapter over mClientRules. Editing an amount writes
 * it straight into the matching Rule object and enables the save button. Saving sends that same
 * mClientRules list through UpdateRulesTask and rebuilds the list from the server's reply. Each
 * task field doubles as an in-flight flag, and an expired token triggers a token refresh followed
 * by a retry of the same request.
 */
package ixdebex.uy.mobile.beneficiaries.ui.rules;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.model.ClientRules;
import ixdebex.uy.mobile.beneficiaries.model.Rule;
import ixdebex.uy.mobile.beneficiaries.model.server_response.GetRulesResponse;
import ixdebex.uy.mobile.beneficiaries.ui.generic.CustomMenuButton;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import java.util.List;

public class RulesFragment extends Fragment {
    public static final String EXTRA_SCREEN_TITLE = "EXTRA_SCREEN_TITLE";

    private static final String TAG = "RulesFragment";

    /**
     * Host activity captured in onAttach. It is used as the Context for server calls, the HUD and
     * the token manager, and is checked for null before any request starts.
     */
    private Activity mActivity;

    /**
     * Each task field is non-null only while its request runs; loadRules and updateRules return
     * early while it is set, so at most one fetch and one save run at a time.
     */
    private GetRulesTask mGetRulesTask;
    private UpdateRulesTask mUpdateRulesTask;

    private CustomMenuButton mCustomMenuButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button mSaveButton;
    private CustomExpandableListAdapter mRulesAdapter;

    private View mProgressView, mContainerView;
    private TextView mNoRulesText, mInstructionsText;

    private ExpandableListView mExpandableListView;

    /**
     * The same list the adapter binds. Amount edits change its Rule objects in place, and the save
     * button sends this list as it stands.
     */
    private List<ClientRules> mClientRules;

    /**
     * The title is stored under EXTRA_SCREEN_TITLE and applied in setupView; a null or empty title
     * keeps whatever text the layout defines.
     */
    public static RulesFragment newInstance(String screenTitle) {
        RulesFragment fragment = new RulesFragment();
        Bundle args = new Bundle();
        args.putCharSequence(EXTRA_SCREEN_TITLE, screenTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach runs before onCreateView in the fragment lifecycle, so mActivity is already set
        // when loadRules starts the fetch here.
        View view = inflater.inflate(R.layout.fragment_rules, container, false);
        setupView(view);
        loadRules();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity != null) {
            // Rechecked on every resume, so the badge reflects the current unread count each time
            // the screen returns.
            mCustomMenuButton.setBadgeVisibility(SessionHelper.getNotificationMessagesUnreadCount(mActivity) != 0);
        }
    }

    // UI Setup

    private void setupView(View view) {
        mProgressView = view.findViewById(R.id.progress);
        mContainerView = view.findViewById(R.id.rules_container);
        mNoRulesText = (TextView) view.findViewById(R.id.no_rules_msg);
        mInstructionsText = (TextView) view.findViewById(R.id.rules_instructions);
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.rules_expandable_listview);

        mCustomMenuButton = (CustomMenuButton) view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity)mActivity).openSlidingMenu();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                // The built-in swipe spinner is stopped at once; loadRules shows the fragment's
                // own progress view instead.
                mSwipeRefreshLayout.setRefreshing(false);
                loadRules();
            }
        });

        mSaveButton = (Button)view.findViewById(R.id.rules_save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends mClientRules, which the amount watchers have already updated with the
                // user's edits.
                updateRules(mClientRules);
            }
        });
        // Starts disabled; only an amount edit enables it, and a successful save disables it
        // again.
        setSaveButtonState(false);

        TextView navBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        String title = getArguments().getString(EXTRA_SCREEN_TITLE);
        if (title != null && !title.equals("")) {
            navBarTitle.setText(title);
        }
    }

    /**
     * The background color follows the enabled state: Gray3 when enabled, Gray1 when disabled.
     */
    private void setSaveButtonState(boolean enabled) {
        mSaveButton.setEnabled(enabled);
        if (enabled) {
            mSaveButton.setBackgroundColor(getResources().getColor(R.color.colorIxdebexGray3));
        } else {
            mSaveButton.setBackgroundColor(getResources().getColor(R.color.colorIxdebexGray1));
        }
    }

    // Show generic error message and progress

    private void showError(String errorMessage) {
        // Progress is hidden before the error is reported, so each error path ends with the
        // progress view dismissed.
        showProgress(false);
        HudUtils.showError(mActivity, errorMessage);
    }

    private void showProgress(boolean show) {
        HudUtils.showProgress(show, mActivity, mContainerView, mProgressView);
    }

    // Load and update rules

    private void loadRules() {
        // Without an attached activity there is no Context for the server call, so nothing starts.
        if (mActivity == null) {
            return;
        }
        mNoRulesText.setVisibility(View.GONE);
        // A fetch already in flight means this call is dropped, not queued; a swipe during loading
        // only hides the no-rules text.
        if (mGetRulesTask != null) {
            return;
        }
        showProgress(true);
        mGetRulesTask = new GetRulesTask();
        mGetRulesTask.execute((Void) null);
    }

    private void updateRules(List<ClientRules> clientRules) {
        if (mActivity == null) {
            return;
        }
        // A second save tap while a save is running is ignored.
        if (mUpdateRulesTask != null) {
            return;
        }
        showProgress(true);
        // The task keeps the list so that a retry after a token refresh resends the same data.
        mUpdateRulesTask = new UpdateRulesTask(clientRules);
        mUpdateRulesTask.execute((Void) null);
    }

    private void setupListView(List<ClientRules> clientRules) {
        // A null list leaves the current adapter and rows untouched. Otherwise a fresh adapter
        // over the new list replaces the old one, and edits held only in the previous list's
        // objects no longer appear.
        if (clientRules != null) {
            mClientRules = clientRules;
            mRulesAdapter = new CustomExpandableListAdapter(mActivity, mClientRules);
            mExpandableListView.setAdapter(mRulesAdapter);
        }
    }

    private class GetRulesTask extends AsyncTask<Void, Void, GetRulesResponse> {
        /**
         * Built when the task is constructed on the main thread, after loadRules has checked
         * mActivity.
         */
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected GetRulesResponse doInBackground(Void... params) {
            try {
                return serverUtils.getRules();
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(GetRulesResponse getRulesResponse) {
            // Cleared first so that the retry after a token refresh is not blocked by the
            // in-flight check in loadRules.
            mGetRulesTask = null;
            if (exception == null) {
                showProgress(false);
                if (getRulesResponse != null) {
                    mInstructionsText.setText(getRulesResponse.getInstructions());
                    setupListView(getRulesResponse.getClientRules());
                } else {
                    Log.e(TAG, "Error getting rules");
                }
            } else {
                // On an expired token the progress stays visible while the token is refreshed,
                // then loadRules starts a new fetch; if the refresh fails, its error is shown.
                if (exception instanceof ServerUtils.TokenExpiredException) {

                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            loadRules();
                        }

                        @Override
                        public void tokenUpdateFailed(String error) {
                            showProgress(false);
                            showError(error);
                        }
                    });

                } else {
                    showProgress(false);
                    showError(exceptionMessage);
                    Log.e(TAG, "GetRules Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the in-flight flag and reports the generic get_rules_error
            // message.
            showProgress(false);
            mGetRulesTask = null;
            showError(getResources().getString(R.string.get_rules_error));
        }
    }

    private class UpdateRulesTask extends AsyncTask<Void, Void, GetRulesResponse> {
        private final ServerUtils serverUtils = new ServerUtils(mActivity);
        private Exception exception;
        private String exceptionMessage;
        private List<ClientRules> clientRules;

        UpdateRulesTask(List<ClientRules> clientRules) {
            this.clientRules = clientRules;
        }

        @Override
        protected GetRulesResponse doInBackground(Void... params) {
            try {
                return serverUtils.updateRules(clientRules);
            } catch (Exception e) {
                this.exception = e;
                this.exceptionMessage = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(GetRulesResponse getRulesResponse) {
            // Cleared first for the same reason as in GetRulesTask: the retry through updateRules
            // must pass its in-flight check.
            mUpdateRulesTask = null;
            if (exception == null) {
                showProgress(false);
                if (getRulesResponse != null) {
                    // The list is rebuilt from the server's reply, so the rows show the stored
                    // values rather than the edited objects.
                    setupListView(getRulesResponse.getClientRules());
                    // The edits are now saved, so saving stays disabled until the next amount
                    // change.
                    setSaveButtonState(false);
                    HudUtils.showMessage(mActivity, "Guardado con éxito. El monto definido se verá reflejado con tu próximo pedido de acreditación.");
                } else {
                    Log.e(TAG, "Error updating rules");
                }
            } else {
                if (exception instanceof ServerUtils.TokenExpiredException) {

                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            // Retries with the list captured when this task was built.
                            updateRules(clientRules);
                        }
                        @Override
                        public void tokenUpdateFailed(String error) {
                            showProgress(false);
                            showError(error);
                        }
                    });

                } else {
                    showProgress(false);
                    showError(exceptionMessage);
                    Log.e(TAG, "UpdateRules Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            mUpdateRulesTask = null;
            // Uses the same get_rules_error string as the fetch task.
            showError(getResources().getString(R.string.get_rules_error));
        }
    }

    /**
     * Groups are the ClientRules entries and children are their Rule objects. The adapter holds
     * the fragment's list itself, so amount edits made here are what the save button sends.
     */
    public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<ClientRules> clientRules;

        public CustomExpandableListAdapter(Context context, List<ClientRules> clientRules) {
            this.context = context;
            this.clientRules = clientRules;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.clientRules.get(groupPosition).getRules().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child IDs come from the rule's uid. Because hasStableIds returns false, the list
            // does not rely on them across data changes.
            Rule rule = this.clientRules.get(groupPosition).getRules().get(childPosition);
            return rule.getUid();
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Only a brand-new row is inflated. A recycled row arrives with the previous rule's
            // watcher in its EditText tag, which is handled below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_rule, null);
            }

            final Rule rule = (Rule) getChild(groupPosition, childPosition);

            TextView ruleName = (TextView) convertView.findViewById(R.id.rule_item_name);
            ruleName.setText(rule.getName());

            ImageView ruleImage = (ImageView) convertView.findViewById(R.id.rule_item_product_image);
            Picasso.with(mActivity).load(rule.getProductImageURL()).into(ruleImage);

            EditText ruleAmount = (EditText) convertView.findViewById(R.id.rule_item_amount_input);

            // A recycled view still carries the watcher bound to its previous rule
            TextWatcher previousWatcher = (TextWatcher) ruleAmount.getTag();
            if (previousWatcher != null) {
                ruleAmount.removeTextChangedListener(previousWatcher);
            }

            // Set while no watcher is attached, so showing the stored amount neither writes to the
            // rule nor enables saving. For example, when a row is recycled from rule A to rule B,
            // A's watcher is removed, B's amount is shown, and then B's watcher is attached.
            ruleAmount.setText(rule.getAmount() + "");

            // The watcher captures this row's rule. Typing "150" sets that rule's amount to 150
            // and enables the save button.
            TextWatcher amountWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty field leaves the rule's last amount unchanged but still enables
                    // saving. The field takes at most 9 digits, so parseInt always reads it.
                    if (!editable.toString().equals("")) {
                        rule.setAmount(Integer.parseInt(editable.toString()));
                    }
                    setSaveButtonState(true);
                }
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            };
            ruleAmount.addTextChangedListener(amountWatcher);
            // Stored in the tag so that the next bind of this recycled view can detach it.
            ruleAmount.setTag(amountWatcher);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count is the size of the group's rule list; getChild and getChildId index
            // into that same list.
            return this.clientRules.get(groupPosition).getRules().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.clientRules.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.clientRules.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group IDs come from the client ID of each ClientRules entry.
            return this.clientRules.get(groupPosition).getClientId();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new header is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_rule_header, null);
            ClientRules clientRule = (ClientRules) getGroup(groupPosition);
            TextView headerTitleText = (TextView) convertView.findViewById(R.id.item_rule_header);
            headerTitleText.setText(clientRule.getClientName());
            ExpandableListView expandableListView = (ExpandableListView) parent;
            // Every header bind expands its group, so a collapsed group is reopened the next time
            // its header is drawn.
            expandableListView.expandGroup(groupPosition);

            // With a single client the header row and its title are hidden, so the rules appear as
            // a flat list. With two or more clients, each group shows its client name.
            if (this.clientRules.size() < 2) {
                convertView.setVisibility(View.GONE);
                headerTitleText.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows report themselves as not selectable.
            return false;
        }
    }
}
