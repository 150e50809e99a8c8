package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Used in compulsory fields. Null, empty and whitespace-only values fail.
 */
public class NotemptyValidator implements Validator {
    public NotemptyValidator() {
    }
    @Override
    public String isValid(Field field, Form form) {
        String value = field.value;
        if (value == null || value.trim().equals("")) return "is_empty";
        return null;
    }
}
