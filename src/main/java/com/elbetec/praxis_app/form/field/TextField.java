/*
 * Field for multi-line free text, shown by the control named through its TextControl class name.
 */
package com.elbetec.praxis_app.form.field;

/**
 * Multi-line free text.
 */
public class TextField extends Field {
    public TextField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.TextControl";
    }
}
