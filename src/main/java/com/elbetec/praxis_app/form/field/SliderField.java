package com.elbetec.praxis_app.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice on a slider. The value is one of the source entries.
 */
public class SliderField extends Field {
    public List<String> source = new ArrayList<>();
    public SliderField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.SliderControl";
    }
    /**
     * Replaces the option list and keeps the caller's list itself.
     */
    public SliderField addSource(List<String> source) {
        this.source = source;
        return this;
    }
}
