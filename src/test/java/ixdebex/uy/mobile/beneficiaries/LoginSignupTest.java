/*
 * Covers login, signup and the welcome screen. Successful paths go through follow from one
 * activity to the next, clicking the button and waiting for the next started activity. They end in
 * assertCardsShownAfterWelcome, which continues from WelcomeActivity into MainActivity and waits
 * for the expected number of cards. Failure paths check the toast or dialog text, that no session
 * was stored and that no activity was started.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.ui.login.LoginActivity;
import ixdebex.uy.mobile.beneficiaries.ui.login.SignupActivity;
import ixdebex.uy.mobile.beneficiaries.ui.login.WelcomeActivity;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.splash.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, signup and welcome. */
public class LoginSignupTest extends AppTestCase {

    @Test
    public void logInWithEmailOrDocumentGoesThroughWelcomeToTheCards() {
        // Runs the whole flow once per identifier form, an email and a document number. Both must
        // store a session for the user whose id is 12345678.
        for (String identifier : new String[]{"maria.fernandez@correo.com.uy", "12345678"}) {
            finishBackgroundWork(); // the last round's screens stop reading the session they had
            // Clearing the stored session makes the splash route to LoginActivity and not to
            // MainActivity, including on the second round.
            app.getSharedPreferences("SessionHelper.PREFS", Context.MODE_PRIVATE).edit().clear().commit();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            advance(2000);
            LoginActivity login = follow(splash, LoginActivity.class);
            type(login, R.id.email_field, identifier);
            type(login, R.id.password_field, "Clave1234");
            login.findViewById(R.id.login_button).performClick();
            // Peeks rather than takes the intent, so that follow can still consume it below.
            waitFor("login answered", () -> shadowOf(login).peekNextStartedActivity() != null);

            assertEquals("12345678", SessionHelper.getSession(app).getUserId());
            assertTrue(login.isFinishing());
            assertCardsShownAfterWelcome(follow(login, WelcomeActivity.class), 5);
        }
    }

    @Test
    public void loginWithEmptyFieldOrWrongPasswordStaysWithAMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_field, "maria.fernandez@correo.com.uy");
        login.findViewById(R.id.login_button).performClick();
        // With the password left empty, only a toast is shown.
        assertEquals(app.getString(R.string.login_missing_fields), latestToast());
        // Real time and then looper time give any background request a chance to answer and post
        // back, so the checks below show that none was started.
        Thread.sleep(300);
        advance(100);
        assertFalse(dialogShowing());
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());

        // Now both fields are filled and the wrong password reaches the server. The dialog shows
        // the server's message, and no session or navigation follows.
        type(login, R.id.password_field, "Clave0000");
        login.findViewById(R.id.login_button).performClick();
        waitFor("error dialog", AppTestCase::dialogShowing);
        assertEquals("El usuario o la contraseña no son correctos. Revisalos e intentá nuevamente.", dialogText());
        assertFalse(SessionHelper.hasSession(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signupWithBirthDateFromThePickerLogsInAndReachesTheCards() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signup_button).performClick();
        SignupActivity signup = follow(login, SignupActivity.class);
        fillSignup(signup, "Clave3456");

        signup.findViewById(R.id.signup_birthdate).performClick();
        advance(10);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 6 is July, and the field must read
        // 20/07/1990.
        picker.updateDate(1990, 6, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        assertEquals("20/07/1990", text(signup.getWindow().getDecorView(), R.id.signup_birthdate));

        signup.findViewById(R.id.signup_confirm_button).performClick();
        waitFor("signup answered", () -> shadowOf(signup).peekNextStartedActivity() != null);
        // The backend now holds the new account with the chosen password, and the stored session
        // belongs to the signed-up document number.
        assertEquals("Clave3456", backend.password("lucia.martinez@correo.com.uy"));
        assertEquals("34567890", SessionHelper.getSession(app).getUserId());
        assertCardsShownAfterWelcome(follow(signup, WelcomeActivity.class), 2);
    }

    @Test
    public void signupWithMismatchedPasswordsShowsTheServerMessage() {
        // Everything matches except the password confirmation, which is overwritten after
        // fillSignup. The error text is the server's, and the backend must have no account for
        // that email.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        fillSignup(signup, "Clave3456");
        type(signup, R.id.signup_confirm_password, "Clave9999");
        signup.findViewById(R.id.signup_confirm_button).performClick();
        waitFor("error dialog", AppTestCase::dialogShowing);
        assertEquals("Las contraseñas no coinciden.", dialogText());
        assertNull(backend.password("lucia.martinez@correo.com.uy"));
        assertFalse(SessionHelper.hasSession(app));
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    /** Welcome's button leads on to Main, which loads the user's cards. */
    private void assertCardsShownAfterWelcome(WelcomeActivity welcome, int cards) {
        // Continuing must finish the welcome screen, so the user cannot go back to it from
        // MainActivity.
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        assertTrue(welcome.isFinishing());
        MainActivity main = follow(welcome, MainActivity.class);
        ListView list = main.findViewById(R.id.products_listview);
        waitFor("cards shown", () -> list.getAdapter() != null && list.getAdapter().getCount() == cards);
    }

    /**
     * Fills every signup field for one fixed new user. The password goes into both password
     * fields, so a test that wants a mismatch must overwrite the confirmation afterwards.
     */
    private static void fillSignup(SignupActivity signup, String password) {
        type(signup, R.id.signup_document_number, "34567890");
        type(signup, R.id.signup_card_number, "6034 9310 0000 0301");
        type(signup, R.id.signup_email, "lucia.martinez@correo.com.uy");
        type(signup, R.id.signup_confirm_email, "lucia.martinez@correo.com.uy");
        type(signup, R.id.signup_password, password);
        type(signup, R.id.signup_confirm_password, password);
        type(signup, R.id.signup_phone_number, "099123456");
        type(signup, R.id.signup_address, "Av. Italia 1234");
    }

    /**
     * Sets the text directly, without key events, on the EditText with that id.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

}
