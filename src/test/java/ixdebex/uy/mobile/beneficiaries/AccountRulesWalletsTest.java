/*
 * Robolectric tests drive the account, change-password, rules and e-wallet screens through the
 * base class's helpers: startLoggedIn, navigate, follow and waitFor. Each test logs in as the
 * fixture user and acts on real views. Its results are then checked in the UI and again against
 * server state, read through ServerUtils or backend.password. Work that loads in the background is
 * awaited by polling with waitFor, not by fixed delays. The two private helpers open a screen and
 * return its root only after its data has loaded.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.model.ClientRules;
import ixdebex.uy.mobile.beneficiaries.model.Rule;
import ixdebex.uy.mobile.beneficiaries.ui.account.EditPasswordActivity;
import ixdebex.uy.mobile.beneficiaries.ui.ewallets.EWalletDetailActivity;
import ixdebex.uy.mobile.beneficiaries.ui.login.RecoverPasswordActivity;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Account, change password, rules and e-wallets. */
public class AccountRulesWalletsTest extends AppTestCase {

    /**
     * Used both to log in and as the email expected on the account screen.
     */
    private static final String EMAIL = "maria.fernandez@correo.com.uy";

    @Test
    public void accountShowsTheProfileAndSavesTheEditedFields() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        View screen = openAccount(main);
        // The username is shown but cannot be edited.
        assertFalse(screen.findViewById(R.id.account_username).isEnabled());
        assertEquals(EMAIL, text(screen, R.id.account_email));
        assertEquals("Av. 18 de Julio 1234, Montevideo", text(screen, R.id.account_address));
        assertEquals("099123456", text(screen, R.id.account_phone));
        // Dates use the dd/MM/yyyy form that DateHelper produces.
        assertEquals("15/03/1985", text(screen, R.id.account_birthdate));

        ((EditText) screen.findViewById(R.id.account_email)).setText("maria.f@correo.com.uy");
        ((EditText) screen.findViewById(R.id.account_address)).setText("Bulevar Artigas 55");
        ((EditText) screen.findViewById(R.id.account_phone)).setText("098765432");
        screen.findViewById(R.id.account_birthdate).performClick();
        // Runs pending main-looper work so that the picker opened by the click exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 4 is May, which is why the field then shows
        // 20/05/1990.
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20/05/1990", text(screen, R.id.account_birthdate));
        screen.findViewById(R.id.account_save_button).performClick();
        // Saving runs in the background, and the toast is the only sign that it finished, so the
        // test polls for it.
        waitFor("saved", () -> app.getString(R.string.data_updated).equals(latestToast()));

        // Leaving for Products and coming back rebuilds the account screen, so the fields below
        // are filled anew rather than kept from the edit.
        navigate(main, R.id.drawer_products);
        View reloaded = openAccount(main);
        assertEquals("maria.f@correo.com.uy", text(reloaded, R.id.account_email));
        assertEquals("Bulevar Artigas 55", text(reloaded, R.id.account_address));
        assertEquals("098765432", text(reloaded, R.id.account_phone));
        assertEquals("20/05/1990", text(reloaded, R.id.account_birthdate));
    }

    @Test
    public void invalidEmailShowsTheServerMessageAndKeepsTheProfile() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        View screen = openAccount(main);
        ((EditText) screen.findViewById(R.id.account_email)).setText("maria.correo");
        screen.findViewById(R.id.account_save_button).performClick();
        // The server's message is shown in a dialog exactly as sent; the next assert checks its
        // full text.
        waitFor("error", AppTestCase::dialogShowing);
        assertEquals("Ingresá un email válido.", dialogText());
        // Reads the stored profile straight from the server to show that the rejected email was
        // not saved.
        assertEquals(EMAIL, new ServerUtils(app).getUser().getEmail());
    }

    @Test
    public void changePasswordNeedsTheNewOneAtTheNextLoginAndForgotOpensRecovery() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        openAccount(main).findViewById(R.id.account_edit_password).performClick();
        EditPasswordActivity edit = follow(main, EditPasswordActivity.class);
        edit.findViewById(R.id.edit_password_forgot).performClick();
        // Recovery opens on top of the edit screen, which stays usable for the rest of the test.
        follow(edit, RecoverPasswordActivity.class);

        ((EditText) edit.findViewById(R.id.password_textfield)).setText("Clave1234");
        ((EditText) edit.findViewById(R.id.new_password_textfield)).setText("Nueva5678");
        ((EditText) edit.findViewById(R.id.new_password_confirm_textfield)).setText("Nueva5678");
        edit.findViewById(R.id.save_button).performClick();
        // The edit screen closes itself on success, so finishing marks the end of the save.
        waitFor("password changed", edit::isFinishing);
        assertEquals(app.getString(R.string.password_updated), latestToast());
        // Read from the backend side, which shows that the change reached the server and was not
        // only accepted by the screen.
        assertEquals("Nueva5678", backend.password(EMAIL));
        new ServerUtils(app).login(EMAIL, "Nueva5678");
        // Logging in with the old password must throw ServerException; reaching fail means the
        // server still accepted it.
        try {
            new ServerUtils(app).login(EMAIL, "Clave1234");
            fail("the old password still logs in");
        } catch (ServerUtils.ServerException expected) {
        }
    }

    @Test
    public void wrongOldPasswordShowsTheServerMessageAndKeepsThePassword() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        openAccount(main).findViewById(R.id.account_edit_password).performClick();
        EditPasswordActivity edit = follow(main, EditPasswordActivity.class);
        ((EditText) edit.findViewById(R.id.password_textfield)).setText("Otra0000");
        ((EditText) edit.findViewById(R.id.new_password_textfield)).setText("Nueva5678");
        ((EditText) edit.findViewById(R.id.new_password_confirm_textfield)).setText("Nueva5678");
        edit.findViewById(R.id.save_button).performClick();
        waitFor("error", AppTestCase::dialogShowing);
        assertEquals("La contraseña actual no es correcta.", dialogText());
        // A wrong current password leaves the screen open for another try.
        assertFalse(edit.isFinishing());
        assertEquals("Clave1234", backend.password(EMAIL));
    }

    @Test
    public void rulesListAmountsPerClientAndSaveStoresTheEditedAmount() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        ExpandableListView list = openRules(main);
        assertEquals("Reglas", text(main.getWindow().getDecorView(), R.id.navigationbar_title));
        assertTrue(text(main.getWindow().getDecorView(), R.id.rules_instructions).startsWith("Indicá cuánto"));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two clients, and the second one has two rules.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Distribuidora del Sur S.A.", ((ClientRules) adapter.getGroup(0)).getClientName());
        assertEquals("Cooperativa Oriental", ((ClientRules) adapter.getGroup(1)).getClientName());
        assertEquals(2, adapter.getChildrenCount(1));
        // Child views are built straight from the adapter with a null convertView, not found in
        // the expanded list.
        View firstRule = adapter.getChildView(0, 0, false, null, list);
        assertEquals("Alimentación", text(firstRule, R.id.rule_item_name));
        assertEquals("3000", text(firstRule, R.id.rule_item_amount_input));
        // Group 1, child 1: the second client's second rule.
        assertEquals("800", text(adapter.getChildView(1, 1, true, null, list), R.id.rule_item_amount_input));

        View save = main.findViewById(R.id.rules_save_button);
        // Save starts disabled and turns on only after an amount changes.
        assertFalse(save.isEnabled());
        EditText amount = firstRule.findViewById(R.id.rule_item_amount_input);
        amount.setText("30000000000"); // more digits than an int holds: the field keeps nine
        // The nine kept digits, 300000000, still fit an int, whose maximum is 2147483647.
        assertEquals("300000000", amount.getText().toString());
        amount.setText("3500");
        assertTrue(save.isEnabled());
        save.performClick();
        // Success is reported in a dialog, not a toast.
        waitFor("saved", AppTestCase::dialogShowing);
        assertTrue(dialogText().startsWith("Guardado con éxito"));
        // Disabled again after a successful save until the next edit.
        assertFalse(save.isEnabled());
        // Read back from the server: first client, first rule.
        Rule stored = new ServerUtils(app).getRules().getClientRules().get(0).getRules().get(0);
        assertEquals(3500, stored.getAmount());
        // A freshly built child view now shows the saved amount.
        assertEquals("3500", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list),
                R.id.rule_item_amount_input));
    }

    @Test
    public void eWalletsListTheServersWalletsAndADetailListsTheUsersCards() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        navigate(main, R.id.drawer_ewallets);
        // Waits for both the list and its adapter, which is set only once the wallets load.
        waitFor("wallets", () -> main.findViewById(R.id.ewallets_listview) != null
                && ((ListView) main.findViewById(R.id.ewallets_listview)).getAdapter() != null);
        ListView wallets = main.findViewById(R.id.ewallets_listview);
        assertEquals(3, wallets.getAdapter().getCount());
        assertEquals("Mercado Pago", text(wallets.getAdapter().getView(0, null, wallets), R.id.ewallet_title));
        View prex = wallets.getAdapter().getView(1, null, wallets);
        assertEquals("Prex", text(prex, R.id.ewallet_title));

        // Clicking the second wallet, at position 1, opens its detail screen.
        wallets.performItemClick(prex, 1, 0);
        EWalletDetailActivity detail = follow(main, EWalletDetailActivity.class);
        // The title is the string resource followed by " a " and the wallet's name.
        assertEquals(app.getString(R.string.ewallets_detail_title) + " a Prex",
                text(detail.getWindow().getDecorView(), R.id.ewallets_detail_title));
        ListView cards = detail.findViewById(R.id.products_listview);
        waitFor("cards", () -> cards.getAdapter() != null);
        assertEquals(5, cards.getAdapter().getCount());
        View card = cards.getAdapter().getView(0, null, cards);
        assertEquals("6034 9310 0000 0101", text(card, R.id.product_number));
        CheckBox box = card.findViewById(R.id.asociate_product_checkbox);
        // A card that is not associated starts unchecked with the deasociated label, and the label
        // follows the check state after a click.
        assertFalse(box.isChecked());
        assertEquals(app.getString(R.string.deasociated), box.getText().toString());
        box.performClick();
        assertEquals(app.getString(R.string.asociated), box.getText().toString());
    }



    /**
     * The profile loads in the background, so this waits for the username to be filled and checks
     * it before returning the scroll view that holds the editable fields.
     */
    private static View openAccount(MainActivity main) {
        navigate(main, R.id.drawer_account);
        waitFor("profile", () -> main.findViewById(R.id.account_username) != null
                && !text(main.getWindow().getDecorView(), R.id.account_username).isEmpty());
        assertEquals("María Fernández", text(main.getWindow().getDecorView(), R.id.account_username));
        return main.findViewById(R.id.account_scrollView);
    }

    /** Opens the drawer from the menu button (which loads the user's menu items), then Rules. */
    private static ExpandableListView openRules(MainActivity main) {
        openDrawer(main);
        // The Rules item stays hidden until the menu items load, so the test waits for it to
        // become visible before navigating.
        waitFor("rules item", () -> drawerMenu(main).findItem(R.id.drawer_rules).isVisible());
        assertEquals("Reglas", drawerMenu(main).findItem(R.id.drawer_rules).getTitle().toString());
        navigate(main, R.id.drawer_rules);
        // Waits for both the list and its adapter, because the rules arrive after the screen is
        // shown.
        waitFor("rules", () -> main.findViewById(R.id.rules_expandable_listview) != null
                && ((ExpandableListView) main.findViewById(R.id.rules_expandable_listview)).getExpandableListAdapter() != null);
        return main.findViewById(R.id.rules_expandable_listview);
    }

}
