package com.elbetec.praxis_app.form.field;

/**
 * Shows its value as text; it is not one of the form's values.
 */
public class InfoField extends Field {
    public InfoField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.InfoControl";
        noValue = true;
    }
}
