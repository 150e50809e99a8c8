/*
 * Renders a form field's name as a caption row with no background, white-control spacing and a
 * single dark-styled label that fills the row. The label stays empty until setField runs, which
 * passes the field's name through AppHelper.getString and shows the result.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaNode;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class CaptionControl extends WhiteControl {
  private TextLabel captionLbl;

  public CaptionControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    setBackgroundColor(0);

    YogaNode lo = getLayout();
    lo.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    lo.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
    lo.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(20));

    lo.setFlexDirection(YogaFlexDirection.ROW);
    lo.setAlignItems(YogaAlign.CENTER);

    captionLbl = new TextLabel(getContext());
    captionLbl.applyStyles("label.darkColored");
    getLayout().appendChild(captionLbl);
    // Flex 1 stretches the label across the row, so centring the text centres it within the whole
    // control.
    captionLbl.setFlex(1);
    captionLbl.setAlignContent(YogaAlign.CENTER);

    // View-level text alignment exists only from API 17 on, so older devices keep the label's
    // default alignment.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      captionLbl.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

  }

  @Override
  public void setField(Field f) {
    super.setField(f);
    Log.d("Form.Control", "setting text: " + field.name);
    captionLbl.setLabelText(AppHelper.getString(field.name));
  }

}
