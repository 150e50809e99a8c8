/*
 * Holds the selected foot location ids and whether the mirrored, left foot is shown, and names
 * RheumaFootControl as its control class.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import java.util.HashSet;
import java.util.Set;

public class RheumaFootField extends Field {
  public Set<String> values = new HashSet<>();
  public boolean mirrored = false;

  public RheumaFootField(String name, boolean mirrored) {

    super(name, "");
    this.mirrored = mirrored;
    this.controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaFootControl";
  }

  /**
   * Keeps the given set itself, not a copy, and passes it to an existing control so the view
   * redraws; returns this for chaining.
   */
  public RheumaFootField setValues(Set<String> v) {
    this.values = v;
    Control control = this.control;
    if (control != null) {
      control.setField(this);
    }
    return this;
  }

}
