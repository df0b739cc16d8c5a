/*
 * Collects the signup form, sends it to the server on a background task and, when a session comes
 * back, stores it and opens WelcomeActivity. onCreate binds the views and can prefill and lock the
 * document number and the foreign checkbox from intent extras. Tapping the birthdate opens a date
 * picker fragment that writes the chosen date back into the activity's birthdate view. signup()
 * copies the field texts into a SignupTask, and mSignupTask blocks a second request until
 * onPostExecute or onCancelled clears it on the main thread.
 */
package ixdebex.uy.mobile.beneficiaries.ui.login;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.Session;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.User;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignupActivity extends AppCompatActivity {
    private static final String TAG = "SignupActivity";

    // UI references.
    private EditText mDocumentNumberField;
    private CheckBox mForeignCheckBox;
    private EditText mCardNumberField;
    private EditText mEmailField;
    private EditText mConfirmEmailField;
    private EditText mPasswordField;
    private EditText mConfirmPasswordField;
    private EditText mAddressField;
    private EditText mPhoneNumberField;
    private TextView mBirthdateField;

    private ScrollView mScrollView;
    private View mProgressView;

    /**
     * Read in onCreate; the document type extra is cast straight to User.DocumentType, so a caller
     * must put that enum value under this key.
     */
    public final static String DOCUMENT_NUMBER_EXTRA = "DOCUMENT_NUMBER_EXTRA";
    public final static String DOCUMENT_TYPE_EXTRA = "DOCUMENT_TYPE_EXTRA";

    /**
     * Non-null while a signup request is in flight; signup() returns early in that case, and only
     * the task's onPostExecute or onCancelled sets it back to null.
     */
    private SignupTask mSignupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        mProgressView = findViewById(R.id.progress);
        mScrollView = findViewById(R.id.signup_scrollview);

        mDocumentNumberField = findViewById(R.id.signup_document_number);
        mForeignCheckBox = findViewById(R.id.signup_foreign_checkbox);
        mCardNumberField = findViewById(R.id.signup_card_number);
        mEmailField = findViewById(R.id.signup_email);
        mConfirmEmailField = findViewById(R.id.signup_confirm_email);
        mPasswordField = findViewById(R.id.signup_password);
        mConfirmPasswordField = findViewById(R.id.signup_confirm_password);
        mAddressField = findViewById(R.id.signup_address);
        mPhoneNumberField = findViewById(R.id.signup_phone_number);

        mBirthdateField = findViewById(R.id.signup_birthdate);
        // The birthdate view is filled only by the date picker, and its text is sent to the server
        // exactly as shown.
        mBirthdateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment datePicker = new SignupBirthDatePickerFragment();
                datePicker.show(getSupportFragmentManager(), "kSignupBirthDatePicker");
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey(DOCUMENT_NUMBER_EXTRA)){
                mDocumentNumberField.setText(extras.getString(DOCUMENT_NUMBER_EXTRA));
                // Disabled so the user cannot change a document number the caller already
                // supplied.
                mDocumentNumberField.setEnabled(false);
            }

            if (extras.containsKey(DOCUMENT_TYPE_EXTRA)){
                User.DocumentType documentType = (User.DocumentType)extras.get(DOCUMENT_TYPE_EXTRA);
                // Only FOREIGN checks and locks the box; NATIONAL or a missing extra leaves it
                // editable.
                if (documentType == User.DocumentType.FOREIGN){
                    mForeignCheckBox.setChecked(true);
                    mForeignCheckBox.setEnabled(false);
                }
            }
        }

        Button mConfirmButton = findViewById(R.id.signup_confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signup();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the font settings in the layouts are applied
        // to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void signup() {
        // Ignores repeated taps on confirm while a request is running.
        if (mSignupTask != null) {
            return;
        }

        // Progress is shown before the task starts and hidden again in onPostExecute or
        // onCancelled.
        showProgress(true);

        User.DocumentType documentType = mForeignCheckBox.isChecked() ? User.DocumentType.FOREIGN : User.DocumentType.NATIONAL;
        // Arguments follow the constructor's order, so the card number field becomes the task's
        // productNumber; the confirmation values are passed along with the originals rather than
        // compared here.
        mSignupTask = new SignupTask(
                documentType,
                mDocumentNumberField.getText().toString(),
                mBirthdateField.getText().toString(),
                mCardNumberField.getText().toString(),
                mEmailField.getText().toString(),
                mConfirmEmailField.getText().toString(),
                mPasswordField.getText().toString(),
                mConfirmPasswordField.getText().toString(),
                mPhoneNumberField.getText().toString(),
                mAddressField.getText().toString());
        // The single null parameter is ignored; doInBackground works only from the values captured
        // in the constructor.
        mSignupTask.execute((Void) null);
    }

    private void showError(String error){
        // Hides the progress view before showing the message so the form is usable again.
        showProgress(false);
        HudUtils.showError(this, error);
    }

    private void showProgress(boolean show){
        HudUtils.showProgress(show, this, mScrollView, mProgressView);
    }

    /**
     * Static nested fragment, so the framework can recreate it without a reference to the
     * activity; it reaches the form through getActivity() instead.
     */
    public static class SignupBirthDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, matching what DatePickerDialog expects, so no
            // adjustment is needed here.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero-based, so it is shifted by one: picking 5 March 1990
            // gives month 2, stored as 3, and each of day and month goes through
            // Utils.formattedDayOrMonth before being joined with slashes as day/month/year.
            String selectedDate = Utils.formattedDayOrMonth(day) + "/" + Utils.formattedDayOrMonth((month+1)) + "/" + year;

            // Looks up the birthdate view by id in the host activity, so this fragment only works
            // when shown from a layout containing signup_birthdate.
            TextView birthdayTextView = (TextView) getActivity().findViewById(R.id.signup_birthdate);
            birthdayTextView.setText(selectedDate);
        }
    }

    /***
     * Async task
     */
    private class SignupTask extends AsyncTask<Void, Void, Session> {
        private final ServerUtils serverUtils = new ServerUtils(SignupActivity.this);
        /**
         * Set only when the server call throws; onPostExecute treats a null exception as a normal
         * return.
         */
        private Exception exception;
        private String exceptionMessage;

        private User.DocumentType documentType;
        private String document;
        private String productNumber;
        private String birthdate;
        private String email;
        private String emailConfirm;
        private String password;
        private String passwordConfirm;
        private String phoneNumber;
        private String address;

        @Override
        protected Session doInBackground(Void... params) {
            try {
                return serverUtils.signup(documentType, document, birthdate, productNumber, email, emailConfirm, password, passwordConfirm, phoneNumber, address);
            } catch (ServerUtils.InternalException | ServerUtils.ServerConnectionException | ServerUtils.ServerException | JSONException e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }

            return null;
        }

        SignupTask(User.DocumentType documentType, String document, String birthdate, String productNumber, String email, String emailConfirm, String password, String passwordConfirm, String phoneNumber, String address) {
            this.documentType = documentType;
            this.document = document;
            this.birthdate = birthdate;
            this.productNumber = productNumber;
            this.email = email;
            this.emailConfirm = emailConfirm;
            this.password = password;
            this.passwordConfirm = passwordConfirm;
            this.phoneNumber = phoneNumber;
            this.address = address;
        }

        @Override
        protected void onPostExecute(final Session session) {
            // Clearing the task lets the user submit again after any outcome.
            showProgress(false);
            mSignupTask = null;

            final String useMetricsEventName = getString(R.string.use_tracking_signup);
            final String useMetricsEventSuccess = getString(R.string.use_tracking_success);


            // Three outcomes: an exception shows its message; a null session without an exception
            // is only logged and tracked, with no message to the user; a session means success.
            if (exception == null){
                if (session != null) {
                    // Saved before leaving so the session outlives this activity.
                    SessionHelper.saveSession(SignupActivity.this, session);

                    // The anonymous HashMap holds the single success entry sent with the signup
                    // event.
                    Utils.logFabricCustomEvent(useMetricsEventName, new HashMap<String, String>() {{
                        put(useMetricsEventSuccess, getString(R.string.use_tracking_success_yes));
                    }});

                    // finish() before startActivity removes signup from the back stack, so
                    // pressing back on the welcome screen does not return to the form.
                    SignupActivity.this.finish();

                    Intent intent = new Intent(SignupActivity.this, WelcomeActivity.class);
                    SignupActivity.this.startActivity(intent);
                }
                else{
                    Log.e(TAG, "Error on signup");
                    Utils.logFabricErrorEventUnknown(SignupActivity.this, useMetricsEventName);
                }
            }
            else{
                showError(exceptionMessage);

                Log.e(TAG, "Signup Error: " +exceptionMessage);

                Utils.logFabricErrorEventUnknown(SignupActivity.this, useMetricsEventName);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled, so it does the same reset
            // and shows the generic login error.
            showProgress(false);
            mSignupTask = null;
            showError(getResources().getString(R.string.login_error));

            Utils.logFabricErrorEventUnknown(SignupActivity.this, getString(R.string.use_tracking_signup));
        }
    }
}
