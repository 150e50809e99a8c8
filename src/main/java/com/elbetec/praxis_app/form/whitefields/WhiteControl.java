/*
 * Base layout for white-style controls: a transparent background and full width, capped at 360dp
 * and centred. A negative top margin of one density-scale unit (1dp) makes stacked controls
 * overlap by that much.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNodeJNIBase;
import com.elbetec.praxis_app.form.control.Control;

import app.form.layout.DisplayUtils;

public class WhiteControl extends Control {
  public WhiteControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    setBackgroundColor(Color.TRANSPARENT);

    YogaNodeJNIBase lo = getLayout();
    lo.setAlignSelf(YogaAlign.CENTER);
    lo.setWidthPercent(100);

    lo.setMaxWidth(DisplayUtils.dpToPxInt(360));
    lo.setMargin(YogaEdge.BOTTOM,0);
    lo.setMargin(YogaEdge.TOP, -DisplayUtils.getDensityScale());
  }

}
