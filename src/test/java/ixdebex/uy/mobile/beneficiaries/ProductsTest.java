/*
 * Robolectric tests of the products screen after login: the card list and its pull-to-refresh, the
 * offline placeholder and retry, the promotions carousel, push-token registration and the card
 * lock screen. Each test starts from startLoggedIn and waits for the five cards through cards,
 * which the other test classes import along with row, screen and the account's credentials.
 * Reloads are detected by the ListView's adapter being replaced, since the count stays at five.
 * The offline test reroutes HTTP through JVM system properties and restores them in a finally
 * block, because those properties are shared by the whole JVM and so by later tests.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Switch;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.promos.PromotionDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cards, promotions carousel, push token and lock screen (María's cards 101–105). */
public class ProductsTest extends AppTestCase {

    /**
     * Login shared with ProductTransactionsAndPinTest; the backend serves five cards for this
     * account.
     */
    static final String EMAIL = "maria.fernandez@correo.com.uy";
    static final String PASSWORD = "Clave1234";

    @Test
    public void cardsShowWithTheServersLastUpdateAndTodayAndPullToRefreshReloads() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        ListView list = cards(main);

        // Row 0 is a holder's card, subtitle Titular and the additional-card marker hidden; row 1
        // is an additional card, whose subtitle starts with Adicional and whose marker is shown.
        View first = row(list, 0);
        assertEquals("$ 4.520,00", text(first, R.id.product_funds));
        assertEquals("6034 9310 0000 0101", text(first, R.id.product_card_number));
        assertEquals("Ticket Alimentación", text(first, R.id.product_name));
        assertEquals("Titular", text(first, R.id.product_subtitle));
        assertEquals(View.GONE, first.findViewById(R.id.product_additional).getVisibility());
        View additional = row(list, 1);
        assertEquals("Adicional - Ana Fernández", text(additional, R.id.product_subtitle));
        assertEquals(View.VISIBLE, additional.findViewById(R.id.product_additional).getVisibility());

        // The products date is today, and the last-update line is the localized label, a colon, a
        // space, then today's date followed by a space.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today, text(screen(main), R.id.products_date));
        assertTrue(text(screen(main), R.id.products_last_update).startsWith(
                main.getString(R.string.last_update_date) + ": " + today + " "));

        // A refresh builds a new adapter, so the identity change is the reload signal: a count of
        // 5 alone already held before the refresh.
        Adapter before = list.getAdapter();
        pullToRefresh(main.findViewById(R.id.swiperefresh));
        waitFor("cards reloaded", () -> list.getAdapter() != before && list.getAdapter().getCount() == 5);
    }

    @Test
    public void withTheBackendUnreachableThePlaceholderShowsAndRetryLoadsOnceItIsBack() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        ListView list = cards(main);
        View placeholder = main.findViewById(R.id.products_placeholder);
        Adapter before = list.getAdapter();

        // Saved so the finally block can put back the reachability URL the test setup configured.
        String reachability = System.getProperty("ixdebex.reachability.url");
        int closedPort;
        // Binding port 0 lets the OS choose a free port, and closing the socket leaves that port
        // with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Every HTTP request of the app (backend and reachability check) goes to a closed port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + closedPort);
        System.setProperty("http.nonProxyHosts", "");
        // The reachability check is pointed at the closed port too, so it fails as well and the
        // offline message is shown.
        System.setProperty("ixdebex.reachability.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            pullToRefresh(main.findViewById(R.id.swiperefresh));
            waitFor("placeholder", () -> placeholder.getVisibility() == View.VISIBLE && dialogShowing());
            assertEquals(main.getString(R.string.offline_message), dialogText());
        } finally {
            // Cleared before the retry below, which needs the network back, and so no later test
            // in the same JVM runs offline.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            System.setProperty("ixdebex.reachability.url", reachability);
        }

        // Retry hides the placeholder at once, before the new cards arrive.
        main.findViewById(R.id.products_retry_button).performClick();
        assertEquals(View.GONE, placeholder.getVisibility());
        waitFor("cards after retry", () -> list.getAdapter() != before && list.getAdapter().getCount() == 5);
        assertEquals("6034 9310 0000 0101", text(row(list, 0), R.id.product_card_number));
    }

    @Test
    public void carouselShowsTheServersPromotionsPagesAtTheLastItemAndOpensATappedOne() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        cards(main);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The carousel's first page holds 10 promotions.
        waitFor("carousel", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ads_container).getVisibility());
        assertEquals("Beneficios para vos", text(screen(main), R.id.ads_header));

        // Selecting the last item, index 9, requests the next page, which adds three for a total
        // of 13.
        pager.setCurrentItem(9);
        waitFor("second page", () -> pager.getAdapter().getCount() == 13);
        assertEquals("Agencia Viajes Sur", pager.getAdapter().getPageTitle(12));

        // Jumps back without animation; the 100 ms advance lets the pager lay out its children,
        // because page only searches attached children.
        pager.setCurrentItem(0, false);
        advance(100);
        View page = page(pager, "Pizzería Trouville");
        assertEquals("20% en pizzas", text(page, R.id.promotion_carousel_item_line1));
        page.performClick();
        // peek leaves the intent in the queue for the follow call below.
        Intent next = shadowOf(main).peekNextStartedActivity();
        // The tapped page passes the promotion's id as an int extra; 0 is the value getIntExtra
        // returns if the extra is absent.
        assertEquals(2, next.getIntExtra("ARG_PROMOTION_ID", 0));
        follow(main, PromotionDetailActivity.class);
    }

    @Test
    public void pushTokenIsRegisteredAfterTheCardsLoad() throws Exception {
        // The account has no token before login, so the contains check below can only pass through
        // this run's registration.
        assertTrue(backend.pushTokens(EMAIL).isEmpty());
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        cards(main);
        // Firebase's token in this test environment; the backend must receive this same value
        // after the cards load.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("push token", () -> backend.pushTokens(EMAIL).contains(token));
    }

    @Test
    public void lockScreenShowsEachCardsStateAndItsSwitchLocksAndUnlocks() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        cards(main);
        navigate(main, R.id.drawer_products_lock);
        ListView list = main.findViewById(R.id.lock_products_listview);
        waitFor("lock list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);

        String locked = main.getString(R.string.lock_product_state_locked);
        String unlocked = main.getString(R.string.lock_product_state_unlocked);
        // A checked switch means unlocked: card 101 at row 0 is unlocked and checked, card 105 at
        // row 4 is locked and unchecked.
        assertEquals(unlocked, text(row(list, 0), R.id.product_lock_state));
        assertTrue(lockSwitch(list, 0).isChecked());
        assertEquals(locked, text(row(list, 4), R.id.product_lock_state));
        assertFalse(lockSwitch(list, 4).isChecked());
        // Row 3's switch is disabled, so that card can't be toggled here, while row 0's can.
        assertFalse(lockSwitch(list, 3).isEnabled());
        assertTrue(lockSwitch(list, 0).isEnabled());

        Adapter before = list.getAdapter();
        // Each toggle ends with a new adapter, which is what the wait watches; the backend's lock
        // flag is then read directly.
        lockSwitch(list, 0).performClick();
        waitFor("card 101 locked", () -> list.getAdapter() != before);
        assertTrue(backend.cardLocked(101));
        assertEquals(locked, text(row(list, 0), R.id.product_lock_state));

        Adapter lockedAdapter = list.getAdapter();
        lockSwitch(list, 4).performClick();
        waitFor("card 105 unlocked", () -> list.getAdapter() != lockedAdapter);
        assertFalse(backend.cardLocked(105));
        assertEquals(unlocked, text(row(list, 4), R.id.product_lock_state));
        assertTrue(lockSwitch(list, 4).isChecked());

        // Card 101's row reused for card 105, as scrolling does: no request for either card.
        list.getAdapter().getView(4, row(list, 0), list);
        // Lets any request the rebind might have started run to the end before the backend's flags
        // are read.
        finishBackgroundWork();
        assertTrue(backend.cardLocked(101));
        assertFalse(backend.cardLocked(105));
    }

    /** Waits for María's five cards on the products screen and lays the list out. */
    static ListView cards(MainActivity main) {
        ListView list = main.findViewById(R.id.products_listview);
        waitFor("cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        return list;
    }

    /** The row the list shows for position, after a layout pass. */
    static View row(ListView list, int position) {
        // The first advance lets pending layout settle, setSelection scrolls the position into
        // view and the second advance lays it out; ListView keeps only visible rows as children,
        // so the child index is the position minus the first visible one.
        advance(50);
        list.setSelection(position);
        advance(50);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    static View screen(Activity activity) {
        // The decor view lets text lookups reach views anywhere in the activity's window.
        return activity.getWindow().getDecorView();
    }


    private static Switch lockSwitch(ListView list, int position) {
        return row(list, position).findViewById(R.id.product_lock_switch);
    }

    /**
     * Searches only the pager's attached children, matching on the third text line, and fails the
     * test if none matches.
     */
    private static View page(ViewGroup pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (name.equals(text(child, R.id.promotion_carousel_item_line3))) return child;
        }
        throw new AssertionError("no carousel page for " + name);
    }
}
