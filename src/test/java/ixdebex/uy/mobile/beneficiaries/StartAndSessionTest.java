/*
 * Tests app start and session handling against the test backend. The start tests cover the splash
 * delay, leaving during that delay, and the open counter in the SessionHelper preferences. The
 * session tests cover entry from a push message, logout with push-token removal, access-token
 * refresh with retry, a refused refresh, and every drawer destination. Most tests begin from
 * startLoggedIn, and the steps that depend on the server use waitFor, because those answers come
 * from background work. The header and content helpers at the end read the drawer header and the
 * fragment currently in content_frame.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.ui.account.AccountFragment;
import ixdebex.uy.mobile.beneficiaries.ui.affiliates.AffiliatesFragment;
import ixdebex.uy.mobile.beneficiaries.ui.ewallets.EWalletsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.help.HelpActivity;
import ixdebex.uy.mobile.beneficiaries.ui.login.LoginActivity;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.notifications.NotificationDetailActivity;
import ixdebex.uy.mobile.beneficiaries.ui.notifications.NotificationsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.products.LockProductsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.products.ProductsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionsFragment;
import ixdebex.uy.mobile.beneficiaries.ui.rules.RulesFragment;
import ixdebex.uy.mobile.beneficiaries.ui.splash.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, push entry, logout, token refresh, drawer and help. */
public class StartAndSessionTest extends AppTestCase {

    /**
     * Seeded login used by most tests; this user has 13 unread messages and the Reglas menu item.
     */
    private static final String EMAIL = "maria.fernandez@correo.com.uy";


    @Test
    public void startWithoutSessionOpensLoginAfterTheDelay() {
        // Back during the delay: the app closes and opens nothing later.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // The user leaves one second into the two-second delay.
        advance(1000);
        left.pause().stop().destroy();
        advance(2000);
        // The destroyed splash starts nothing, even after the full delay has passed.
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        // A splash left during the delay is not counted as an opening.
        assertEquals(0, app.getSharedPreferences("SessionHelper.PREFS", Context.MODE_PRIVATE).getInt("SessionHelper.APP_OPENED_COUNT", 0));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advance(1000);
        // One second into the delay, nothing has started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        advance(1000);
        follow(splash, LoginActivity.class);
    }

    @Test
    public void startWithSessionOpensProductsAndCountsEachOpening() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        assertTrue(drawerMenu(main).findItem(R.id.drawer_products).isChecked());
        assertTrue(content(main) instanceof ProductsFragment);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advance(2000);
        follow(splash, MainActivity.class);
        // Two openings are expected after this second splash, so the start made by startLoggedIn
        // counts as the first.
        assertEquals(2, app.getSharedPreferences("SessionHelper.PREFS", Context.MODE_PRIVATE)
                .getInt("SessionHelper.APP_OPENED_COUNT", 0));
    }

    @Test
    public void pushEntryOpensTheMessageInNotifications() throws Exception {
        logIn(EMAIL, "Clave1234");
        // These extras mark the intent as a push entry for message 7.
        Intent push = new Intent(app, SplashActivity.class)
                .putExtra("version", "1").putExtra("idBandejaMensaje", "7");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        advance(2000);
        // Main is built from the intent the splash started, so it receives the push extras.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        assertTrue(content(main) instanceof NotificationsFragment);

        final NotificationDetailActivity detail = follow(main, NotificationDetailActivity.class);
        // The detail title loads in the background, so the test polls until message 7 shows.
        waitFor("message 7", () -> text(detail.getWindow().getDecorView(), R.id.notification_detail_title)
                .equals("Acreditación realizada (7)"));

        // Turned while the message shows: the inbox comes back once, and the message isn't opened again.
        controller.recreate();
        // Lets the recreated screen finish its loads before it is checked.
        finishBackgroundWork();
        assertTrue(content(controller.get()) instanceof NotificationsFragment);
        // A single back-stack entry shows that recreation restored the inbox instead of adding it
        // again.
        assertEquals(1, controller.get().getFragmentManager().getBackStackEntryCount());
        // The recreated screen does not open the message detail a second time.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void exitFromDrawerAsksThenRemovesPushTokenAndSession() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        // Waits for the token to be registered, so the later removal check cannot pass just
        // because it was never added.
        waitFor("push token registered after the cards", () -> !backend.pushTokens(EMAIL).isEmpty());

        navigate(main, R.id.drawer_exit);
        assertEquals(app.getString(R.string.logout_message), dialogText());
        // Cancelling closes the dialog and keeps both the session and the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(dialogShowing());
        assertTrue(SessionHelper.hasSession(app));
        assertNull(shadowOf(main).getNextStartedActivity());

        navigate(main, R.id.drawer_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Confirming removes the token on the server and clears the local session, both in the
        // background.
        waitFor("push token removed", () -> backend.pushTokens(EMAIL).isEmpty());
        waitFor("session cleared", () -> !SessionHelper.hasSession(app));
        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        waitFor("push token registered after the cards", () -> !backend.pushTokens(EMAIL).isEmpty());
        // Kept to show that a different access token is stored after the refresh.
        String oldToken = SessionHelper.getSession(app).getToken();
        // From here on the backend refuses every issued access token as expired, while refresh
        // tokens still work.
        backend.expireAccessTokens();

        openDrawer(main);
        // The name appears only if the app refreshed the token and retried the user call.
        waitFor("user loaded after refresh", () -> "María Fernández".equals(header(main, R.id.menu_name)));
        assertFalse(oldToken.equals(SessionHelper.getSession(app).getToken()));
        // The refresh happens without sending the user to login.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refusedRefreshTokenReturnsToLogin() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        waitFor("push token registered after the cards", () -> !backend.pushTokens(EMAIL).isEmpty());
        backend.expireAccessTokens();
        // With refresh tokens revoked as well, the refresh fails, and the app must return to login
        // and drop the session.
        backend.revokeRefreshTokens();

        openDrawer(main);
        waitFor("login opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        follow(main, LoginActivity.class);
        waitFor("session cleared", () -> !SessionHelper.hasSession(app));
    }

    @Test
    public void drawerShowsUserBadgeAndRulesAndOpensEachScreen() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        openDrawer(main);
        waitFor("user loaded", () -> "María Fernández".equals(header(main, R.id.menu_name)));
        assertEquals(EMAIL, header(main, R.id.menu_email));
        TextView badge = (TextView) drawerMenu(main).findItem(R.id.drawer_notifications).getActionView();
        // The badge shows this user's unread count.
        assertEquals("13", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        MenuItem rules = drawerMenu(main).findItem(R.id.drawer_rules);
        assertTrue(rules.isVisible());
        assertEquals("Reglas", rules.getTitle().toString());

        // Parallel to screens below: item i must open screen i, so keep both arrays in the same
        // order.
        int[] items = {R.id.drawer_products_lock, R.id.drawer_affiliates, R.id.drawer_promotions,
                R.id.drawer_notifications, R.id.drawer_account, R.id.drawer_rules, R.id.drawer_ewallets};
        Class<?>[] screens = {LockProductsFragment.class, AffiliatesFragment.class, PromotionsFragment.class,
                NotificationsFragment.class, AccountFragment.class, RulesFragment.class, EWalletsFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigate(main, items[i]);
            assertEquals(screens[i], content(main).getClass());
            finishBackgroundWork(); // each screen loads before the user moves on
            if (items[i] == R.id.drawer_rules) {
                // The rules screen shows the menu item's text as its title.
                assertEquals("Reglas", text(content(main).getView(), R.id.navigationbar_title));
            }
        }

        // Back as Activity.onBackPressed performs it (Robolectric's Activity shadow only finishes).
        assertTrue(main.getFragmentManager().popBackStackImmediate());
        // One pop brings back products, and its drawer item is checked again.
        assertTrue(content(main) instanceof ProductsFragment);
        assertTrue(drawerMenu(main).findItem(R.id.drawer_products).isChecked());
    }

    @Test
    public void drawerForUserWithoutMenuItemsOrUnreadHidesRulesAndBadge() throws Exception {
        // Second seeded user, who has no menu items and no unread messages.
        MainActivity main = startLoggedIn("carlos.rodriguez@correo.com.uy", "Clave5678");
        openDrawer(main);
        waitFor("user loaded", () -> "Carlos Rodríguez".equals(header(main, R.id.menu_name)));
        assertFalse(drawerMenu(main).findItem(R.id.drawer_rules).isVisible());
        // With no unread messages the badge is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, drawerMenu(main).findItem(R.id.drawer_notifications).getActionView().getVisibility());
    }

    @Test
    public void helpDrawerItemOpensHelp() throws Exception {
        // Fails early if HelpActivity is not declared for the package.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, HelpActivity.class), 0));
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        navigate(main, R.id.drawer_help);
        Activity help = follow(main, HelpActivity.class);
        ArrayList<View> found = new ArrayList<>();
        // Looks anywhere in the help window for a view that shows the help title.
        help.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.help_title), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }


    private static String header(MainActivity main, int id) {
        // Name and email are read from the drawer's header view at index 0.
        return text(((NavigationView) main.findViewById(R.id.navigation)).getHeaderView(0), id);
    }

    private static Fragment content(MainActivity main) {
        // The current screen is whichever fragment sits in content_frame.
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }


}
