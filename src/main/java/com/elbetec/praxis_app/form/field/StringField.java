package com.elbetec.praxis_app.form.field;

import android.text.InputType;

public class StringField extends Field {
    /**
     * Android input type of the text box, e.g. InputType.TYPE_CLASS_TEXT |
     * InputType.TYPE_TEXT_VARIATION_PASSWORD for a masked password.
     */
    public int inputType = InputType.TYPE_CLASS_TEXT;
    public StringField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.StringControl";
    }
    public StringField setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }
    /**
     * Called by the controls after each edit has been stored in value. Nothing in the app listens
     * for it.
     */
    public void triggerChange() {
    }
}
