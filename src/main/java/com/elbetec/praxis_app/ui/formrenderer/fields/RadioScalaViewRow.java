/*
 * A tappable option for a scale: an icon glyph followed by a label showing the option key. key and
 * val are public so the owning view can match stored values and show the value text. setActive
 * switches the icon between two glyphs.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton;

import app.form.layout.DisplayUtils;
import app.form.layout.TextLabel;

public class RadioScalaViewRow extends YButton {
	private TextLabel iconLbl;
	private TextLabel descLbl;

	public String key;
	public String val;

	public RadioScalaViewRow(String key, String val, Context ctx) {
		super(ctx);


		this.key = key;
		this.val = val;

		setFlexDirection(YogaFlexDirection.ROW);
		setAlignItems(YogaAlign.FLEX_START);
		setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(2));

		iconLbl = new TextLabel(ctx);
		iconLbl.applyStyles("label.icon.bigIcon.iconCamera.darkColored");
		iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
		iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-3));
		iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(3));
		appendChild(iconLbl);

		descLbl = new TextLabel(ctx);
		descLbl.applyStyles("label.black");
		descLbl.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(4));
		// The row shows the key; val is displayed only by the owner's selected label.
		descLbl.setLabelText(this.key);
		appendChild(descLbl);

		// Starts with the same glyph as setActive(true), so a new row looks active until its owner
		// calls setActive(false).
		iconLbl.setLabelText("\ue823");
	}

	public void setActive(boolean active) {
		if (active) {
			iconLbl.setLabelText("\ue823");
		} else {
			iconLbl.setLabelText("\ue805");
		}
	}
}
