/*
 * Shows one message row: a gray date above a bold message in a text column that fills the row,
 * followed by an arrow icon at the right.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class TherapyMessageCell extends CellWithMargin {

	private TextLabel arrowLbl;
	private TextLabel dateLbl;
	private TextLabel messageLbl;
	
	public TherapyMessageCell(Context context) {
		super(context);
		
		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);
		
		LayoutNode textLo = new LayoutNode();
		// Flex 1 gives the text column all width the arrow leaves, so long messages wrap before
		// reaching the arrow.
		textLo.setFlex(1);

		textLo.setFlexDirection(YogaFlexDirection.COLUMN);
		textLo.setAlignItems(YogaAlign.STRETCH);
		contLo.appendChild(textLo);

		dateLbl = new TextLabel(getContext());
		dateLbl.applyStyles("label.gray");
		textLo.appendChild(dateLbl);
		
		messageLbl = new TextLabel(getContext());
		messageLbl.applyStyles("label.header2.black");
		textLo.appendChild(messageLbl);
		
		arrowLbl = new TextLabel(getContext());
		arrowLbl.applyStyles("label.icon.gray");
		contLo.appendChild(arrowLbl);
		arrowLbl.setWidth(DisplayUtils.dpToPxInt(24));
		arrowLbl.setHeight(DisplayUtils.dpToPxInt(24));
		// Moves the arrow 8dp past the right edge of the row, the same as in the header cell.
		arrowLbl.setMargin(YogaEdge.RIGHT,DisplayUtils.dpToPxInt(-8));
		arrowLbl.setLabelText("");

	}

	/**
	 * Sets both lines together. Only the message label is marked dirty afterwards.
	 */
	public void setTexts(String date, String message) {
		dateLbl.setLabelText(date);
		messageLbl.setLabelText(message);
		messageLbl.dirty();
	}
}
