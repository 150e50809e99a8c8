package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Checks the minimum and maximum length of a field's value. A null value counts as empty.
 */
public class LengthValidator implements Validator {
    private final int min, max;
    public LengthValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }
    @Override
    public String isValid(Field field, Form form) {
        int length = field.value == null ? 0 : field.value.length();
        if (length < min) return "too_short";
        if (length > max) return "too_long";
        return null;
    }
}
