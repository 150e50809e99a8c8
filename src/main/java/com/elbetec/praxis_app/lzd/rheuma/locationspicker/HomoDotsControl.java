/*
 * Builds the form control for the figure field: a padded, centred column holding a row of two side
 * captions above a HomoDotsView, both capped at 280 dp wide. setField hands the view the field's
 * own value set, so taps on the view change that set directly, and HomoDotsActivity later reads it
 * when saving.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class HomoDotsControl extends Control {

  private HomoDotsView homodotsView;

  public HomoDotsControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();
    LayoutNode node = this.getLayout();
    node.setPadding(YogaEdge.HORIZONTAL,DisplayUtils.dpToPxInt(16));
    node.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(10));
    node.setFlexDirection(YogaFlexDirection.COLUMN);
    node.setAlignItems(YogaAlign.CENTER);


    LayoutNode labelnode = new LayoutNode(getContext());
    node.appendChild(labelnode);
    labelnode.setFlexDirection(YogaFlexDirection.ROW);
    // Caption row is 20 dp high; 45 dp for the first label, 200 dp margin and 35 dp for the second
    // add up to 280 dp, so at full width the second label ends at the row's right edge.
    labelnode.setHeight(DisplayUtils.dpToPxInt(20));
    labelnode.setWidthPercent(100);
    labelnode.setMaxWidth(DisplayUtils.dpToPxInt(280));


    TextLabel li = new TextLabel(getContext());
    labelnode.appendChild(li);
    li.setLabelText("rechts");
    li.setWidth(DisplayUtils.dpToPxInt(45));
    li.applyStyles("label.colored");

    TextLabel re = new TextLabel(getContext());
    labelnode.appendChild(re);
    re.setLabelText("links");
    re.setWidth(DisplayUtils.dpToPxInt(35));
    re.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(200));
    re.applyStyles("label.colored");


    LayoutNode homodotsnode = new LayoutNode(getContext());
    node.appendChild(homodotsnode);
    homodotsnode.setWidthPercent(100);
    homodotsnode.setMaxWidth(DisplayUtils.dpToPxInt(280));

    this.homodotsView = new HomoDotsView(getContext());
    LayoutNode innerhomodotsnode = new LayoutNode(this.homodotsView);
    homodotsnode.appendChild(innerhomodotsnode);
    innerhomodotsnode.setWidthPercent(100);
    // Height follows width in the ratio 431 to 263, the drawing width HomoDotsView scales by; at
    // 280 dp wide the figure is about 458.9 dp high.
    innerhomodotsnode.setAspectRatio(263/431f);


  }
  @Override
  public void setField(Field field) {
    super.setField(field);
    // Any other field type leaves the view as it was.
    if (!(field instanceof HomoDotsField)) {
      return;
    }
    HomoDotsField hdf = (HomoDotsField) field;
    // The same set object, not a copy, so view toggles are field changes; invalidate redraws with
    // the new set.
    this.homodotsView.values = hdf.values;
    this.homodotsView.invalidate();
  }
}
