package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Fails when the value starts or ends with whitespace.
 */
public class TrimValidator implements Validator {
    public TrimValidator() {
    }
    @Override
    public String isValid(Field field, Form form) {
        String value = field.value;
        if (value != null && !value.equals(value.trim())) return "not_trimmed";
        return null;
    }
}
