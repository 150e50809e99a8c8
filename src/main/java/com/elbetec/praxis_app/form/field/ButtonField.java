package com.elbetec.praxis_app.form.field;

/**
 * Row that opens the activity named after the field, e.g. "changePassword" opens
 * ChangePasswordActivity; it holds no value.
 */
public class ButtonField extends Field {
    public ButtonField(String name) {
        super(name, "");
        controlClass = "com.elbetec.praxis_app.form.control.ButtonControl";
        noValue = true;
    }
}
