/*
 * Shows the heading of a single message: a gray date above a large black caption, both stretched
 * to the cell width, with 20dp of vertical padding.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class TherapyMessageDetailCell extends CellWithMargin {

	private TextLabel dateLbl;
	private TextLabel captionLbl;
	
	public TherapyMessageDetailCell(Context context) {
		super(context);
		contLo.setFlexDirection(YogaFlexDirection.COLUMN);
		contLo.setAlignItems(YogaAlign.STRETCH);
		contLo.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(20));

		dateLbl = new TextLabel(getContext());
		dateLbl.applyStyles("label.gray");
		contLo.appendChild(dateLbl);
		
		captionLbl = new TextLabel(getContext());
		captionLbl.applyStyles("label.header1.black");
		contLo.appendChild(captionLbl);
		
	}

	/**
	 * Sets the date and the caption together, then marks the caption dirty after its text change.
	 */
	public void setTexts(String date, String caption) {
		dateLbl.setLabelText(date);
		captionLbl.setLabelText(caption);
		captionLbl.dirty();
	}
	
}
