package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * One check on a field. Returns null when the value is valid, otherwise the error key that
 * Form.getFirstErrorString turns into a message. Lambdas and method references are passed as
 * validators.
 */
public interface Validator {
    String isValid(Field field, Form form);
}
