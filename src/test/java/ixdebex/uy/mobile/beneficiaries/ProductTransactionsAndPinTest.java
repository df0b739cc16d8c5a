/*
 * Robolectric tests that log in with the account shared from ProductsTest, then drive the
 * transactions screen, the change-PIN screen and the app-rating prompt through their views. They
 * check both the rendered text and the backend's stored state. Each test starts a MainActivity,
 * and the private helpers reach a card's screen by clicking its list row or through its popup
 * menu, then take the started activity with follow. Rows are read through ProductsTest.row, which
 * scrolls the list first, so reading the last row of a page is also what asks for the next page.
 * The rating tests count openings by building SplashActivity through openApp, so where openApp
 * calls fall between screen visits decides which visit raises the prompt.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.products.EditPINActivity;
import ixdebex.uy.mobile.beneficiaries.ui.products.ProductTransactionsActivity;
import ixdebex.uy.mobile.beneficiaries.ui.splash.SplashActivity;

import static ixdebex.uy.mobile.beneficiaries.ProductsTest.EMAIL;
import static ixdebex.uy.mobile.beneficiaries.ProductsTest.PASSWORD;
import static ixdebex.uy.mobile.beneficiaries.ProductsTest.cards;
import static ixdebex.uy.mobile.beneficiaries.ProductsTest.row;
import static ixdebex.uy.mobile.beneficiaries.ProductsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transactions, change PIN and rating prompt (María's cards 101–105). */
public class ProductTransactionsAndPinTest extends AppTestCase {

    @Test
    public void tappingACardShowsItsTransactionsPagedByTwentyAndRefreshFromTheTop() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        // Position 0 is card 101, whose transactions come back as 45 entries, so paging by twenty
        // gives counts of 20, 40 and then 45.
        ProductTransactionsActivity tx = openTransactions(main, 0);
        ListView list = tx.findViewById(R.id.product_transactions_list);
        // The adapter stays null until the first response is shown, so the null check has to come
        // before getCount.
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);

        // Today's date in the same dd/MM/yyyy pattern the screen uses: the header date is the day
        // of the query, and the last-update line starts with it followed by a space.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals("$ 4.520,00", text(screen(tx), R.id.funds));
        assertEquals("6034 9310 0000 0101", text(screen(tx), R.id.product_number));
        assertEquals(today, text(screen(tx), R.id.products_transactions_date));
        assertTrue(text(screen(tx), R.id.products_transactions_last_update).startsWith(today + " "));
        assertEquals("01/06/2025", text(screen(tx), R.id.products_transactions_last_acreditation));
        ImageView logo = tx.findViewById(R.id.products_transactions_logo);
        waitFor("logo", () -> logo.getDrawable() != null);

        // Debits carry a leading "- ", and amounts use a dot for thousands and a comma for
        // decimals, as in the funds line above.
        assertEquals("- $ 204,56", text(row(list, 0), R.id.transaction_ammount));
        // The number in parentheses is the entry's 1-based place in the backend's list, which the
        // paging test below relies on: row 20 must end with (21).
        assertEquals("Carga en Estación Ancap Centro (1)", text(row(list, 0), R.id.transaction_description));
        assertEquals("28/06/2025", text(row(list, 0), R.id.transaction_date));

        // Scrolling to the last row of the first page is what requests the second page; the
        // returned row is not used.
        row(list, 19);
        waitFor("second page", () -> list.getAdapter().getCount() == 40);
        row(list, 39);
        // 45 is not a multiple of 20, so the third page holds only 5 entries and ends the list.
        waitFor("last page", () -> list.getAdapter().getCount() == 45);

        // A refresh replaces the 45 accumulated rows with a fresh first page instead of appending
        // to them.
        pullToRefresh(tx.findViewById(R.id.swiperefresh));
        waitFor("first page again", () -> list.getAdapter().getCount() == 20);
    }

    @Test
    public void aRefreshDuringAPageLoadAndAScrollDuringARefreshSkipNoPage() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        ProductTransactionsActivity tx = openTransactions(main, 0);
        ListView list = tx.findViewById(R.id.product_transactions_list);
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);

        // Reaching the end starts the second-page request, and the refresh below is issued while
        // it is still pending.
        reachEnd(list);
        pullToRefresh(tx.findViewById(R.id.swiperefresh));
        // Once all queued work is done the list must hold just the refreshed first page, with the
        // stale second page not appended on top.
        finishBackgroundWork();
        assertEquals(20, list.getAdapter().getCount());

        // Now the reverse order: a scroll to the end while the refresh is pending must not move
        // the paging on, or the next load would fetch page three and row 20 would not be entry 21.
        pullToRefresh(tx.findViewById(R.id.swiperefresh));
        reachEnd(list);
        finishBackgroundWork();
        // The scroll after the refresh has settled is the one that loads page two.
        reachEnd(list);
        waitFor("second page", () -> list.getAdapter().getCount() == 40);
        assertTrue(text(row(list, 20), R.id.transaction_description).endsWith("(21)"));
    }

    @Test
    public void aCardWithoutTransactionsShowsTheNoTransactionsMessage() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        // Position 4 is card 105, which has a zero balance and no transactions.
        ProductTransactionsActivity tx = openTransactions(main, 4);
        waitFor("no transactions message",
                () -> tx.findViewById(R.id.no_transactions_msg).getVisibility() == View.VISIBLE);
        assertEquals("$ 0,00", text(screen(tx), R.id.funds));
    }

    @Test
    public void changingThePinWithTheCurrentOneStoresTheNewOne() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        EditPINActivity edit = openEditPin(main, 0);
        // Arguments follow fill's order: current PIN, new PIN, then its confirmation.
        fill(edit, "1234", "9876", "9876");
        edit.findViewById(R.id.save_button).performClick();
        // Finishing the activity is the screen's sign of success, after which the toast and the
        // backend's stored PIN are checked.
        waitFor("PIN saved", edit::isFinishing);
        assertEquals("PIN actualizado", latestToast());
        assertEquals("9876", backend.cardPin(101));
    }

    @Test
    public void aWrongPinShowsTheServersMessageAndAnEmptyFieldShowsMissingFields() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        // Position 1 is card 102, whose stored PIN stays 2222, so the current PIN 1234 is wrong
        // for it.
        EditPINActivity edit = openEditPin(main, 1);

        // The empty confirmation is caught on the device: the missing-fields toast is read at
        // once, with no wait for a request.
        fill(edit, "1234", "9876", "");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(edit.getString(R.string.missing_fields), latestToast());

        fill(edit, "1234", "9876", "9876");
        edit.findViewById(R.id.save_button).performClick();
        // With every field filled the request reaches the backend, which rejects the current PIN;
        // its message is shown as given in a dialog and the screen stays open.
        waitFor("server message", ProductTransactionsAndPinTest::dialogShowing);
        assertEquals("El PIN actual no es correcto.", dialogText());
        assertFalse(edit.isFinishing());
        assertEquals("2222", backend.cardPin(102));
    }

    @Test
    public void afterForgotPinTheAccountPasswordIsSentInstead() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        EditPINActivity edit = openEditPin(main, 0);
        // Forgot-PIN turns the first field from the card's PIN into the account password, changing
        // its hint and making it a text password field.
        edit.findViewById(R.id.edit_pin_forgot).performClick();
        EditText field = edit.findViewById(R.id.pin_textfield);
        assertEquals(edit.getString(R.string.insert_password), field.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        // The account password goes in the current-PIN field, and the backend accepts it in place
        // of the old PIN.
        fill(edit, PASSWORD, "4321", "4321");
        edit.findViewById(R.id.save_button).performClick();
        waitFor("PIN saved", edit::isFinishing);
        assertEquals("4321", backend.cardPin(101));
    }

    @Test
    public void ratingPromptShowsOnTheThirdOpeningAndRateOpensTheStore() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, PASSWORD);
        openApp();
        openTransactions(main, 0);
        assertFalse(dialogShowing());

        openApp();
        ProductTransactionsActivity tx = openTransactions(main, 0);
        assertTrue(dialogShowing());
        assertEquals(tx.getString(R.string.rate_app_message), dialogText());
        // Confirming starts a view intent for the store's market URI with this package's id, and
        // the dialog closes.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Intent store = shadowOf(tx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + tx.getPackageName()), store.getData());
        assertFalse(dialogShowing());

        // A further visit with no new opening in between raises no prompt.
        openTransactions(main, 0);
        assertFalse(dialogShowing());
    }

    @Test
    public void ratingPromptIsRaisedOnlyOnTheThirdTenthAndEveryFiftiethOpening() {
        // Each of 100 openings builds the splash and then calls the review check directly,
        // recording the openings that show the dialog; with 3, 10 and every fiftieth, the expected
        // list is 3, 10, 50 and 100.
        List<Integer> prompted = new ArrayList<>();
        for (int opening = 1; opening <= 100; opening++) {
            Activity splash = openApp();
            SessionHelper.checkAndAskForReview(splash);
            if (dialogShowing()) {
                prompted.add(opening);
                // Cancelling closes the dialog, so dialogShowing on the next opening reflects only
                // that opening.
                ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
            }
        }
        assertEquals(Arrays.asList(3, 10, 50, 100), prompted);
    }

    /** Opens the app once more from its launcher (the splash counts the opening). */
    private static Activity openApp() {
        // setup runs the splash through create, start and resume; after 2000 ms of clock the next
        // started intent is taken off the queue, so a later getNextStartedActivity, such as the
        // store check, sees only intents started after it.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        advance(2000);
        shadowOf(splash).getNextStartedActivity();
        return splash;
    }

    private static ProductTransactionsActivity openTransactions(MainActivity main, int position) {
        ListView cards = cards(main);
        // performItemClick needs the row view, its position and an id, and the id is passed as 0.
        cards.performItemClick(row(cards, position), position, 0);
        return follow(main, ProductTransactionsActivity.class);
    }

    private static EditPINActivity openEditPin(MainActivity main, int position) {
        // The row's menu button opens a PopupMenu; the test takes it from Robolectric's shadow and
        // calls its listener with the edit-PIN item, as a tap on that item would.
        row(cards(main), position).findViewById(R.id.product_menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_product_edit_pin));
        return follow(main, EditPINActivity.class);
    }

    /**
     * All three fields are overwritten on each call, so a second call replaces the earlier values.
     */
    private static void fill(Activity edit, String current, String newPin, String confirm) {
        ((EditText) edit.findViewById(R.id.pin_textfield)).setText(current);
        ((EditText) edit.findViewById(R.id.new_pin_textfield)).setText(newPin);
        ((EditText) edit.findViewById(R.id.new_pin_confirm_textfield)).setText(confirm);
    }
}
