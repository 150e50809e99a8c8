/*
 * A validator that lets empty or blank values pass and otherwise requires an email-shaped value.
 * It returns the message key "email_invalid" on a mismatch.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

public class EmailValidator implements Validator {
    public EmailValidator() {
    }
    @Override
    public String isValid(Field field, Form form) {
        String value = field.value;
        // Blank input passes, so this check does not enforce that a value is present.
        if (value == null || value.trim().equals("")) return null;
        String check = "^[_A-Za-z0-9!#$%&\\\\'*+\\-\\/=?^_`.{|}~]+(\\.[_A-Za-z0-9!#$%&\\'*+\\-\\\\/=?^_`.{|}~]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,6})$";
        // String.matches must match the whole value, not just part of it.
        if (value.matches(check)) {
            return null;
        } else {
            return "email_invalid";
        }
    }
}
