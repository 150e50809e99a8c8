/*
 * Base for form row controls: a LayoutHost that builds its UI when attached to a layout and holds
 * the Field it displays. Subclasses override createUI and call super first to get the white column
 * defaults. They also override setField and call super first, so this.field is set before they
 * read it.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutHost;

public class Control extends LayoutHost {
  protected static final String TAG = "Form.Control";

  public Field field;

  public Control(Context context) {
    super(context);
  }

  @Override
  public void onAttachToLayout() {
    // createUI runs on attach and subclasses create their labels there, so their setField must
    // come after attach.
    this.createUI();
  }

  protected void createUI() {
    this.setBackgroundColor(Color.WHITE);

    this.layout.setFlexDirection(YogaFlexDirection.COLUMN);

    this.layout.setAlignItems(YogaAlign.STRETCH);

    // The bottom margin leaves a gap between stacked rows that scales with screen density.
    this.layout.setMargin(YogaEdge.BOTTOM, DisplayUtils.getDensityScale());

    // Turning clipping off lets children draw outside this control's bounds.
    this.setClipChildren(false);
  }

  public void setField(final Field field) {
    this.field = field;
  }
}
