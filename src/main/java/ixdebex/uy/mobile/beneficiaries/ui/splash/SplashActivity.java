/*
 * Shows the splash layout for two seconds, then opens the login screen when no session is stored,
 * or the main screen otherwise. A message id read from the launching intent in onCreate is
 * captured by the delayed task and handed to the main screen only when a session exists. Clearing
 * the handler in onDestroy stops a destroyed splash from opening a screen.
 */
package ixdebex.uy.mobile.beneficiaries.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ixdebex.uy.mobile.beneficiaries.R;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.ui.login.LoginActivity;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends AppCompatActivity {
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private static final String TAG = "SplashActivity";
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Final so the Runnable can capture it; each branch below assigns it exactly once, and 0
        // means no message.
        final int finalMessageId;

        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            Log.i(TAG, "Intent has extras");
            for (String key : getIntent().getExtras().keySet()) {
                Log.d(TAG, "Key: " + key + " Value: " + getIntent().getExtras().getString(key));
            }

            if (extras.containsKey("version") && extras.getString("version").equals("1")
                    && extras.containsKey("idBandejaMensaje")) {
                // A value such as "42" gives 42; a non-integer string makes parseInt throw
                // NumberFormatException here in onCreate.
                finalMessageId = Integer.parseInt(extras.getString("idBandejaMensaje"));

            } else {
                finalMessageId = 0;
            }

        } else {
            finalMessageId = 0;
        }
        // Runs on the UI thread's looper after SPLASH_DISPLAY_LENGTH, 2000 ms, unless the splash
        // is destroyed first (Back, or a rotation that makes a new splash).
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent it;

                it = new Intent(SplashActivity.this, MainActivity.class);

                // Counted only when the timer fires, so a splash closed within the two seconds
                // adds no open.
                SessionHelper.increaseAppOpenedCount(SplashActivity.this);

                if (!SessionHelper.hasSession(SplashActivity.this)) {
                    Log.i(TAG, "Does not have session");
                    it = new Intent(SplashActivity.this, LoginActivity.class);
                } else {
                    Log.i(TAG, "Has session");
                    // An id of 0 or below, including the default, adds no extra.
                    if (finalMessageId > 0) {
                        Log.i(TAG, "Put extra to main activity: Notification id=" + finalMessageId);
                        it.putExtra("NOTIFICATION_ID_EXTRA", finalMessageId);
                    }
                }

                startActivity(it);
                // Finishing removes the splash, so Back from the next screen does not return here.
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);

    }
    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, here the
        // routing task.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
