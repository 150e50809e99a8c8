/*
 * A fixed 60 by 70 dp button that shows a large icon glyph in the caption label it inherits from
 * CaptionButton, with a small centered description below it. The constructor styles both labels.
 * The description is only added to the layout when the button is attached.
 */
package com.elbetec.praxis_app.form.control.smileys;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNodeJNIBase;
import com.facebook.yoga.YogaPositionType;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class Button extends CaptionButton {
	private TextLabel descriptionLbl;
	public Button(Context context) {
		super(context);
		captionLbl.applyStyles("label.iconCamera.iconSmiley");
		descriptionLbl = new TextLabel(getContext());
		descriptionLbl.applyStyles("label.verysmall.centered.gray01");
		// Turned off so the description text can draw past the button's bounds when it is wider
		// than 60 dp.
		setClipChildren(false);
	}

	@Override
	public void onAttachToLayout() {
		super.onAttachToLayout();
		layout.setHeight(DisplayUtils.dpToPxInt(70));
		layout.setWidth(DisplayUtils.dpToPxInt(60));
		layout.setAlignItems(YogaAlign.FLEX_START);
		// A relative position makes this button the reference box for the absolutely positioned
		// description below.
		layout.setPositionType(YogaPositionType.RELATIVE);

		// Label
		layout.appendChild(descriptionLbl);
		// Typed as the Yoga node to call the position setters; it is the same object as the
		// descriptionLbl field.
		YogaNodeJNIBase descriptionLbl = this.descriptionLbl;
		descriptionLbl.setPositionType(YogaPositionType.ABSOLUTE);
		descriptionLbl.setPosition(YogaEdge.LEFT, DisplayUtils.dpToPxInt(0));
		descriptionLbl.setPosition(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(0));
		descriptionLbl.setPosition(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(0));
		// Left and right 0 stretch the label across the full 60 dp width; top 40 with bottom 0
		// leaves it the lower 30 dp of the 70 dp height.
		descriptionLbl.setPosition(YogaEdge.TOP, DisplayUtils.dpToPxInt(40));
	}

	/**
	 * Recolors the icon glyph; setTextColor recolors the description instead.
	 */
	public void setColor(int color) {
		captionLbl.getTextView().setTextColor(color);
	}

	public void setDescription(String description) {
		descriptionLbl.setLabelText(description);
	}
	public void setIcon(String iconName) {
		captionLbl.setLabelText(iconName);
	}
	public void setTextColor(int color) {
		descriptionLbl.getTextView().setTextColor(color);
	}
}
