/*
 * List cell for adding a patient. It is a centred row: the localized "patient_add" label takes the
 * free width with flex 1, and a 24 by 24 dp icon label sits at the right, pulled outward by
 * negative margins. calcSize lays the cell out at the given width, then sets its height to the
 * content height plus 10 dp.
 */
package com.elbetec.praxis_app.settings.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class AddPatientCell extends CellWithMargin
{

  public AddPatientCell(final Context context) {
    super(context);
    contLo.setFlexDirection(YogaFlexDirection.ROW);
    contLo.setAlignItems(YogaAlign.CENTER);
    TextLabel lbl = new TextLabel(this.getContext());
    contLo.appendChild(lbl);
    lbl.applyStyles("label.black");
    lbl.setLabelText(AppHelper.getString("patient_add"));
    lbl.setFlex(1.0f);
      TextLabel iconLabel = new TextLabel(this.getContext());
      contLo.appendChild(iconLabel);
      iconLabel.applyStyles("label.icon.colored");
      iconLabel.setWidth(DisplayUtils.dpToPxInt(24));
      iconLabel.setHeight(DisplayUtils.dpToPxInt(24));
      iconLabel.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-5));
      iconLabel.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-3));
      iconLabel.setLabelText("\ue148");
  }

  @Override
  public void calcSize(int w) {
      // The 10 dp height here is only provisional; the next line applies the final height from the
      // measured content.
      rootLo.calculateLayout(w, DisplayUtils.dpToPxInt(10));
      rootLo.applyWithHeight(((int)contLo.getLayoutHeight()) + DisplayUtils.dpToPxInt(10));
  }
}
