/*
 * Base class for form field views, plus the factory that picks a concrete view from a field's type
 * and, for strings, its control. create calls applyField(false, true) on the new view, so each
 * view shows its value at once without error messages; unknown types yield null. applyField hides
 * disabled fields and, when resetErrors is true, shows the first error or hides the block.
 * errorBlock exists only after createErrorBlock; the error branch needs it, while clearErrors
 * tolerates its absence.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNodeJNIBase;
import com.elbetec.praxis_app.ui.formrenderer.BasicFieldView;
import com.elbetec.praxis_app.ui.formrenderer.form.ErrorBlock;

import app.form.Field2;
import app.form.layout.DisplayUtils;

public class FieldView extends BasicFieldView {
	protected final String TAG = "frm:";

	private ErrorBlock errorBlock;

	public static FieldView create(Field2 field, Context ctx) {
		FieldView fw = null;
		if (field.type.equals("caption")) {
			fw = new CaptionView(field, ctx);
		} else if (field.type.equals("string")) {
			// For string fields the control decides the widget; any other control gets a plain
			// StringView.
			if (field.control.equals("temperature")) {
				fw = new TemperatureView(field, ctx);
			} else if (field.control.equals("date")) {
				fw = new DateView(field, ctx);
			} else if (field.control.equals("textarea")) {
				fw = new TextAreaView(field, ctx);
			} else {
				fw = new StringView(field, ctx);
			}
		} else if (field.type.equals("text")) {
			fw = new TextView(field, ctx);
		} else if (field.type.equals("number")) {
			fw = new NumberView(field, ctx);
		} else if (field.type.equals("radio")) {
			fw = new RadioView(field, ctx);
		} else if (field.type.equals("radioscala")) {
			fw = new RadioScalaView(field, ctx);
		} else if (field.type.equals("checkbox")) {
			fw = new CheckboxView(field, ctx);
		} else if (field.type.equals("metaquestion")) {
			fw = new MetaquestionView(field, ctx);
		}

		if (fw != null) {
			// resetErrors is false here, so a freshly built view never starts with an error shown.
			fw.applyField(false, true);
		}
		return fw;
	}


	public FieldView(Field2 field, Context ctx) {
		super(field, ctx);

		setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(4));
	}

	public void applyField(boolean resetErrors, boolean applyValue) {
		Field2 f = getField();
		if (f != null) {
			if (f.disabled) {
				setDisplay(YogaDisplay.NONE);
			} else {
				setDisplay(YogaDisplay.FLEX);
			}

			// Fields flagged noValue never show or clear errors.
			if (!f.noValue) {
				if (resetErrors) {
					if (!f.isValid()) {
						String err = f.getFirstNiceError();
						errorBlock.setText(err);
						errorBlock.setDisplay(YogaDisplay.FLEX);
					} else {
						clearErrors();
					}
				}
			}
		} else {
			Log.e(TAG, "no field!!");
		}
	}

	public void clearErrors() {
		YogaNodeJNIBase e = errorBlock;
		// The null check covers views that never called createErrorBlock.
		if (e != null) e.setDisplay(YogaDisplay.NONE);
	}


	protected void createErrorBlock(Context ctx) {
		errorBlock = new ErrorBlock(ctx);
		errorBlock.setDisplay(YogaDisplay.NONE);
		appendChild(errorBlock);
	}
}
