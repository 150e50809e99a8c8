/*
 * Builds the form control for the foot field: a padded, centred column holding a RheumaFootView up
 * to 288 dp wide. setField hands the view the field's set and mirrored flag, so taps change the
 * field's set directly.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

public class RheumaFootControl extends Control {

  private RheumaFootView footView;

  public RheumaFootControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();
    LayoutNode node = this.getLayout();
    node.setPadding(YogaEdge.HORIZONTAL,DisplayUtils.dpToPxInt(16));
    node.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(10));
    node.setFlexDirection(YogaFlexDirection.COLUMN);
    node.setAlignItems(YogaAlign.CENTER);

    LayoutNode footnode = new LayoutNode(getContext());
    node.appendChild(footnode);
    footnode.setWidthPercent(100);
    footnode.setMaxWidth(DisplayUtils.dpToPxInt(288));

    this.footView = new RheumaFootView(getContext());
    LayoutNode innerfootnode = new LayoutNode(this.footView);
    footnode.appendChild(innerfootnode);
    innerfootnode.setWidthPercent(100);
    // Height is 490/360 of the width, so at the 288 dp cap the foot is 392 dp high.
    innerfootnode.setAspectRatio(360/490f);


  }
  @Override
  public void setField(Field field) {
    super.setField(field);
    // Any other field type leaves the view as it was.
    if (!(field instanceof RheumaFootField)) {
      return;
    }
    RheumaFootField rff = (RheumaFootField) field;
    // The same set object, so view toggles go straight into the field.
    this.footView.values = rff.values;
    RheumaFootView rfo = (RheumaFootView) this.footView;
    // The flag decides both the horizontal flip and which id property the view reads.
    rfo.mirrored = rff.mirrored;
    this.footView.invalidate();
  }
}
