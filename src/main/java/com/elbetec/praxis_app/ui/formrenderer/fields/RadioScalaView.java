/*
 * Shows a single-choice scale: title, optional subtitle, min and max captions around a divider
 * line, a horizontal row of RadioScalaViewRow options, and a small label echoing the chosen
 * option's value. Options are built only when the field is a TextInputElement, in the iteration
 * order of its options map. A tap hides the keyboard, deactivates every row, activates the tapped
 * one and stores its key in the form. applyField restores that selection from the field value by
 * key. Both paths share the rows list and selectedLabel.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import app.form.Field2;
import app.form.element.TextInputElement;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.LayoutHost;
import app.form.layout.TextLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RadioScalaView extends FieldView {

	private final TextLabel captionLbl;
	private final TextLabel subcaptionLbl;
	private final TextLabel minText;
	private final TextLabel maxText;
	private final List<RadioScalaViewRow> rows = new ArrayList<>();
	private TextLabel selectedLabel = null;

	public RadioScalaView(Field2 field, Context ctx) {
		super(field, ctx);

		setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(4));
		if (field.properties.containsKey("subquestion")) {
			// Only the key's presence matters; a negative top margin pulls the view 8dp up toward
			// the one above it.
			setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(-8));
		}

		LayoutNode box = new LayoutNode(ctx);
		box.view.setBackgroundColor(Color.WHITE);
		box.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
		box.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(16));
		box.setFlexDirection(YogaFlexDirection.COLUMN);
		box.setAlignItems(YogaAlign.STRETCH);

		appendChild(box);

		captionLbl = new TextLabel(ctx);
		captionLbl.applyStyles("label.black");
		captionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
		box.appendChild(captionLbl);

		subcaptionLbl = new TextLabel(ctx);
		subcaptionLbl.applyStyles("label.darkGray");
		subcaptionLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
		box.appendChild(subcaptionLbl);

		LayoutNode boxMinMax = new LayoutNode(ctx);
		boxMinMax.setFlexDirection(YogaFlexDirection.ROW);
		boxMinMax.setJustifyContent(YogaJustify.SPACE_BETWEEN);
		box.appendChild(boxMinMax);

		minText = new TextLabel(ctx);
		minText.applyStyles("label.verysmall.centered.gray");
		minText.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(6));
		boxMinMax.appendChild(minText);

		LayoutNode div = new LayoutNode(ctx);
		div.setHeight(DisplayUtils.dpToPxInt(1));
		div.applyStyles(".lightGrayBackground");
		div.setFlex(1);
		div.setAlignSelf(YogaAlign.CENTER);
		boxMinMax.appendChild(div);

		maxText = new TextLabel(ctx);
		maxText.applyStyles("label.verysmall.centered.gray");
		maxText.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(6));
		boxMinMax.appendChild(maxText);


		LayoutNode boxRow = new LayoutNode(ctx);
		boxRow.setFlexDirection(YogaFlexDirection.ROW);
		boxRow.setJustifyContent(YogaJustify.SPACE_BETWEEN);
		box.appendChild(boxRow);

		// One listener serves all rows and receives the button view, not the row node.
		View.OnClickListener listener = v -> {
			onRowClicked(v);
		};

		if (field instanceof TextInputElement) {
			TextInputElement ipt = (TextInputElement)field;
			for (Map.Entry<String,String> entry : ipt.options.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				RadioScalaViewRow r = new RadioScalaViewRow(key, val, ctx);
				// onRowClicked maps the button back to its row through LayoutHost.getLayout.
				r.getButton().setOnClickListener(listener);
				rows.add(r);
				boxRow.appendChild(r);
			}
		}


		selectedLabel = new TextLabel(ctx);
		selectedLabel.applyStyles("label.verysmall.black.centered");
		box.appendChild(selectedLabel);
		selectedLabel.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(3));
		selectedLabel.setLabelText(" ");

		createErrorBlock(ctx);
	}

	private void onRowClicked(View v) {
		// hide keyboard
		Activity activity = (Activity) v.getContext();
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			focused.clearFocus();
		}


		// Clicks whose layout is not a RadioScalaViewRow only get the keyboard step.
		if (v instanceof LayoutHost) {
			LayoutNode l = ((LayoutHost) v).getLayout();
			if (l instanceof RadioScalaViewRow) {
				for (RadioScalaViewRow lb : rows) {
					lb.setActive(false);
				}

				RadioScalaViewRow r = (RadioScalaViewRow) l;
				r.setActive(true);
				selectedLabel.setLabelText(r.val);

				// The key is stored, not the label text; for an option "3" mapped to "good", the
				// form gets "3" and selectedLabel shows "good".
				getField().getForm().setValue(getField().name, r.key);
			}
		}
	}

	@Override
	public void applyField(boolean resetErrors, boolean applyValue) {
		super.applyField(resetErrors, applyValue);

		Field2 f = getField();
		if (f != null) {
			captionLbl.setLabelText(f.title);
			captionLbl.dirty();

			if (f instanceof TextInputElement) {
				// get returns null for an absent property, and that null goes straight to
				// setLabelText.
				String pattern = f.properties.get("mintext");
				String pattern2 = f.properties.get("maxtext");
				minText.setLabelText(pattern);
				maxText.setLabelText(pattern2);
			}

			if (!f.subtitle.isEmpty()) {
				subcaptionLbl.setDisplay(YogaDisplay.FLEX);
				subcaptionLbl.setLabelText(f.subtitle);
				subcaptionLbl.dirty();
			} else {
				subcaptionLbl.setDisplay(YogaDisplay.NONE);
			}

			// All rows are reset first, so a value with no matching key leaves none active, while
			// selectedLabel keeps its previous text.
			if (applyValue && f instanceof TextInputElement) {

				for (RadioScalaViewRow lb : rows) {
					lb.setActive(false);
				}
				RadioScalaViewRow a = getRow(f.value);
				if (a != null) {
					a.setActive(true);
					selectedLabel.setLabelText(a.val);
				}
			}
		}
	}

	/**
	 * Linear search by exact key; the first match wins, and a null or unknown key returns null.
	 */
	public RadioScalaViewRow getRow(String key) {
		for (RadioScalaViewRow r : rows) {
			if (r.key.equals(key)) return r;
		}
		return null;
	}
}
