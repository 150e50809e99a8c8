package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * For checkboxes that must be ticked: only the value "true" passes.
 */
public class NotcheckedValidator implements Validator {
    public NotcheckedValidator() {
    }
    @Override
    public String isValid(Field field, Form form) {
        if ("true".equals(field.value)) return null;
        return "not_checked";
    }
}
