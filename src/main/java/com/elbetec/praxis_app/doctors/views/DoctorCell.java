/*
 * List cell that shows a doctor's name above a gray address line. Both labels are appended to the
 * container layout inherited from CellWithMargin, and setDoctor fills them from a DoctorShortInfo.
 */
package com.elbetec.praxis_app.doctors.views;

import android.content.Context;
import android.widget.TextView;

import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;

import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

public class DoctorCell extends CellWithMargin {
  private TextView nameLbl;
  private TextView streetLbl;

  public DoctorCell(Context context) {
    super(context);

    this.nameLbl = new TextView(context);
    ThemeManager.getInstance2().applyStyle(this.nameLbl, "label.header2.black");
    this.nameLbl.setText(".");

    LayoutNode doctorNameLabel = new LayoutNode(this.nameLbl);

    // Labels appear in append order, so the name comes before the street label.
    contLo.appendChild(doctorNameLabel);

    this.streetLbl = new TextView(context);
    ThemeManager.getInstance2().applyStyle(this.streetLbl, "label.grayLabel");
    this.streetLbl.setText(".");

    LayoutNode doctorStreetLabel = new LayoutNode(this.streetLbl);

    contLo.appendChild(doctorStreetLabel);
  }

  public void setDoctor(DoctorShortInfo doctor) {
    nameLbl.setText(doctor.name);
    // Shows only the first address returned by DoctorShortInfo, even if the doctor has several.
    streetLbl.setText(doctor.getFirstAddress());
  }
}
