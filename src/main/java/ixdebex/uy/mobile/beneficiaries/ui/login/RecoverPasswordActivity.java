/*
 * Starts password recovery from a document number and a foreign-document checkbox. The send button
 * calls recoverPassword(), which starts a RecoverPasswordTask unless one is already running. The
 * task asks the server off the main thread and then branches on the outcome on the main thread. A
 * response leads to a yes/no dialog about access to the returned email, and an unregistered user
 * is sent to sign-up with the document prefilled. The dialog confirmations and the sign-up
 * redirect finish this activity, while the error paths leave it open for another try.
 */
package ixdebex.uy.mobile.beneficiaries.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;
import ixdebex.uy.mobile.beneficiaries.model.User;
import ixdebex.uy.mobile.beneficiaries.model.server_response.RecoverPasswordResponse;
import ixdebex.uy.mobile.beneficiaries.ui.generic.WarningAlert;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RecoverPasswordActivity extends AppCompatActivity {

	private static final String TAG = "RecoverPasswordStep1";

	private ScrollView mScrollView;
	private View mProgressView;
	private EditText mDocumentNumberField;
	private CheckBox mIsForeignDocCheck;
	/**
	 * Non-null while a request runs. recoverPassword() refuses to start another, and the task
	 * resets it on completion or cancellation.
	 */
	private RecoverPasswordTask mRecoverPasswordTask;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_password);

		mDocumentNumberField = (EditText) findViewById(R.id.doc_textfield);
		mIsForeignDocCheck = (CheckBox) findViewById(R.id.foreign_checkbox);
		mProgressView = findViewById(R.id.progress);
		mScrollView = (ScrollView) findViewById(R.id.recover_password_scrollview);

		Button mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty field does nothing, and no message is shown.
				if (!mDocumentNumberField.getText().toString().equals(""))
					recoverPassword();
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void recoverPassword () {
		if (mRecoverPasswordTask != null)
			return;

		showProgress (true);
		// A checked box means a foreign document and an unchecked one a national document. The
		// same mapping is repeated when redirecting to sign-up.
		User.DocumentType docType = mIsForeignDocCheck.isChecked() ? User.DocumentType.FOREIGN : User.DocumentType.NATIONAL;
		mRecoverPasswordTask = new RecoverPasswordTask (docType, mDocumentNumberField.getText().toString());
		mRecoverPasswordTask.execute((Void) null);
	}

	//STEP 1 - USER REQUESTED PASSWORD RECOVERY
	private class RecoverPasswordTask extends AsyncTask<Void, Void, RecoverPasswordResponse> {

		private Exception exception;
		private String exceptionMessage;
		private final ServerUtils serverUtils = new ServerUtils(RecoverPasswordActivity.this);
		private String docNumber;
		private User.DocumentType docType;

		RecoverPasswordTask (User.DocumentType docType, String docNumber) {
			this.docNumber = docNumber;
			this.docType = docType;
		}

		@Override
		protected RecoverPasswordResponse doInBackground(Void... params) {
			// Stores any thrown exception and returns null, so onPostExecute can tell typed
			// exceptions, a null response and success apart.
			try {
				return serverUtils.recoverPassword(docType, docNumber);
			} catch (Exception error) {
				exception = error;
				exceptionMessage = error.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute (final RecoverPasswordResponse res) {
			// Progress is hidden and the in-flight marker cleared before branching, so every
			// outcome leaves the form ready for another request.
			showProgress(false);
			mRecoverPasswordTask = null;

			if (exception == null) {
				if(res != null) {

					// The first dialog asks whether the user can reach the email from the
					// response. Either answer logs a tracking event, dismisses this dialog and
					// opens a second one whose OK button finishes the activity.
					final WarningAlert wa = new WarningAlert();
					wa.showDialog(RecoverPasswordActivity.this, true, getString(R.string.user_has_email_access)+
							" "+res.getEmail()+"?", getString(R.string.yes), getString(R.string.no),
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									wa.dismissDialog();
									Utils.logFabricCustomEvent(getString(R.string.recover_password), new HashMap<String, String>() {
										{
											put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_yes));
										}
									});
									final WarningAlert alert = new WarningAlert();
									// The second dialog text is the response message with the
									// email appended directly, with no separator.
									alert.showDialog(RecoverPasswordActivity.this, true, res.getMessage()+res.getEmail(), "", getString(R.string.ok),
											null,
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													alert.dismissDialog();
													finish();
												}
											});
								}
							},
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									wa.dismissDialog();
									Utils.logFabricCustomEvent(getString(R.string.recover_password), new HashMap<String, String>() {
										{
											put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_no));
											put(getString(R.string.use_tracking_error_reason), getString(R.string.use_tracking_error_email_not_accessible));
										}
									});
									final WarningAlert alert = new WarningAlert();
									// Falls back to the bundled contact text when the response
									// carries no contact info.
									alert.showDialog(RecoverPasswordActivity.this, true, res.getSACContactInfo() != null ?
													res.getSACContactInfo() : getString(R.string.sac_contact_info), "", getString(R.string.ok), null,
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													alert.dismissDialog();
													finish();
												}
											});
								}
							});

				}
				else {
					Log.e(TAG, "Error recovering password");
					showError (getResources().getString(R.string.recover_password_error));
					Utils.logFabricErrorEventUnknown(RecoverPasswordActivity.this, getString(R.string.use_tracking_recover_password));
				}
			} else if (exception instanceof ServerUtils.UserNotRegisteredException) {
				Utils.logFabricCustomEvent(getString(R.string.use_tracking_recover_password), new HashMap<String, String>() {
					{
						put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_no));
						put(getString(R.string.use_tracking_error_reason), getString(R.string.use_tracking_error_user_not_registered));
					}
				});

				Intent intent = new Intent(RecoverPasswordActivity.this, SignupActivity.class);
				intent.putExtra("DOCUMENT_NUMBER_EXTRA", mDocumentNumberField.getText().toString());
				intent.putExtra("DOCUMENT_TYPE_EXTRA", mIsForeignDocCheck.isChecked() ? User.DocumentType.FOREIGN : User.DocumentType.NATIONAL);
				startActivity(intent);
				finish();
			} else if(exception instanceof ServerUtils.UserDoesNotExistException) {
				Utils.logFabricCustomEvent(getString(R.string.use_tracking_recover_password), new HashMap<String, String>() {
					{
						put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_no));
						put(getString(R.string.use_tracking_error_reason), getString(R.string.use_tracking_error_user_does_not_exist));
					}
				});

				showError (getResources().getString(R.string.recover_password_error));
				Log.e(TAG, "Error: " + exceptionMessage);
			} else {
				// Any other exception shows its own message text.
				showError (exceptionMessage);
				Log.e(TAG, "Error: " + exceptionMessage);
			}
		}

		@Override
		protected void onCancelled() {
			// Resets the marker and reports the generic recovery error along with an unknown-error
			// tracking event.
			showProgress (false);
			mRecoverPasswordTask = null;
			showError (getResources().getString(R.string.recover_password_error));
			Utils.logFabricErrorEventUnknown(RecoverPasswordActivity.this, getString(R.string.use_tracking_recover_password));
		}
	}

	private void showError (String errorMessage) {
		showProgress(false);
		HudUtils.showError(this, errorMessage);
	}

	private void showProgress (boolean showProgress) {
		// Passes the scroll view as the content to toggle against mProgressView.
		HudUtils.showProgress(showProgress, this, mScrollView, mProgressView);
	}
}
