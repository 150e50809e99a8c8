/*
 * Shows a list-choice field as a caption, a one-line right-aligned value and a trailing icon.
 * Tapping the row starts ListVariantsActivity for a result and passes the field's settings and
 * data source as Intent extras. setField takes the value text from the single value, from the
 * selected set, or from a fixed valueCaption. The result goes to the hosting Activity with request
 * code 1, and this control does not read it.
 */
package com.elbetec.praxis_app.form.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.google.gson.Gson;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.ArrayList;
import java.util.HashSet;

public class ListControl extends Control {
  protected TextLabel captionLbl;
  protected TextLabel valueLbl;

  public ListControl(Context context) {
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
    this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
    this.captionLbl.applyStyles("label.black");
    layout.appendChild(this.captionLbl);

    this.valueLbl = new TextLabel(this.getContext());
    // An end ellipsis with one line at most keeps long values from wrapping, and flex 1 gives the
    // value the width between the caption and the icon.
    this.valueLbl.getTextView().setEllipsize(TextUtils.TruncateAt.END);
    this.valueLbl.getTextView().setMaxLines(1);

    this.valueLbl.applyStyles("label.rightAligned");
    this.valueLbl.setFlex(1F);

    layout.appendChild(this.valueLbl);

    TextLabel iconLbl = new TextLabel(this.getContext());
    iconLbl.applyStyles("label.icon.gray");
    layout.appendChild(iconLbl);
    iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
    iconLbl.setHeight(DisplayUtils.dpToPxInt(24));
    // The negative 8 dp right margin pulls the icon into the row's right padding.
    iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-8));
    iconLbl.setLabelText("");

    this.setOnClickListener(view -> this.openListVariants(view));

  }

  private void openListVariants(View view) {
    // Fields that are not a ListField make the tap do nothing.
    if (this.field instanceof ListField) {
      ListField listField = (ListField) this.field;

      Intent intent = new Intent(this.getContext(), ListVariantsActivity.class);
      // The activity gets the field's name and settings as separate extras, not the field object.
      intent.putExtra("field", listField.name);
      intent.putExtra("value", listField.value);
      intent.putExtra("canAdd", listField.canAdd);
      intent.putExtra("pickerTitle", listField.pickerTitle);
      intent.putExtra("filterTitle", listField.filterTitle);
      intent.putExtra("listCaption", listField.listCaption);
      intent.putExtra("listSubcaption", listField.listSubcaption);
      intent.putExtra("fieldPlaceholder", listField.addItemPlaceholder);
      intent.putExtra("isMultiple", listField.isMultiple);
      // For multiple selection the current set goes as JSON under "values"; for example, a set of
      // "a" and "b" becomes ["a","b"] in the set's iteration order.
      if (listField.isMultiple) {
        Gson gson = new Gson();
        String wert = gson.toJson(listField.values, HashSet.class);
        Log.d("Form.Control", "put values: " + wert);
        intent.putExtra("values", wert);
      }
      // Without a listSource, no source extras are added.
      if (listField.listSource != null) {
        // serializable sources travel as JSON, others are recreated from their class name
        if (listField.listSource.serializable) {
          Gson gson = new Gson();
          // Example: data "x","y" becomes the string ["x","y"], sent together with splitSeparator
          // and prefix.
          String wert = gson.toJson(listField.listSource.getData(), ArrayList.class);

          intent.putExtra("source", wert);
          intent.putExtra("splitSeparator", listField.listSource.splitSeparator);
          intent.putExtra("prefix", listField.listSource.prefix);

        } else {
          // Only the fully qualified class name is sent, not the source's data.
          String className = listField.listSource.getClass().getName();
          intent.putExtra("listSourceClass", className);

        }

      }

      ((Activity) this.getContext()).startActivityForResult(intent, 1);
    }

  }

  @Override
  public void setField(final Field field) {
    super.setField(field);

    String caption = field.getCaption();
    this.captionLbl.setLabelText(caption);
    if (this.field instanceof ListField) {
      ListField listField = (ListField) this.field;
      // One selected entry shows that entry and more than one shows the count, so three entries
      // show "3". An empty set leaves the label's text unchanged.
      if (listField.isMultiple) {
        if (listField.values.size() == 1) {
          this.valueLbl.setLabelText((CharSequence) listField.values.iterator().next());

        } else if (listField.values.size() > 1) {

          this.valueLbl.setLabelText("" + listField.values.size());
        }

      } else {
        this.valueLbl.setLabelText(this.field.value);

      }

      // A non-null valueCaption overrides any text set above.
      if (listField.valueCaption != null) {
        this.valueLbl.setLabelText(listField.valueCaption);
        Log.d("ListControl", this.valueLbl.toString());

      }
    }
  }
}
