/*
 * A pressable list row for a radio choice: a 32 dp wide icon glyph on the left and a caption label
 * filling the rest of the row. Both children are built in onAttachToLayout, so setCaption and
 * setChecked must only be called after the view is attached, or they dereference null labels.
 */
package com.elbetec.praxis_app.form.control.radio;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.PressableView;
import app.form.layout.TextLabel;

public class RadioListItem extends PressableView {
	private TextLabel icon, label;
	public String caption, value;
	private Boolean checked = false;
	public RadioListItem(Context context) {
		super(context);
	}
	@Override
	public void onAttachToLayout() {
		LayoutNode layout = getLayout();
		layout.setFlexDirection(YogaFlexDirection.ROW);
		// FLEX_START top-aligns icon and caption, so a caption that wraps onto several lines keeps
		// the icon level with its first line.
		layout.setAlignItems(YogaAlign.FLEX_START);
		layout.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(3));
		icon = new TextLabel(getContext());
		layout.appendChild(icon);
		icon.applyStyles("label.icon.iconMaterial.darkColored");
		// Starts with the same glyph that setChecked(false) uses, but in the dark style until
		// setChecked is first called.
		icon.setLabelText("\ue836");
		icon.setWidth(DisplayUtils.dpToPxInt(32));
		icon.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(7));
		label = new TextLabel(getContext());
		layout.appendChild(label);
		label.applyStyles("label");
		// Flex 1 lets the caption take whatever width is left after the 32 dp icon and its 7 dp
		// right margin.
		label.setFlex(1);
		label.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(2));
	}
	public void setCaption(String caption) {
		this.caption = caption;
		this.label.setLabelText(caption);
	}
	public void setChecked(Boolean checked) {
		this.checked = checked;
		if (this.checked) {
			this.icon.setLabelText("\ue837");
			this.icon.applyStyles("label.icon.iconMaterial.darkColored");
		} else {
			this.icon.setLabelText("\ue836");
			this.icon.applyStyles("label.icon.iconMaterial.lightGray");
		}
	}
}
