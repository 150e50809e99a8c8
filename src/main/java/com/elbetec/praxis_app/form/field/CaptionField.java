package com.elbetec.praxis_app.form.field;

/**
 * Section heading. The control shows the translated name in upper case; it holds no value.
 */
public class CaptionField extends Field {
    public CaptionField(String name) {
        super(name, "");
        controlClass = "com.elbetec.praxis_app.form.control.CaptionControl";
        noValue = true;
    }
}
