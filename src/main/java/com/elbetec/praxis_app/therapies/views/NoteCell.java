/*
 * Displays one note as a single black text block stretched across the cell width, with 20dp of
 * padding above and below. The note text is HTML-decoded before it is shown.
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

public class NoteCell extends CellWithMargin {

	private TextLabel noteLbl;
	
	public NoteCell(Context context) {
		super(context);
		contLo.setFlexDirection(YogaFlexDirection.COLUMN);
		contLo.setAlignItems(YogaAlign.STRETCH);
		contLo.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(20));

		noteLbl = new TextLabel(getContext());
		noteLbl.applyStyles("label.black");
		contLo.appendChild(noteLbl);
	}

	/**
	 * Decodes HTML entities in the note first, then marks the label dirty after the text change.
	 */
	public void setText(String note) {
		noteLbl.setLabelText(StringHelper.htmlDecode(note));
		noteLbl.dirty();
	}
}
