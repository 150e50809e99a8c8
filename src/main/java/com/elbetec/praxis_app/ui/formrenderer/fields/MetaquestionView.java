/*
 * Shows a question header with no input: a bold title and an optional gray subtitle stacked in a
 * white padded column. It creates no error block. Its labels change only when applyField runs with
 * applyValue true.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import app.form.Field2;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class MetaquestionView extends FieldView {
	private final TextLabel captionLbl;
	private final TextLabel subcaptionLbl;

	public MetaquestionView(Field2 field, Context ctx) {
		super(field, ctx);

		LayoutNode box = new LayoutNode(ctx);
		box.view.setBackgroundColor(Color.WHITE);
		box.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
		box.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
		box.setFlexDirection(YogaFlexDirection.COLUMN);
		box.setAlignItems(YogaAlign.STRETCH);
		appendChild(box);


		captionLbl = new TextLabel(ctx);
		captionLbl.applyStyles("label.black.textbold");
		captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
		box.appendChild(captionLbl);

		subcaptionLbl = new TextLabel(ctx);
		subcaptionLbl.applyStyles("label.darkGray");
		subcaptionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
		box.appendChild(subcaptionLbl);

	}

	@Override
	public void applyField(boolean resetErrors, boolean applyValue) {
		super.applyField(resetErrors, applyValue);

		Field2 f = getField();
		if (f != null) {
			if (applyValue) {
				captionLbl.setLabelText(f.title);
				// dirty() marks the Yoga node so the label is re-measured with its new text.
				captionLbl.dirty();
				// An empty subtitle collapses its label so it takes no space; f.subtitle must not
				// be null here.
				if (!f.subtitle.isEmpty()) {
					subcaptionLbl.setDisplay(YogaDisplay.FLEX);
					subcaptionLbl.setLabelText(f.subtitle);
					subcaptionLbl.dirty();
				} else {
					subcaptionLbl.setDisplay(YogaDisplay.NONE);
				}
			}
		}
	}
}
