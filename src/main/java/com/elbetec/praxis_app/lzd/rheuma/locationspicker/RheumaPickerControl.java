/*
 * Shows a form row with a caption, a right-aligned value and a trailing icon, and opens the picker
 * on a tap. setField fills the caption and shows either the placeholder or the count of chosen
 * locations. It runs again each time RheumaPickerField.setValues is called while a control is
 * attached. The tap sends the values to the picker as JSON written by Gson.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.google.gson.Gson;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

/**
 * Form row for a RheumaPickerField: its caption and the number of chosen locations. A tap opens
 * HomoDotsActivity with the field's name and values; the activity's result (request code 2) goes
 * back to the form's activity.
 */
public class RheumaPickerControl extends Control {
  private TextLabel captionLbl;
  private TextLabel valueLbl;

  public RheumaPickerControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    LayoutNode layout = this.getLayout();
    layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    layout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
    layout.setFlexDirection(YogaFlexDirection.ROW);
    layout.setAlignItems(YogaAlign.CENTER);

    this.captionLbl = new TextLabel(this.getContext());
    // The right margin keeps the caption apart from the value when the value fills the space next
    // to it.
    this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
    this.captionLbl.applyStyles("label.black");
    layout.appendChild(this.captionLbl);

    this.valueLbl = new TextLabel(this.getContext());
    this.valueLbl.applyStyles("label.rightAligned");
    // Flex 1 lets the value take all the space between the caption and the icon, so right
    // alignment pushes the count against the icon.
    this.valueLbl.setFlex(1F);
    layout.appendChild(this.valueLbl);

    TextLabel iconLbl = new TextLabel(this.getContext());
    iconLbl.applyStyles("label.icon.gray");
    layout.appendChild(iconLbl);
    iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
    iconLbl.setHeight(DisplayUtils.dpToPxInt(24));
    // The negative margin pulls the icon 8 dp into the row's 16 dp right padding.
    iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-8));
    iconLbl.setLabelText("\ue315");

    // Registered in createUI, before any field is set. openPicker does nothing until a
    // RheumaPickerField is attached.
    this.setOnClickListener(this::openPicker);
  }

  private void openPicker(View view) {
    // The context must be an Activity, because startActivityForResult is called on it.
    if (this.field instanceof RheumaPickerField) {
      RheumaPickerField pickerField = (RheumaPickerField) this.field;
      Intent intent = new Intent(this.getContext(), HomoDotsActivity.class);
      intent.putExtra("field", pickerField.name);
      // Gson writes the set as a JSON array of its strings, in the set's iteration order.
      intent.putExtra("values", new Gson().toJson(pickerField.values));
      ((Activity) this.getContext()).startActivityForResult(intent, 2);
    }
  }

  @Override
  public void setField(final Field field) {
    super.setField(field);
    this.captionLbl.setLabelText(field.getCaption());
    if (field instanceof RheumaPickerField) {
      RheumaPickerField pickerField = (RheumaPickerField) field;
      // For example, an empty set shows the field's placeholder and three values show "3".
      this.valueLbl.setLabelText(pickerField.values.isEmpty() ? field.getPlaceholder() : "" + pickerField.values.size());
      // Marked dirty because the text may now have a different width, so the row must be measured
      // again.
      this.valueLbl.dirty();
    }
  }
}
