/*
 * Shows the static help layout, and wraps the base context with Calligraphy so that inflated text
 * views get its custom fonts.
 */
package ixdebex.uy.mobile.beneficiaries.ui.help;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ixdebex.uy.mobile.beneficiaries.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    /**
     * The wrapping is done here because this method runs before onCreate inflates any views.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
