/*
 * Builds the login form, with an email field and a password field, inside a "whitefields" control
 * set. It fills the form through the EditTexts it finds in the generated controls. After each
 * validation, the first error must name the mail field and the expected message key until the
 * address is well formed. Then the form is valid and returns the trimmed values.
 */
package com.elbetec.praxis_app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elbetec.praxis_app.form.field.Errors;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;

import app.form.layout.LayoutTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The login form, built as LoginActivity builds it, filled through its controls. */
@RunWith(LayoutTestRunner.class)
public class FormTest {

    /**
     * Depth-first search for the first EditText inside a control; returns null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs validation, then requires an invalid form whose first error has this field name and
     * message key.
     */
    private static void assertFirstError(Form frm, String field, String message) {
        frm.validate();
        assertFalse(frm.isValid());
        Errors error = frm.getFirstError();
        assertEquals(field, error.fieldName);
        assertEquals(message, error.message);
    }

    @Test
    public void loginFormRejectsEmptyAndMalformedEmailAndPassesAGoodOne() {
        Context context = RuntimeEnvironment.getApplication();
        Form frm = new Form();
        // The "whitefields" control set decides which control class each field gets, as checked
        // below.
        frm.controlset = "whitefields";
        frm.addField(new StringField("mail", "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .setCaption("").setPlaceholder("email_address").addValidator(new NotemptyValidator())
                .addValidator(new EmailValidator()));
        frm.addField(new StringField("password", "").setInputType(129).setCaption("")
                .setPlaceholder("enter_password").addValidator(new NotemptyValidator())
                .addValidator(new TrimValidator()));
        // Creates the field controls; the control fields read below are only available after this
        // call.
        frm.createYlayouts(context);

        assertTrue(frm.getField("mail").control instanceof com.elbetec.praxis_app.form.whitefields.StringControl);
        EditText mail = editText(frm.getField("mail").control);
        EditText password = editText(frm.getField("password").control);
        // The input type set on the field must reach the EditText unchanged.
        assertEquals(129, password.getInputType());

        // The password is filled first, so only the mail field can produce the errors that follow.
        password.setText("geheim");
        // An empty address fails NotemptyValidator with "is_empty" rather than an email error.
        assertFirstError(frm, "mail", "is_empty");
        mail.setText("max.mustermann@");
        assertFirstError(frm, "mail", "email_invalid");
        // An address with a domain but no dot after it is still rejected.
        mail.setText("max.mustermann@praxis");
        assertFirstError(frm, "mail", "email_invalid");

        mail.setText(" max.mustermann@praxis.de ");
        frm.validate();
        assertTrue(frm.isValid());
        // The padded address passes, and its stored value comes back without the surrounding
        // spaces.
        assertEquals("max.mustermann@praxis.de", frm.getValues().get("mail"));
        assertEquals("geheim", frm.getValues().get("password"));
    }
}
