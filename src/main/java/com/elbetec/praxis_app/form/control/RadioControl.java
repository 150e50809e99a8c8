/*
 * Shows a single-choice field as a 100 dp caption beside a column of RadioListItem rows, one for
 * each entry in the RadioField's source. Each setField call marks the row whose value equals the
 * field's value. Tapping a row makes its value the field's value and checks only that row. The
 * items list is the state that setField fills and selectItem reads.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.RadioField;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.ArrayList;

public class RadioControl extends Control {
  protected TextLabel captionLbl;
  protected LayoutNode itemsContainer;

  public RadioControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    LayoutNode layout = this.getLayout();
    layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    layout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));

    layout.setFlexDirection(YogaFlexDirection.ROW);
    // FLEX_START keeps the caption at the top when the item column is taller than it.
    layout.setAlignItems(YogaAlign.FLEX_START);

    this.captionLbl = new TextLabel(this.getContext());
    this.captionLbl.setWidth(DisplayUtils.dpToPxInt(100));
    this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
    this.captionLbl.applyStyles("label.black");
    layout.appendChild(this.captionLbl);

    this.itemsContainer = new LayoutNode(this.getContext());
    layout.appendChild(this.itemsContainer);
    this.itemsContainer.setFlexDirection(YogaFlexDirection.COLUMN);
    this.itemsContainer.setAlignItems(YogaAlign.STRETCH);
    this.itemsContainer.setFlex(1F);
    // The negative vertical margin pulls the item column 4 dp into the row's top and bottom
    // padding.
    this.itemsContainer.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-4));

  }

  protected ArrayList<RadioListItem> items = new ArrayList<RadioListItem>();

  @Override
  public void setField(final Field field) {
    super.setField(field);

    // A field named "risk_patient" hides the caption with display NONE, which also removes its 100
    // dp width from the layout.
    if (field.name.equals("risk_patient")) {
      this.captionLbl.setDisplay(YogaDisplay.NONE);
    } else {
      this.captionLbl.setLabelText(field.getCaption());
    }

    if (field instanceof RadioField) {
      RadioField radioField = (RadioField) field;
      if (radioField.source != null) {
        // items are built only once; later calls just update the checked state
        if (this.items.size() == 0) {
          for (String value : radioField.source) {
            RadioListItem listItem = new RadioListItem(this.getContext());
            this.itemsContainer.appendChild(listItem.getLayout());

            // Example: translateFormat "opt_#1#" and the value "a" give the resource key "opt_a",
            // and its string becomes the caption.
            if (radioField.useValues) {
              String caption = radioField.translateFormat;

              caption = caption.replace("#1#", value);

              caption = AppHelper.getString(caption);

              listItem.setCaption(caption);

            } else {
              listItem.setCaption(value);

            }
            // The raw source string is stored on the item for matching in setField and for writing
            // back in selectItem.
            listItem.value = value;
            listItem.setOnClickListener(view -> this.selectItem(view));

            this.items.add(listItem);
          }
        }
        for (RadioListItem item : this.items) {
          // A field value that matches no item leaves every item unchecked.
          if (radioField.value.equals(item.value)) {
            item.setChecked(true);
          } else {
            item.setChecked(false);
          }
        }

      }

    }
  }

  private void selectItem(View view) {
    RadioListItem clickedItem = (RadioListItem) view;
    for (RadioListItem item : this.items) {
      // The rows themselves are compared, so exactly the tapped row is checked and the rest are
      // cleared.
      if (item.equals(clickedItem)) {
        this.field.value = item.value;
        item.setChecked(true);

      } else {
        item.setChecked(false);

      }
    }
  }
}
