package com.elbetec.praxis_app.form.field;

/**
 * Yes/no choice with the value "true" or "false".
 */
public class CheckboxField extends Field {
    public boolean required = false;
    public CheckboxField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.CheckboxControl";
    }
    /**
     * Marks a box that has to be ticked; NotcheckedValidator does the check.
     */
    public CheckboxField isRequired(boolean required) {
        this.required = required;
        return this;
    }
}
