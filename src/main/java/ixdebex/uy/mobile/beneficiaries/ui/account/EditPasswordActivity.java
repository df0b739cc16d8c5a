/*
 * Lets the user change their password by entering the current one and the new one twice. Save
 * starts an UpdatePasswordTask only when all three fields are non-empty and no task is pending,
 * and the three values go to the server as entered. On success a toast is shown and the activity
 * finishes; on an expired token TokenSessionManager refreshes it and the same three values are
 * submitted again; other failures are shown through HudUtils. A separate button opens
 * RecoverPasswordActivity instead.
 */
package ixdebex.uy.mobile.beneficiaries.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.ui.login.RecoverPasswordActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditPasswordActivity extends AppCompatActivity {

    private static final String TAG = "EditPasswordActivity";

    /**
     * Non-null while a password update is in flight; updatePassword refuses to start another until
     * onPostExecute or onCancelled clears it.
     */
    private UpdatePasswordTask mUpdatePasswordTask;

    private View mProgressView;
    private ScrollView mScrollView;

    private EditText mPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mNewPasswordConfirmEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);

        mProgressView = findViewById(R.id.progress);
        mScrollView = (ScrollView)findViewById(R.id.edit_password_scrollview);

        mPasswordEditText = (EditText)findViewById(R.id.password_textfield);
        mNewPasswordEditText = (EditText)findViewById(R.id.new_password_textfield);
        mNewPasswordConfirmEditText = (EditText)findViewById(R.id.new_password_confirm_textfield);

        // Forgot password
        Button mForgotPasswordButton = (Button) findViewById(R.id.edit_password_forgot);
        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditPasswordActivity.this, RecoverPasswordActivity.class);
                startActivity(intent);
            }
        });

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = mPasswordEditText.getText().toString();
                String newPassword = mNewPasswordEditText.getText().toString();
                String newPasswordConfirm = mNewPasswordConfirmEditText.getText().toString();

                // Any empty field makes the tap do nothing, with no message; whether the new
                // password and its confirmation match is not checked here, and the server receives
                // both.
                if (!password.equals("") && !newPassword.equals("") && !newPasswordConfirm.equals("")) {
                    updatePassword(password, newPassword, newPasswordConfirm);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this activity's
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void updatePassword(String password, String newPassword, String newPasswordConfirm) {
        if (mUpdatePasswordTask != null) {
            return;
        }

        showProgress(true);

        mUpdatePasswordTask = new UpdatePasswordTask(password, newPassword, newPasswordConfirm);
        mUpdatePasswordTask.execute((Void) null);
    }

    /**
     * Runs the change off the main thread, storing any exception with its message; a null result
     * then only signals that a failure was recorded.
     */
    private class UpdatePasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final ServerUtils serverUtils = new ServerUtils(EditPasswordActivity.this);

        private String oldPassword;
        private String newPassword;
        private String newPasswordConfirm;
        private Exception exception;
        private String exceptionMessage;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return serverUtils.updateUserPassword(this.oldPassword, this.newPassword, this.newPasswordConfirm);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
                return null;
            }
        }

        UpdatePasswordTask(String oldPassword, String newPassword, String newPasswordConfirm) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.newPasswordConfirm = newPasswordConfirm;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before branching so that the retry after token refresh passes the guard in
            // updatePassword.
            mUpdatePasswordTask = null;
            if (exception == null) {
                showProgress(false);
                if (success) {
                    Toast.makeText(EditPasswordActivity.this, getString(R.string.password_updated), Toast.LENGTH_LONG).show();
                    // The screen closes only after a confirmed update; a false result leaves it
                    // open with progress hidden and only a log entry.
                    finish();
                } else {
                    Log.e(TAG, "Error updating password");
                }
            } else {
                if (exception instanceof  ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenSessionManager = new TokenSessionManager(EditPasswordActivity.this);
                    // Progress stays visible during the refresh; the captured old, new and
                    // confirmation values are resent on success.
                    tokenSessionManager.updateToken(EditPasswordActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            updatePassword(oldPassword, newPassword, newPasswordConfirm);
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
                    Log.e(TAG, "UpdatePassword Error: " + exceptionMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Reached only on cancellation; it clears the reference and shows the update-password
            // error text.
            showProgress(false);
            mUpdatePasswordTask = null;
            showError(getResources().getString(R.string.update_password_error));
        }
    }

    // Errors ----------------------------------

    private void showError(String errorText) {
        // Hides progress first, so callers need not hide it themselves.
        showProgress(false);
        HudUtils.showError(this, errorText);
    }

    // Progress --------------------------------

    private void showProgress(final boolean show) {
        HudUtils.showProgress(show, this, mScrollView, mProgressView);
    }
}
