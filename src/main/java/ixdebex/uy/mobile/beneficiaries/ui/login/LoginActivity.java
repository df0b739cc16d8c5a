/*
 * Signs a user in from a username and password form. The login button checks that both fields are
 * filled, login() confirms connectivity, and a LoginTask calls the server off the main thread.
 * When the task finishes, a returned session is saved and the welcome screen replaces this one.
 * Failures hide the progress view, show an error and send a tracking event. mLoginTask is shared
 * between the activity and the task and marks a request in flight, while separate buttons open
 * sign-up and password recovery.
 */
package ixdebex.uy.mobile.beneficiaries.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.HudUtils;
import ixdebex.uy.mobile.beneficiaries.helper.NetworkHelper;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.Session;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.helper.Utils;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

	private static final String TAG = "LoginActivity";

	/**
	 * Non-null while a login request runs. login() returns early when it is set, and the task
	 * clears it when it finishes or is cancelled, so only one request runs at a time.
	 */
	private LoginTask mLoginTask = null;

	private View mProgressView;
	private EditText mUsernameTextField;
	private EditText mPasswordTextField;
	private View mContainerView;

	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Logs the action and data URI of the launching intent, which carry values when the screen
		// is opened through a deep link.
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();
		Log.i(TAG, "Action from DeepLink: " + action);
		Log.i (TAG, "Data from DeepLink: " + data);
		setupUI();
	}

	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void setupUI () {

		mUsernameTextField = (EditText) findViewById(R.id.email_field);
		mPasswordTextField = (EditText) findViewById(R.id.password_field);
		mProgressView = findViewById(R.id.progress);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// SRC_IN with white tints the spinner's drawable while keeping its alpha.
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		mContainerView = findViewById(R.id.login_container);

		Button mLoginButton = (Button) findViewById(R.id.login_button);
		Button mSignupButton = (Button) findViewById(R.id.signup_button);
		Button mRecoverPasswordButton = (Button) findViewById(R.id.recover_password_button);

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty means zero characters, so input made only of whitespace passes and reaches
				// login().
				if (mUsernameTextField.getText().toString().isEmpty() || mPasswordTextField.getText().toString().isEmpty()) {
					Toast.makeText(LoginActivity.this, getString(R.string.login_missing_fields), Toast.LENGTH_LONG).show();
				} else
					login();
			}
		});

		mSignupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
				startActivity(intent);
			}
		});

		mRecoverPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, RecoverPasswordActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Runs serverUtils.login on a background thread and hands the result to onPostExecute on the
	 * main thread.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Session> {

		private String userId;
		private String password;
		private Exception exception;
		private String exceptionMessage;
		private final ServerUtils serverUtils = new ServerUtils(LoginActivity.this);

		LoginTask (final String username, final String password) {
			this.userId =  username;
			this.password = password;
		}

		@Override
		protected Session doInBackground(Void... params) {
			// Any exception is kept rather than thrown, so onPostExecute can tell a failure
			// (exception set) from a call that returned no session (null with no exception).
			try {
				return serverUtils.login(userId, password);
			} catch (Exception error) {
				exception = error;
				exceptionMessage = error.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute (final Session session) {
			mLoginTask = null;
			if (exception == null) {
				if(session != null) {
					// The anonymous HashMap subclass fills itself in its instance initializer,
					// giving a one-entry map that marks the login as successful.
					Utils.logFabricCustomEvent(getString(R.string.use_tracking_login), new HashMap<String, String>() {
						{
							put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_yes));
						}
					});
					// The session is stored before the welcome screen starts, and finish() then
					// removes the login screen from the back stack.
					SessionHelper.saveSession(LoginActivity.this, session);
					showProgress (false);
					Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
					startActivity(intent);
					finish();
				}
				else {
					showProgress (false);
					Log.e(TAG, "Error saving session");
					showError ("Error al iniciar sesión");
					Utils.logFabricErrorEventUnknown(LoginActivity.this, getString(R.string.use_tracking_login));
				}
			} else {
				showProgress(false);
				showError (exceptionMessage);
				Log.e(TAG, "Login Error: " + exceptionMessage);
				Utils.logFabricErrorEventUnknown(LoginActivity.this, getString(R.string.use_tracking_login));
			}
		}

		@Override
		protected void onCancelled() {
			showProgress (false);
			mLoginTask = null;
			showError (getResources().getString(R.string.login_error));
		}
	}

	private void login () {
		// The connectivity result arrives through a callback. Only when connected does it check
		// for a running task and start a new one with the current field contents.
		NetworkHelper.getInstance().checkInternetConnection(new NetworkHelper.NetworkHelperCallback() {
			@Override
			public void networkChecked(boolean connected) {
				if (connected) {
					if (mLoginTask != null)
						return;

					showProgress(true);
					mLoginTask = new LoginTask(mUsernameTextField.getText().toString(), mPasswordTextField.getText().toString());
					mLoginTask.execute((Void) null);
				}
				else {
					// When offline, records a failed login with the offline reason and shows the
					// offline message without starting a request.
					Utils.logFabricCustomEvent(getString(R.string.use_tracking_login), new HashMap<String, String>() {
						{
							put(getString(R.string.use_tracking_success), getString(R.string.use_tracking_success_no));
							put(getString(R.string.use_tracking_error_reason), getString(R.string.offline));
						}
					});
					HudUtils.showOfflineError(LoginActivity.this);
				}
			}
		});
	}

	/**
	 * Hides the progress view first, so the error is not shown over the spinner.
	 */
	private void showError (String errorMessage) {
		showProgress(false);
		HudUtils.showError(this, errorMessage);
	}

	private void showProgress (boolean showProgress) {
		HudUtils.showProgress(showProgress, this, mContainerView, mProgressView);
	}
}
