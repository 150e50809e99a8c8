package com.elbetec.praxis_app.form.field;

/**
 * Empty row that only adds vertical space; it holds no value.
 */
public class SpacerField extends Field {
    /**
     * Height in dp.
     */
    public int height = 20;
    public SpacerField(String name) {
        super(name, "");
        controlClass = "com.elbetec.praxis_app.form.control.SpacerControl";
        noValue = true;
    }
    public SpacerField(String name, int height) {
        this(name);
        this.height = height;
    }
}
