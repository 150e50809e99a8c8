/*
 * Shows a field's value as one block of text on a transparent background, with no caption and no
 * interaction. createUI builds the text label and setField puts the value into it, so createUI
 * must run first.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class InfoControl extends Control {
  private TextLabel textView;

  public InfoControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();
    // This overrides the white background from Control.createUI.
    this.setBackgroundColor(Color.TRANSPARENT);

    LayoutNode layout = this.getLayout();
    // Column direction with stretch makes the label span the full width inside 16 dp side padding
    // and 5 dp vertical padding.
    layout.setFlexDirection(YogaFlexDirection.COLUMN);
    layout.setAlignItems(YogaAlign.STRETCH);
    layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    layout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));

    // Unlike the other controls, this label gets no applyStyles call.
    this.textView = new TextLabel(this.getContext());
    layout.appendChild(this.textView);

  }

  @Override
  public void setField(final Field field) {
    super.setField(field);
    this.textView.setLabelText(this.field.value);
  }
}
