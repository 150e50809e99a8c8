package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

/**
 * Form field for the location ids of one hand, shown by RheumaHandControl. mirrored selects the
 * left hand.
 */
public class RheumaHandField extends RheumaFootField {

  public RheumaHandField(String name, boolean mirrored) {
    super(name, mirrored);
    this.controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaHandControl";
  }
}
