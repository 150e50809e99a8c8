/*
 * Shows a form row with a caption and a trailing icon; tapping it starts an activity whose class
 * is derived from a ButtonField's name. createUI builds the row and registers the click listener.
 * setField stores the field and fills the caption from a string resource keyed by "nform_" plus
 * the field name. setField writes into the caption label that createUI creates, so createUI has to
 * run first.
 */
package com.elbetec.praxis_app.form.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaNode;
import com.elbetec.praxis_app.form.field.ButtonField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class ButtonControl extends Control {
  private TextLabel captionLbl;
  String TAG = "ButtonControl";

  public ButtonControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    YogaNode layout = this.getLayout();
    // There are 16 dp of padding on each side and 10 dp above and below. With a ROW direction and
    // centred items, the caption and the icon share one vertical centre line.
    layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    layout.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
    layout.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
    layout.setFlexDirection(YogaFlexDirection.ROW);
    layout.setAlignItems(YogaAlign.CENTER);

    this.captionLbl = new TextLabel(this.getContext());
    this.captionLbl.applyStyles("label");
    this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
    this.getLayout().appendChild(this.captionLbl);
    // Flex 1 lets the caption take all the width that the fixed 24 dp icon leaves, which pushes
    // the icon to the right edge.
    this.captionLbl.setFlex(1F);

    TextLabel iconLbl = new TextLabel(this.getContext());
    iconLbl.applyStyles("label.icon.gray");
    this.getLayout().appendChild(iconLbl);
    iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
    iconLbl.setHeight(DisplayUtils.dpToPxInt(24));
    // The negative 8 dp right margin pulls the icon into the row's 16 dp right padding.
    iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-8));
    iconLbl.setLabelText("");
    
    this.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.d(TAG, "click, click, click");
        final Field field = ButtonControl.this.field;
        // Only ButtonField fields launch anything; any other field, or none, makes the tap just
        // log.
        if (field != null && field instanceof ButtonField) {
          ButtonField buttonField = (ButtonField) field;
          // the activity class is derived from the button field's name
          String name = StringHelper.ucfirst(buttonField.name) + "Activity";
          // Example: a field named "changePassword" gives "ChangePasswordActivity", and only that
          // name gets the account package prefix. Any other name is passed to Class.forName as it
          // stands.
          if (name.equals("ChangePasswordActivity"))
            name = "com.elbetec.praxis_app.account.activities." + name;
          Log.d(TAG, "Name: " + name);
          try {
            // Any failure is caught and only logged, so the tap shows nothing; this includes an
            // unknown class name and a context that is not an Activity (ClassCastException).
            Class<?> cls = Class.forName(name);

            // The started activity reports back to the hosting Activity with request code 1.
            Intent intent = new Intent(ButtonControl.this.getContext(), cls);
            ((Activity) ButtonControl.this.getContext()).startActivityForResult(intent, 1);
          } catch (Exception e) {
            Log.d(TAG, e.toString());
          }
        }
      }
    });
    
  }

  @Override
  public void setField(final Field field) {
    super.setField(field);
    // This reads this.field, so it relies on super.setField having stored the field first; for
    // example, a field named "logout" looks up "nform_logout".
    this.captionLbl.setLabelText(AppHelper.getString("nform_" + this.field.name));
  }
}
