package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Context;

/**
 * Draws "homoHand.svg", drawn in the same 288 units wide space as the foot, and toggles point ids
 * on tap. When mirrored it shows the left hand.
 */
public class RheumaHandView extends RheumaFootView {

  public RheumaHandView(Context ctx)
  {
    super(ctx, "homoHand.svg");
  }
}
