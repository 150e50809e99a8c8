package com.elbetec.praxis_app.form.field;

/**
 * The first failed check of a field, as Field.isValid reports it to the form.
 */
public class Errors {
    public String message, fieldName, caption, placeholder;
}
