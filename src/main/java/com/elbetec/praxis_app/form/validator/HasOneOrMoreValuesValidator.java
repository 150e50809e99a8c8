/*
 * Validator that passes only a ListField whose values list is non-null and non-empty; every other
 * case returns the "is_empty" key.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;

/**
 * For multiple-choice lists: at least one entry must be chosen.
 */
public class HasOneOrMoreValuesValidator implements Validator {
    public HasOneOrMoreValuesValidator() {
    }
    @Override
    public String isValid(Field field, Form form) {
        // Any field that is not a ListField falls through to the error, so this validator on
        // another field type always fails.
        if (field instanceof ListField) {
            ListField listField = (ListField) field;
            if (listField.values != null && !listField.values.isEmpty()) return null;
        }
        return "is_empty";
    }
}
