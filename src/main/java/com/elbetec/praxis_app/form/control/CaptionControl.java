/*
 * Shows a section heading: a transparent row with one dark-coloured label. Its text is the string
 * resource named by the field's name, upper-cased. createUI builds the label and setField fills
 * it, so createUI must come first.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaNode;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class CaptionControl extends Control {
  private TextLabel captionLbl;

  public CaptionControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();
    // This overrides the white background that Control.createUI has just set.
    this.setBackgroundColor(Color.TRANSPARENT);

    YogaNode layout = this.getLayout();
    layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    layout.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
    // The top padding is 20 dp against 10 dp below, which adds extra space above the heading.
    layout.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(20));
    layout.setFlexDirection(YogaFlexDirection.ROW);
    layout.setAlignItems(YogaAlign.CENTER);

    this.captionLbl = new TextLabel(this.getContext());
    this.captionLbl.applyStyles("label.darkColored");
    this.getLayout().appendChild(this.captionLbl);
    this.captionLbl.setFlex(1F);

  }

  @Override
  public void setField(final Field field) {
    super.setField(field);

    Log.d("Form.Control", "setting text: " + this.field.name);
    // The field name itself is the resource key, with no "nform_" prefix as in ButtonControl;
    // toUpperCase uses the default locale.
    this.captionLbl.setLabelText(AppHelper.getString(this.field.name).toUpperCase());
  }
}
