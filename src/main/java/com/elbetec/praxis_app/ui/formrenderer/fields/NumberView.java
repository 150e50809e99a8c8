/*
 * Numeric input row: a caption on the left and an EditText filling a flexible column on the right.
 * Every edit is trimmed and written to the field's Form2 at once through the TextWatcher.
 * applyField refreshes the caption and an optional hint, and sets the text when applyValue is
 * true. Because setText fires the same watcher, applying a value also writes it back to the form
 * in trimmed form.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;

import app.form.Field2;
import app.form.Form2;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class NumberView extends FieldView {
	private static final String TAG = "NumberView:";

	private TextLabel captionLbl;
	private EditText valueLbl;

	public NumberView(Field2 field, Context ctx) {
		super(field, ctx);
		Log.d(TAG, "draw NumberField");
		LayoutNode box = new LayoutNode(ctx);
		box.view.setBackgroundColor(Color.WHITE);
		box.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
		box.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
		box.setFlexDirection(YogaFlexDirection.ROW);
		box.setAlignItems(YogaAlign.CENTER);
		appendChild(box);


		captionLbl = new TextLabel(ctx);
		captionLbl.setMinWidth(DisplayUtils.dpToPxInt(100));
		captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
		captionLbl.applyStyles("label.black");
		box.appendChild(captionLbl);

		LayoutNode col1 = new LayoutNode();
		col1.setFlex(1);
		col1.setFlexDirection(YogaFlexDirection.COLUMN);
		box.appendChild(col1);

		valueLbl = new EditText(ctx);
		// Every instance shares this id; with saving disabled the framework neither saves nor
		// restores this text, leaving the form value as its only source.
		valueLbl.setId(R.id.absolute);
		valueLbl.setSaveEnabled(false);
		// TYPE_CLASS_NUMBER with no variation flags limits the keyboard to digits, without sign or
		// decimal point.
		valueLbl.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueLbl.setFocusableInTouchMode(true);
		valueLbl.setFocusable(true);
		// Up and left focus navigation point back at the shared id.
		valueLbl.setNextFocusUpId(R.id.absolute);
		valueLbl.setNextFocusLeftId(R.id.absolute);
		valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		valueLbl.setPadding(0,0,0,0);
		valueLbl.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Stores the trimmed text, so "  12 " becomes "12"; an emptied box stores the
				// empty string.
				String v = s.toString().trim();
				Field2 f = getField();
				if (f != null) {
					Form2 frm = f.getForm();
					if (frm != null) {
						frm.setValue(f.name, v);
					}
				}
			}
		});

		LayoutNode vl = new LayoutNode(valueLbl);
		vl.applyStyles("text-field");
		vl.setMinHeight(DisplayUtils.dpToPxInt(30));
		vl.setFlex(1);
		col1.appendChild(vl);

		createErrorBlock(ctx);
	}


	@Override
	public void applyField(boolean resetErrors, boolean applyValue) {
		super.applyField(resetErrors, applyValue);
		Field2 f = getField();
		if (f != null) {
			captionLbl.setLabelText(f.title);
			captionLbl.dirty();

			// The hint is set only when the property exists; otherwise any earlier hint stays.
			if (f.properties.containsKey("hint")) {
				valueLbl.setHint(f.properties.get("hint"));
			}

			if (applyValue) {
				Log.wtf(TAG, "setting text to edittext");
				// This triggers afterTextChanged, which writes the trimmed text back to the form.
				valueLbl.setText(f.value);
			}
		}
	}

}
