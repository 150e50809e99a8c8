/*
 * A tappable row that pairs a state icon with an option description. It remembers its option key
 * and its active flag, and setActive switches the icon glyph and style to match that flag.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class CheckboxViewRow extends YButton {
	private final static String TAG = "CheckboxViewRow:";

	public String key;
	public String val;

	/**
	 * Starts false; CheckboxView reads it to toggle the row and to collect the selected keys.
	 */
	public Boolean isActive;

	private final TextLabel iconLbl;
	private final TextLabel descLbl;

	public CheckboxViewRow(String key, String value, Context context) {
		super(context);
		this.key = key;
		this.val = value;
		this.isActive = false;

		setFlexDirection(YogaFlexDirection.ROW);
		setAlignItems(YogaAlign.FLEX_START);
		setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(2));

		this.iconLbl = new TextLabel(context);
		this.iconLbl.applyStyles("label.icon.bigIcon.iconCamera.darkColored");
		this.iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
		// The negative left margin shifts the icon 3dp past the row's left edge.
		this.iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-3));
		this.iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(7));
		appendChild(this.iconLbl);

		this.descLbl = new TextLabel(context);
		this.descLbl.applyStyles("label.black");
		this.descLbl.setFlex(1);
		this.descLbl.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(4));
		// The stored value passes through AppHelper.getString before display; the key itself is
		// never shown.
		this.descLbl.setLabelText(AppHelper.getString(this.val));
		appendChild(this.descLbl);

		this.iconLbl.setLabelText("\ue834");
	}

	/**
	 * Each call replaces both the icon's glyph and its style classes, so the look set in the
	 * constructor lasts only until the first call.
	 */
	public void setActive(boolean active) {
		this.isActive = active;

		if (isActive) {
			this.iconLbl.setLabelText("\ue834");
			this.iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
		}
		else {
			this.iconLbl.setLabelText("\ue835");
			this.iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
		}
	}
}
