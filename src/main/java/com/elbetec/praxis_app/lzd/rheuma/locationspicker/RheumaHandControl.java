/*
 * Lays out a centered, padded column holding one node up to 288 dp wide, with a RheumaHandView
 * inside it at a fixed aspect ratio. setField passes the field's location set and mirrored flag to
 * that view; it uses handView, so createUI must have run first.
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

/**
 * Form control that hosts one RheumaHandView, at most 288 dp wide.
 */
public class RheumaHandControl extends Control {

  private RheumaHandView handView;

  public RheumaHandControl(Context context) {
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

    LayoutNode handnode = new LayoutNode(getContext());
    node.appendChild(handnode);
    handnode.setWidthPercent(100);
    handnode.setMaxWidth(DisplayUtils.dpToPxInt(288));

    this.handView = new RheumaHandView(getContext());
    LayoutNode innerhandnode = new LayoutNode(this.handView);
    handnode.appendChild(innerhandnode);
    innerhandnode.setWidthPercent(100);
    // Width to height is 360:490, so at the full 288 dp width the view is 288 × 490 / 360 = 392 dp
    // tall.
    innerhandnode.setAspectRatio(360/490f);


  }
  @Override
  public void setField(Field field) {
    super.setField(field);
    // Any other field type leaves the view showing its previous values and side.
    if (!(field instanceof RheumaHandField)) {
      return;
    }
    RheumaHandField rhf = (RheumaHandField) field;
    // Shares the field's set, so taps change what saveHandValues serializes. The mirrored flag
    // selects the flipped drawing and the "val_m" ids.
    this.handView.values = rhf.values;
    this.handView.mirrored = rhf.mirrored;
    // Redraws so the new set and side show at once.
    this.handView.invalidate();
  }
}
