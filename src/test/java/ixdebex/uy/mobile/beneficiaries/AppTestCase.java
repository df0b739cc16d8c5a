package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import ixdebex.stub.backend.StubBackend;
import ixdebex.uy.mobile.beneficiaries.helper.MyLocationManager;
import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.Session;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in backend (stubs/backend), started once per
 * JVM on a free port of 127.0.0.1 and reset before each test. The app is pointed at it by the two
 * system properties it reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final StubBackend backend = StubBackend.start(0);

    static {
        System.setProperty("ixdebex.server.url", backend.baseUrl());
        System.setProperty("ixdebex.reachability.url", backend.reachabilityUrl());
    }

    protected Application app;

    @Before
    public void resetBackend() throws Exception {
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        // MyLocationManager is a process-wide singleton holding the first test's LocationManager;
        // a new app process would make it again.
        Field instance = MyLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the app's background tasks, and what they post back, end before the next test resets the backend. */
    @After
    public void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor("background work", () -> (quiet[0] = pool.getActiveCount() == 0 ? quiet[0] + 1 : 0) >= 5);
    }

    /** Lets background tasks finish and their results reach the main looper until done holds. */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Advances the main looper's clock, running delayed posts such as the splash delay. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Logs in through ServerUtils and stores the session as LoginActivity does. */
    protected Session logIn(String identifier, String password) throws Exception {
        Session session = new ServerUtils(app).login(identifier, password);
        SessionHelper.saveSession(app, session);
        return session;
    }

    /** Starts the next activity that from asked for, as the host would, and returns it. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The host's permission prompt is started as an intent without a component: skip it.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Starts the app from its launcher with a stored session and returns MainActivity. */
    protected MainActivity startLoggedIn(String identifier, String password) throws Exception {
        logIn(identifier, password);
        Activity splash = Robolectric.buildActivity(
                ixdebex.uy.mobile.beneficiaries.ui.splash.SplashActivity.class).setup().get();
        advance(2000);
        return follow(splash, MainActivity.class);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Menu drawerMenu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
    }

    /** Taps a drawer item; MainActivity navigates 350 ms later, once the drawer has started closing. */
    protected static void navigate(MainActivity main, int itemId) {
        main.onNavigationItemSelected(drawerMenu(main).findItem(itemId));
        advance(350);
    }

    /** Opens the drawer as its menu button does; the test draws the frames that let it settle. */
    protected static void openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.openSlidingMenu();
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            advance(16);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The end of a pull: SwipeRefreshLayout hands it to its listener (its spinner needs drawn frames). */
    protected static void pullToRefresh(View layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The list's last row comes on screen: its scroll listener hears it at once, before any load ends. */
    protected static void reachEnd(AbsListView list) throws Exception {
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        int count = list.getAdapter().getCount();
        ((AbsListView.OnScrollListener) listener.get(list)).onScroll(list, 0, count, count);
    }

    /** The text of the app's WarningAlert dialog shown last. */
    protected static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }
}
