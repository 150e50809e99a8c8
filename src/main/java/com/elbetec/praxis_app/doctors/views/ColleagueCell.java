/*
 * List cell with a single styled label, appended to the container layout inherited from
 * CellWithMargin, that setDoctor fills with a colleague's name.
 */
package com.elbetec.praxis_app.doctors.views;

import android.content.Context;
import android.widget.TextView;

import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

public class ColleagueCell extends CellWithMargin {
  private TextView colleaugeLbl;

  public ColleagueCell(Context context) {
    super(context);

    colleaugeLbl = new TextView(context);
    ThemeManager.getInstance2().applyStyle(colleaugeLbl, ".colleague.black");
    colleaugeLbl.setText(".");

    LayoutNode doctorNameLabel = new LayoutNode(colleaugeLbl);

    contLo.appendChild(doctorNameLabel);
  }

  /**
   * Takes a Colleague, not a doctor. A null argument throws when its name is read.
   */
  public void setDoctor(Colleague collegaue) {
    colleaugeLbl.setText(collegaue.name);
  }
}
