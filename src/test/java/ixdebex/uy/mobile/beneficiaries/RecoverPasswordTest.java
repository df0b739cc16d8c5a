/*
 * Drives the password-recovery screen against the test backend and checks each kind of answer. A
 * beneficiary with an account first sees a question that carries the masked email. Confirming
 * shows the sent-mail text, and declining shows the customer-service text. A document without an
 * account opens signup with the document filled in and locked. An unknown document shows the error
 * dialog and keeps the screen open. The send helper waits for a dialog after each tap, so the
 * latest dialog is always the server's answer.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import ixdebex.uy.mobile.beneficiaries.ui.login.LoginActivity;
import ixdebex.uy.mobile.beneficiaries.ui.login.RecoverPasswordActivity;
import ixdebex.uy.mobile.beneficiaries.ui.login.SignupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password recovery. */
public class RecoverPasswordTest extends AppTestCase {


    /**
     * Prefix of the confirmation text; the masked email follows it directly, with no separator.
     */
    private static final String SENT = "Te enviamos un correo con los pasos para recuperar tu contraseña a ";
    /**
     * Whole text expected after the user answers No to the access question.
     */
    private static final String SAC = "Si no tenés acceso a ese correo, llamá a Atención al Cliente al 2900 1234 de lunes a viernes de 9 a 18.";

    @Test
    public void yesShowsTheServerMessageWithTheMaskedEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.recover_password_button).performClick();
        RecoverPasswordActivity recover = follow(login, RecoverPasswordActivity.class);

        Dialog question = send(recover, "12345678");
        // The question is the user_has_email_access string, a space, the masked email and a
        // question mark; the mask keeps the first letter and the whole domain.
        assertEquals(app.getString(R.string.user_has_email_access) + " m****@correo.com.uy?", dialogText(question));
        question.findViewById(R.id.confirm_button).performClick();
        Dialog answer = ShadowDialog.getLatestDialog();
        assertEquals(SENT + "m****@correo.com.uy", dialogText(answer));
        answer.findViewById(R.id.cancel_button).performClick();
        // Closing the final dialog ends the recovery screen.
        assertTrue(recover.isFinishing());
    }

    @Test
    public void noShowsSacTextNotRegisteredOpensSignupUnknownShowsError() {
        RecoverPasswordActivity recover = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        // Answers No to the access question by tapping cancel instead of confirm.
        send(recover, "12345678").findViewById(R.id.cancel_button).performClick();
        assertEquals(SAC, dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertTrue(recover.isFinishing());

        // Each case needs a fresh activity, because the previous one is finishing.
        recover = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        ((EditText) recover.findViewById(R.id.doc_textfield)).setText("34567890");
        recover.findViewById(R.id.send_button).performClick();
        // An effectively final copy, so the lambda below can capture it; recover is reassigned
        // later.
        RecoverPasswordActivity notRegistered = recover;
        // Signup starts only after the server answers, so the test polls before following it.
        waitFor("signup opened", () -> shadowOf(notRegistered).peekNextStartedActivity() != null);
        SignupActivity signup = follow(recover, SignupActivity.class);
        EditText document = signup.findViewById(R.id.signup_document_number);
        assertEquals("34567890", document.getText().toString());
        // The document carried over from recovery cannot be edited on signup.
        assertFalse(document.isEnabled());
        assertTrue(recover.isFinishing());

        recover = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        assertEquals(app.getString(R.string.recover_password_error), dialogText(send(recover, "99999999")));
        // Nothing is started and the screen stays open for another try.
        assertNull(shadowOf(recover).getNextStartedActivity());
        assertFalse(recover.isFinishing());
    }

    /** Sends the document and returns the dialog the answer brings. */
    private static Dialog send(RecoverPasswordActivity recover, String document) {
        ((EditText) recover.findViewById(R.id.doc_textfield)).setText(document);
        recover.findViewById(R.id.send_button).performClick();
        // The answer arrives from background work, so the helper waits until a dialog shows before
        // taking the latest one.
        waitFor("recovery answer", AppTestCase::dialogShowing);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog) {
        // Every dialog in this flow shows its message in the dialog_text view.
        return ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }
}
