/*
 * Builds a header row with 20dp of space above it: an optional leading icon, a text column with a
 * bold title and an optional gray second line, and an optional trailing arrow. Callers set what is
 * shown with setIconsState and setTexts, and calcSize sets the row height from the laid-out
 * content.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class TherapyHeaderCell extends CellWithMargin {

	private TextLabel iconLbl;
	private TextLabel nameLbl;
	private TextLabel patientLbl;
	private TextLabel arrowLbl;

	
	public TherapyHeaderCell(Context context) {
		super(context);
		
		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);
		contLo.setMargin(YogaEdge.TOP,DisplayUtils.dpToPxInt(20));

		iconLbl = new TextLabel(getContext());
		iconLbl.applyStyles("label.icon.colored");
		contLo.appendChild(iconLbl);
		iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
		iconLbl.setHeight(DisplayUtils.dpToPxInt(24));
		iconLbl.setMargin(YogaEdge.LEFT,DisplayUtils.dpToPxInt(-2));
		iconLbl.setMargin(YogaEdge.RIGHT,DisplayUtils.dpToPxInt(10));
		iconLbl.setLabelText("");

		LayoutNode textLo = new LayoutNode();
		// Flex 1 lets the text column take all width the icon and arrow leave, which pushes the
		// arrow to the right end.
		textLo.setFlex(1);

		textLo.setFlexDirection(YogaFlexDirection.COLUMN);
		textLo.setAlignItems(YogaAlign.STRETCH);
		contLo.appendChild(textLo);

		nameLbl = new TextLabel(getContext());
		nameLbl.applyStyles("label.header2.black");
		textLo.appendChild(nameLbl);

		patientLbl = new TextLabel(getContext());
		patientLbl.applyStyles("label.gray");
		textLo.appendChild(patientLbl);

		arrowLbl = new TextLabel(getContext());
		arrowLbl.applyStyles("label.icon.gray");
		contLo.appendChild(arrowLbl);
		arrowLbl.setWidth(DisplayUtils.dpToPxInt(24));
		arrowLbl.setHeight(DisplayUtils.dpToPxInt(24));
		// The negative right margin moves the arrow 8dp past the row's right edge.
		arrowLbl.setMargin(YogaEdge.RIGHT,DisplayUtils.dpToPxInt(-8));
		arrowLbl.setLabelText("");

	}
	
	@Override
	public void calcSize(int width) {
		rootLo.calculateLayout(width, DisplayUtils.dpToPxInt(10));
		rootLo.applyWithHeight((int)contLo.getLayoutHeight()+DisplayUtils.dpToPxInt(40));
	}

	/**
	 * b shows or hides the leading icon, and c does the same for the arrow. With YogaDisplay.NONE
	 * the node is left out of layout, so its space closes up.
	 */
	public void setIconsState(boolean b, boolean c) {
		if (b) {
			iconLbl.setDisplay(YogaDisplay.FLEX);
		} else {
			iconLbl.setDisplay(YogaDisplay.NONE);
		}
		if (c) {
			arrowLbl.setDisplay(YogaDisplay.FLEX);
		} else {
			arrowLbl.setDisplay(YogaDisplay.NONE);
       	}
	}

	/**
	 * A null text2 hides the second line. A non-null value sets it and switches it back to FLEX,
	 * so a line hidden by an earlier null call appears again.
	 */
	public void setTexts(String text1, String text2) {
		nameLbl.setLabelText(text1);
        nameLbl.dirty();
		if (text2 != null) {
	        patientLbl.setLabelText(text2);
	        patientLbl.dirty();
	        patientLbl.setDisplay(YogaDisplay.FLEX);
		} else {
			patientLbl.setDisplay(YogaDisplay.NONE);
		}
	}
}
