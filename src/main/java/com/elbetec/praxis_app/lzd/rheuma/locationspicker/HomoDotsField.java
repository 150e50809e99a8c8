package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import java.util.HashSet;
import java.util.Set;

/**
 * Form field for the location ids checked on the body figure, shown by HomoDotsControl.
 */
public class HomoDotsField extends Field {
  public Set<String> values = new HashSet<>();

  public HomoDotsField(String name) {
    super(name, "");
    this.controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.HomoDotsControl";
  }

  public HomoDotsField setValues(Set<String> v) {
    // Keeps the caller's set; the control's view edits it in place.
    this.values = v;
    Control control = this.control;
    if (control != null) {
      control.setField(this);
    }
    return this;
  }
}
