/*
 * Shows the signed-in user's account data in editable fields and sends edits back to the server.
 * On view creation a GetUserTask fetches the user, keeps it in mUser and copies it into the
 * inputs; the save button builds a new User from mUser plus the edited fields and runs an
 * UpdateUserTask. Each task reference doubles as an in-flight flag: the start methods return early
 * while it is set, and the task clears it when it finishes. When either call fails with an expired
 * token, TokenSessionManager refreshes it and the same call is repeated; other failures are shown
 * through HudUtils. A nested dialog fragment picks the birth date and writes it into the birthdate
 * text, where save reads it back.
 */
package ixdebex.uy.mobile.beneficiaries.ui.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.DateHelper;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.User;
import ixdebex.uy.mobile.beneficiaries.ui.generic.CustomMenuButton;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

/**
 * Relies on onAttach running before onCreateView, since loading and both tasks use mActivity as
 * their context.
 */
public class AccountFragment extends Fragment {

    private static final String TAG = "AccountFragment";
    /**
     * Set in onAttach and used for server calls, toasts, error display and casts to MainActivity,
     * so the host must be a MainActivity.
     */
    private Activity mActivity;
    private ScrollView mScrollView;
    private View mProgressView;
    /**
     * Non-null while a save is running; updateUser uses it to refuse a second concurrent save.
     */
    private UpdateUserTask mUpdateUserTask;
    /**
     * Non-null while a fetch is running; loadUserFromServer returns early while it is set.
     */
    private GetUserTask mGetUserTask;
    private CustomMenuButton mCustomMenuButton;
    private EditText mNameField;
    private EditText mEmailField;
    private EditText mAddressField;
    private EditText mPhoneNumberField;
    private TextView mBirthdateField;
    private TextView mPasswordText;
    /**
     * Last user fetched from the server; stays null until GetUserTask succeeds, and save only logs
     * while it is null.
     */
    private User mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        setupView(view);
        // A fetch starts on each view creation; the guard in loadUserFromServer skips it if one is
        // still pending.
        loadUserFromServer();
        return view;
    }

    @Override
    public void onPause() {
        // Only the references are dropped; the tasks are not cancelled and still reach
        // onPostExecute, and a new load or save may start alongside them afterwards.
        if (mGetUserTask != null) {
            mGetUserTask = null;
        }

        if (mUpdateUserTask != null) {
            mUpdateUserTask = null;
        }

        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The badge shows whenever the unread notification count is non-zero, re-read on each
        // resume so it reflects changes made while paused.
        boolean notifButtonActive = (SessionHelper.getNotificationMessagesUnreadCount(getActivity()) != 0);
        mCustomMenuButton.setBadgeVisibility(notifButtonActive);
    }

    private void setupView(View view) {
        mScrollView = (ScrollView)view.findViewById(R.id.account_scrollView);
        mProgressView = view.findViewById(R.id.progress);

        // Set app version
        TextView appVersionText = (TextView) view.findViewById(R.id.account_version_number);
        appVersionText.setText("v2.3.65 (65)");

        // Hamburger menu
        mCustomMenuButton = (CustomMenuButton) view.findViewById(R.id.custom_menu_button);
        mCustomMenuButton.setListener(new CustomMenuButton.CustomMenuButtonListener() {
            @Override
            public void onButtonClick() {
                ((MainActivity)mActivity).openSlidingMenu();
            }
        });

        // Username
        mNameField = (EditText)view.findViewById(R.id.account_username);
        // The name is read-only here; save copies the full name from mUser, not from this field.
        mNameField.setEnabled(false);

        // Email
        mEmailField = (EditText)view.findViewById(R.id.account_email);

        // Password
        mPasswordText = (TextView)view.findViewById(R.id.account_password);
        // The password itself is not loaded; a fixed placeholder is shown, and both this text and
        // the edit button open EditPasswordActivity.
        mPasswordText.setText("--------");
        ImageButton mEditPasswordButton = (ImageButton) view.findViewById(R.id.account_edit_password);
        View.OnClickListener onEditPasswordClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, EditPasswordActivity.class);
                startActivity(intent);
            }
        };
        mEditPasswordButton.setOnClickListener(onEditPasswordClick);
        mPasswordText.setOnClickListener(onEditPasswordClick);

        // Address
        mAddressField = (EditText)view.findViewById(R.id.account_address);

        // Phone
        mPhoneNumberField = (EditText)view.findViewById(R.id.account_phone);

        // Birthdate
        mBirthdateField = (TextView)view.findViewById(R.id.account_birthdate);
        mBirthdateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialogFrag = new AccountBirthDatePickerFragment();
                // The dialog writes its choice straight into the birthdate text; the date only
                // reaches the server when save is pressed.
                dialogFrag.show(getFragmentManager(), "kAccountBirthDatePicker");
            }
        });

        // Save user info
        Button saveButton = (Button)view.findViewById(R.id.account_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(TAG, "Save user info");

                // Before the first successful fetch there is no id or document type to send, so
                // the tap is only logged.
                if (mUser != null) {

                    // The fresh User carries id, document type and full name over from the server
                    // copy and takes email, address and phone from the inputs.
                    User user = new User();
                    user.setUserId(mUser.getUserId());
                    user.setEmail(mEmailField.getText().toString());
                    user.setDocumentType(mUser.getDocumentType());
                    user.setFullName(mUser.getFullName());
                    user.setAddress(mAddressField.getText().toString());
                    user.setPhoneNumber(mPhoneNumberField.getText().toString());

                    // When DateHelper returns null for the birthdate text, the birth date is left
                    // unset on the request object.
                    Date birthdate = DateHelper.dateFromString(mBirthdateField.getText().toString());
                    if (birthdate != null) {
                        user.setBirthDate(birthdate);
                    }

                    updateUser(user);
                } else {
                    Log.e(TAG, "Could not update user.");
                }
            }
        });
    }

    private void loadUserInputsData() {
        // Called after a successful fetch; when the user has no birth date the birthdate text
        // keeps whatever it showed before.
        if (mUser != null) {
            // Username
            mNameField.setText(mUser.getFullName());

            // Email
            mEmailField.setText(mUser.getEmail());

            // Address
            mAddressField.setText(mUser.getAddress());

            // Phone
            mPhoneNumberField.setText(mUser.getPhoneNumber());

            // Birthdate
            if (mUser.getBirthDate() != null) {
                Log.i(TAG, "Birthdate set");
                String formattedDate = DateHelper.stringDate(mUser.getBirthDate());
                mBirthdateField.setText(formattedDate);
            }
        }
    }

    private void loadUserFromServer() {
        // Skips the fetch when the fragment is not attached or a fetch is already pending.
        if (mActivity != null) {
            if (mGetUserTask != null) {
                return;
            }

            showProgress(true);

            mGetUserTask = new GetUserTask();
            mGetUserTask.execute((Void) null);
        }
    }

    private void updateUser(User user) {
        // Same guard as loading: nothing happens if detached or a save is already running.
        if (mActivity != null) {
            if (mUpdateUserTask != null) {
                return;
            }

            showProgress(true);

            mUpdateUserTask = new UpdateUserTask(user);
            mUpdateUserTask.execute((Void) null);
        }
    }

    /**
     * Runs the save off the main thread; any exception is stored rather than thrown, and
     * onPostExecute picks between success, token refresh and error display from it.
     */
    private class UpdateUserTask extends AsyncTask<Void, Void, Boolean> {

        private final ServerUtils serverUtils = new ServerUtils(mActivity);

        private User user;
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return serverUtils.updateUser(user);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                // This null is only a marker; onPostExecute checks exception first and does not
                // read success in this case.
                return null;
            }
        }

        UpdateUserTask(User user) {
            this.user = user;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a retry after token refresh, or a later save, passes the guard
            // in updateUser.
            mUpdateUserTask = null;
            if (exception == null) {
                showProgress(false);
                if (success) {
                    // getString needs the fragment attached; if it was detached the toast is
                    // skipped, but the refresh flag is still set.
                    if (isAdded()) {
                        Toast.makeText(mActivity, getString(R.string.data_updated), Toast.LENGTH_LONG).show();
                    }

                    // The user info changed, so other screens need to refresh it
                    if (mActivity != null) {
                        ((MainActivity) mActivity).userInfoNeedsRefresh = true;
                    }
                } else {
                    // A false result hides progress and only logs, so the user sees no message.
                    Log.e(TAG, "Error updating user");
                }
            } else {
                if (exception instanceof  ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    // Progress stays visible while the token is refreshed; on success the same
                    // User is submitted again as a new task.
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            updateUser(user);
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
                    Log.e(TAG, "UpdateUser Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Reached only if the task is cancelled; it clears the reference and shows the update
            // error text.
            showProgress(false);
            mUpdateUserTask = null;
            showError(getResources().getString(R.string.update_user_error));
        }
    }

    /**
     * Fetches the current user off the main thread. Token expiry is kept in its own field so
     * onPostExecute can route it to a refresh; the four listed checked exceptions are stored with
     * their message, and every caught path returns null.
     */
    private class GetUserTask extends AsyncTask<Void, Void, User> {

        private final ServerUtils serverUtils = new ServerUtils(mActivity);

        private Context context;
        private Exception exception;
        private String exceptionMessage;
        private ServerUtils.TokenExpiredException tokenExpiredException;

        @Override
        protected User doInBackground(Void... voids) {
            try {
                return serverUtils.getUser();
            } catch (ServerUtils.TokenExpiredException tokenExpiredException) {
                this.tokenExpiredException = tokenExpiredException;
            } catch (ServerUtils.InternalException | ServerUtils.ServerConnectionException | ServerUtils.ServerException | JSONException e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            mGetUserTask = null;
            // A null user with no recorded exception hides progress and is only logged, leaving
            // the inputs empty.
            if (exception == null && tokenExpiredException == null) {
                showProgress(false);
                if (user != null) {
                    mUser = user;
                    loadUserInputsData();
                } else {
                    Log.e(TAG, "Error getting user");
                }
            } else {
                if (tokenExpiredException != null) {
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(mActivity);
                    tokenSessionManager.updateToken(mActivity, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            // Retries through loadUserFromServer, which passes its guard because
                            // mGetUserTask was cleared above.
                            loadUserFromServer();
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
                    Log.e(TAG, "GetUser Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            mGetUserTask = null;
            showError(getResources().getString(R.string.get_user_error));
        }
    }

    // DATE PICK -------------------------------

    public static class AccountBirthDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * The picker opens on today's date, not on the birthdate already shown.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Usar la fecha actual como predeterminada del date picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Calendar and DatePicker count months from 0, hence month+1: picking March gives month 2,
         * written as 3, in day/month/year order.
         */
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Show the chosen date as dd/mm/yyyy
            String formattedDate = Utils.formattedDayOrMonth(day) + "/" + Utils.formattedDayOrMonth(month+1) + "/" + year;

            Log.i(TAG, "BirthDate selected: " + formattedDate);
            // Looks the text up in the host activity rather than holding a reference, so it finds
            // the account field as long as that view is in the same activity.
            TextView userBirthDateText = (TextView) getActivity().findViewById(R.id.account_birthdate);
            userBirthDateText.setText(formattedDate);
        }
    }

    // Errors ----------------------------------

    private void showError(String errorText) {
        // Hides progress before showing the error, so callers need not do both.
        showProgress(false);
        HudUtils.showError(mActivity, errorText);
    }

    // Progress --------------------------------

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, mActivity, mScrollView, mProgressView);
    }
}
