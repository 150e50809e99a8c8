/*
 * Draws one therapy row: an icon, then a column with the therapy name above the patient's full
 * name, and an arrow icon pinned to the right edge. With no therapy, the row shows two localized
 * placeholder texts instead and hides the arrow.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.therapies.models.Therapy;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class TherapyCell extends CellWithMargin {

	private TextLabel arrowLbl;
	private TextLabel lblTherapieName;
	private TextLabel lblPatientName;
	
	public TherapyCell(Context context) {
		super(context);
		
		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);
		
		// The -2dp left margin moves the icon slightly left, and the 10dp right margin leaves a
		// gap before the text column.
		TextLabel iconLbl = new TextLabel(getContext());
		iconLbl.applyStyles("label.icon.colored");
		contLo.appendChild(iconLbl);
		iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
		iconLbl.setHeight(DisplayUtils.dpToPxInt(24));
		iconLbl.setMargin(YogaEdge.LEFT,DisplayUtils.dpToPxInt(-2));
		iconLbl.setMargin(YogaEdge.RIGHT,DisplayUtils.dpToPxInt(10));
		iconLbl.setLabelText("");

		// Has no flex set, unlike the text columns in the other cells, so its width comes from its
		// content.
		LayoutNode textLo = new LayoutNode();
		contLo.appendChild(textLo);
		textLo.setFlexDirection(YogaFlexDirection.COLUMN);
		textLo.setAlignContent(YogaAlign.STRETCH); 
	
		lblTherapieName = new TextLabel(context);
		// Each label takes the full width of the text column, so both lines line up on the left.
		lblTherapieName.setWidthPercent(100);
		textLo.appendChild(lblTherapieName);
		lblTherapieName.applyStyles("label.header2");

		lblPatientName = new TextLabel(context);
		lblPatientName.setWidthPercent(100);
		textLo.appendChild(lblPatientName);
		lblPatientName.applyStyles("label.birthday");
		
		arrowLbl = new TextLabel(getContext());
		contLo.appendChild(arrowLbl);
		arrowLbl.applyStyles("label.icon.gray");
		// Absolute positioning keeps the arrow out of the row flow, so it sits at the right edge
		// and takes no width from the text column.
		arrowLbl.setPositionType(YogaPositionType.ABSOLUTE);
		arrowLbl.setPosition(YogaEdge.RIGHT, 0); 
		arrowLbl.setWidth(DisplayUtils.dpToPxInt(24));
		arrowLbl.setHeight(DisplayUtils.dpToPxInt(24));
		arrowLbl.setLabelText("");
		
		
	
	}

	/**
	 * A null therapy fills both labels from the "therapy_no_items" and "therapy_contact_doctor"
	 * string resources and hides the arrow. For any other therapy, getPatient() must not return
	 * null, because getFullName() is called on it directly.
	 */
	public void setTherapy(Therapy therapy) {
		if (therapy == null) {
			lblTherapieName.setLabelText(AppHelper.getString("therapy_no_items"));
			lblPatientName.setLabelText(AppHelper.getString("therapy_contact_doctor"));
			arrowLbl.hide();
		} else {
			lblTherapieName.setLabelText(therapy.getName());
			lblPatientName.setLabelText(therapy.getPatient().getFullName());
		}
		
	}
}
