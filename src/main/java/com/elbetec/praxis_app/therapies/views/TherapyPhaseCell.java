/*
 * Shows one therapy phase as a large black caption above a black details text, both stretched to
 * the cell width, with 20dp of vertical padding. The caption keeps 5dp of space below it.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.StringHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class TherapyPhaseCell extends CellWithMargin {

	private TextLabel captionLbl;
	private TextLabel detailsLbl;
	
	public TherapyPhaseCell(Context context) {
		super(context);
		
		
		contLo.setFlexDirection(YogaFlexDirection.COLUMN);
		contLo.setAlignItems(YogaAlign.STRETCH);
		contLo.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(20));
		
		captionLbl = new TextLabel(getContext());
		captionLbl.applyStyles("label.header1.black");
		captionLbl.setMargin(YogaEdge.BOTTOM,DisplayUtils.dpToPxInt(5));
		contLo.appendChild(captionLbl);
		
		detailsLbl = new TextLabel(getContext());
		detailsLbl.applyStyles("label.black");
		contLo.appendChild(detailsLbl);
	}

	/**
	 * Only the details text is HTML-decoded; the caption is shown as given. Both labels are marked
	 * dirty after their text changes.
	 */
	public void setTexts(String caption, String details) {
		captionLbl.setLabelText(caption);
		captionLbl.dirty();
		detailsLbl.setLabelText(StringHelper.htmlDecode(details));
		detailsLbl.dirty();
	}
	
	
}
