/*
 * Edits a text field through an EditText placed in a bordered, flexible box inside a centred row.
 * Every text change writes the trimmed text into field.value, and a StringField is also notified
 * through triggerChange. setField sets the hint, text, input type and enabled state from the
 * field, and the watcher turns those settings back into field updates.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.StringField;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

public class StringControl extends WhiteControl {
  private EditText valueLbl;

  public StringControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    setFocusable(true);
    setFocusableInTouchMode(true);

    LayoutNode lo = getLayout();
    lo.setFlexDirection(YogaFlexDirection.ROW);
    lo.setAlignItems(YogaAlign.CENTER);

    ShadowImage shadowImage = new ShadowImage();
    // The border is one density-scale unit wide, which is 1dp in pixels, and takes its colour from
    // the theme's darkColored colour.
    shadowImage.borderWidth = DisplayUtils.getDensityScale();
    shadowImage.borderColor = ThemeManager.getInstance2().getColor2(".darkColored", "color");

    LayoutNode textLo = new LayoutNode(getContext());
    textLo.view.setBackground(shadowImage);
    textLo.setFlex(1);
    textLo.setFlexDirection(YogaFlexDirection.COLUMN);
    textLo.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(6));
    textLo.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(8));

    lo.appendChild(textLo);

    valueLbl = new EditText(getContext());
    // Every StringControl gives its EditText the same id. Saving is therefore switched off, so
    // restored instance state cannot overwrite a field's text with another control's value. Up and
    // left focus point back to the view itself, so directional navigation cannot move focus out in
    // those directions.
    valueLbl.setId(R.id.absolute);
    valueLbl.setSaveEnabled(false);
    valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
    valueLbl.setFocusableInTouchMode(true);
    valueLbl.setFocusable(true);
    valueLbl.setNextFocusUpId(R.id.absolute);
    valueLbl.setNextFocusLeftId(R.id.absolute);
    valueLbl.setGravity(Gravity.CENTER_VERTICAL);
    valueLbl.setPadding(0, 0, 0, 0);
    valueLbl.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void afterTextChanged(Editable s) {
            // This runs for each keystroke and also for setText in setField. Leading and trailing
            // spaces never reach field.value, so "  ab " is stored as "ab".
            if (field != null) {
              field.value = s.toString().trim();
              if (field instanceof StringField) {
                ((StringField) field).triggerChange();
              }
            }
          }
        });

    LayoutNode valueLo = new LayoutNode(valueLbl);
    valueLo.applyStyles("text-field");
    valueLo.setMinHeight(DisplayUtils.dpToPxInt(30));
    textLo.appendChild(valueLo);
  }

  @Override
  public void setField(Field f) {
    super.setField(f);
    valueLbl.setHint(f.getPlaceholder());
    valueLbl.setText(f.value);

    if (f instanceof StringField) {
      StringField stringField = (StringField) f;
      // The StringField's inputType replaces the plain-text default, and the text-field style is
      // applied again after the change.
      valueLbl.setInputType(stringField.inputType);
      ThemeManager.getInstance2().applyStyle(valueLbl, "text-field");
    }
    // Enabled state comes last, so it applies to any field type.
    valueLbl.setEnabled(f.enabled);
  }
}
