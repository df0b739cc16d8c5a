package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import ixdebex.uy.mobile.beneficiaries.ui.login.LoginActivity;
import ixdebex.uy.mobile.beneficiaries.ui.splash.SplashActivity;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and the session jobs around it. */
public class StartAndSessionTest extends AppTestCase {

    @Test
    public void startWithoutSessionOpensLoginAfterTheDelay() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advance(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        advance(1000);
        follow(splash, LoginActivity.class);
    }
}
