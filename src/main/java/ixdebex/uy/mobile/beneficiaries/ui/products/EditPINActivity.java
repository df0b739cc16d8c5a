/*
 * Lets a user change a product's PIN, proving identity with the current PIN or, after the forgot
 * button is pressed once, with the account password. The save button checks that the three fields
 * are filled and calls updatePIN, which runs at most one UpdatePINTask at a time. The task calls
 * ServerUtils.updateProductPIN in the background and handles the result on the main thread. On
 * success it shows a toast, logs a tracking event and finishes. An expired token triggers a token
 * refresh and then a new updatePIN with the same values; any other failure shows an error and logs
 * a failure event.
 */
package ixdebex.uy.mobile.beneficiaries.ui.products;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.TokenSessionManager;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.ui.login.RecoverPasswordActivity;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditPINActivity extends AppCompatActivity {

    private static final String TAG = "EditPINActivity";

    /**
     * Key of the int extra that holds the product id. onCreate reads it through getExtras(), so
     * the starting intent must carry extras; Bundle.getInt gives 0 when the key is absent.
     */
    public static final String PRODUCT_ID_EXTRA = "PRODUCT_ID_EXTRA";

    private View mProgressView;

    private ScrollView mScrollView;

    private EditText mPINTextField;
    private EditText mNewPINTextField;
    private EditText mNewPINConfirmTextField;
    private ImageView mPINIcon;

    /**
     * False until the forgot button is first pressed, then true for the rest of the activity. It
     * picks the mode sent to the server and the mode recorded by tracking, and it makes later
     * presses open password recovery.
     */
    private boolean userForgotPIN;

    /**
     * Non-null while a request runs. updatePIN ignores calls until onPostExecute or onCancelled
     * sets it back to null.
     */
    private UpdatePINTask mUpdatePINTask;

    private int mProductId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pin);

        mProductId = getIntent().getExtras().getInt(PRODUCT_ID_EXTRA);

        mProgressView = findViewById(R.id.progress);
        mScrollView = (ScrollView) findViewById(R.id.edit_pin_scrollview);
        mPINTextField = (EditText) findViewById(R.id.pin_textfield);
        mPINIcon = (ImageView) findViewById(R.id.edit_pin_icon);
        mNewPINTextField = (EditText) findViewById(R.id.new_pin_textfield);
        mNewPINConfirmTextField = (EditText) findViewById(R.id.new_pin_confirm_textfield);

        final Button forgotPasswordButton = (Button) findViewById(R.id.edit_pin_forgot);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first press only switches the field into password mode; every later press
                // opens password recovery.
                if (userForgotPIN) {
                    // El botón ahora solo recupera la password
                    Intent i = new Intent(EditPINActivity.this, RecoverPasswordActivity.class);
                    startActivity(i);
                } else {
                    userForgotPIN = true;
                    mPINTextField.setHint(getResources().getString(R.string.insert_password));
                    // A password can be longer than a PIN, so the field now takes any text of up
                    // to 50 characters, still hidden as it is typed.
                    mPINTextField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
                    mPINTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    forgotPasswordButton.setText(getString(R.string.forgot_password));
                    mPINIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_black_24dp));

                    // The app font is set again after the input type change, which can replace the
                    // field's typeface.
                    Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.app_font_regular));
                    mPINTextField.setTypeface(typeface);
                }
            }
        });

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any empty field is rejected here. Text is not trimmed, so whitespace counts as
                // input.
                if (mPINTextField.getText().toString().isEmpty() || mNewPINTextField.getText().toString().isEmpty() || mNewPINConfirmTextField.getText().toString().isEmpty()) {
                    Toast.makeText(EditPINActivity.this, getResources().getString(R.string.missing_fields), Toast.LENGTH_LONG).show();
                } else {
                    // The new PIN and its confirmation are not compared here; both are sent and
                    // the server's answer decides.
                    updatePIN(mProductId, userForgotPIN, mPINTextField.getText().toString(), mNewPINTextField.getText().toString(), mNewPINConfirmTextField.getText().toString());
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Starts the request unless one is already running. The arguments are copied into the task, so
     * a retry after a token refresh uses them and not whatever the fields hold by then.
     */
    private void updatePIN(int productId, boolean userForgotPIN, String pinOrPassword, String newPIN, String newPINConfirm) {
        if (mUpdatePINTask != null) {
            return;
        }

        showProgress(true);
        // The progress view stays up until onPostExecute or onCancelled hides it.
        mUpdatePINTask = new UpdatePINTask(productId, userForgotPIN, pinOrPassword, newPIN, newPINConfirm);
        mUpdatePINTask.execute((Void) null);
    }

    private class UpdatePINTask extends AsyncTask<Void, Void, Boolean> {

        private final ServerUtils serverUtils = new ServerUtils(EditPINActivity.this);
        private int productId;
        private boolean userForgotPIN;
        private String pinOrPassword;
        private String newPIN;
        private String newPINConfirm;
        private Exception exception;
        private String exceptionMessage;
        private String modeStr;

        UpdatePINTask (int productId, boolean userForgotPIN, String pinOrPassword, String newPIN, String newPINConfirm){
            this.productId = productId;
            this.userForgotPIN = userForgotPIN;
            this.pinOrPassword = pinOrPassword;
            this.newPIN = newPIN;
            this.newPINConfirm = newPINConfirm;
            // The mode label is resolved once, on the main thread, and both the success and the
            // failure tracking events reuse it.
            modeStr = getString(userForgotPIN ? R.string.use_tracjing_edit_pin_mode_password : R.string.use_tracjing_edit_pin_mode_pin);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception is stored and null is returned. onPostExecute tests the exception
                // before it reads the result.
                return serverUtils.updateProductPIN(productId, userForgotPIN, pinOrPassword, newPIN, newPINConfirm);
            } catch (Exception e) {
                exception = e;
                exceptionMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so the updatePIN call made after a token refresh is not blocked by
            // the guard.
            mUpdatePINTask = null;

            if (exception == null) {
                showProgress(false);
                // When the server returns false, the screen stays open with progress hidden. The
                // failure is only logged and reported as an unknown error event; the user gets no
                // message.
                if (success) {
                    Toast.makeText(EditPINActivity.this, "PIN actualizado", Toast.LENGTH_LONG).show();
                    Utils.logFabricCustomEvent(getString(R.string.use_tracking_edit_pin), new HashMap<String, String>() {{
                        put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_yes));
                        put(getString(R.string.use_tracjing_edit_pin_mode), modeStr);
                    }});
                    finish();
                } else {
                    Log.e(TAG, "Error updating PIN");
                    Utils.logFabricErrorEventUnknown(EditPINActivity.this, getString(R.string.use_tracking_edit_pin));
                }
            } else {
                // An expired token is refreshed and the same update is sent again. The progress
                // view stays visible while the token is refreshed.
                if (exception instanceof ServerUtils.TokenExpiredException) {
                    TokenSessionManager tokenManager = new TokenSessionManager(EditPINActivity.this);
                    tokenManager.updateToken(EditPINActivity.this, new TokenSessionManager.UpdateTokenCallback() {
                        @Override
                        public void tokenUpdated() {
                            updatePIN(productId, userForgotPIN, pinOrPassword, newPIN, newPINConfirm);
                        }

                        @Override
                        public void tokenUpdateFailed(String errorMessage) {
                            showProgress(false);
                            showError(exceptionMessage);
                            trackGenericError();
                        }
                    });
                } else {
                    showProgress(false);
                    showError(exceptionMessage);
                    Log.e(TAG, "UpdatePIN Error: " + exceptionMessage);
                    trackGenericError();
                }
            }
        }

        /**
         * Records the edit-PIN event with success set to the "no" value and the mode of this
         * attempt.
         */
        private void trackGenericError() {
            Utils.logFabricCustomEvent(getString(R.string.use_tracking_edit_pin), new HashMap<String, String>() {{
                put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_no));
                put(getString(R.string.use_tracjing_edit_pin_mode), modeStr);
            }});
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            mUpdatePINTask = null;
            showError(getResources().getString(R.string.update_pin_error));
            trackGenericError();
        }
    }

    /**
     * Hides progress before showing the error, so callers need not do it.
     */
    private void showError(final String errorMessage) {
        showProgress(false);
        HudUtils.showError(EditPINActivity.this, errorMessage);
    }

    private void showProgress(final boolean show) {
        // HudUtils switches between the form's scroll view and the progress view.
        HudUtils.showProgress(show, EditPINActivity.this, mScrollView, mProgressView);
    }

}
