package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import java.util.HashSet;
import java.util.Set;

/**
 * Form field for the affected locations of a rheuma entry. Its control shows how many are chosen
 * and opens HomoDotsActivity to choose them.
 */
public class RheumaPickerField extends Field {
  public Set<String> values = new HashSet<>();

  public RheumaPickerField(String name, String value) {
    super(name, value);
    this.controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerControl";
  }

  public RheumaPickerField setValues(Set<String> v) {
    this.values = v;
    Control control = this.control;
    if (control != null) {
      control.setField(this);
    }
    return this;
  }
}
