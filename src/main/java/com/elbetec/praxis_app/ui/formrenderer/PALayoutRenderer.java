/*
 * Renders a fieldset either as paged groups or as a single block. With groups, it returns a dot
 * bar with one dot per group above a PagedView whose pager reports page changes to that bar.
 * Without groups, it returns one FieldGroupBlock holding the fieldset's loose fields. Every node
 * it creates is also recorded in renderedLayouts.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;
import android.util.Log;

import com.elbetec.praxis_app.ui.formrenderer.form.DotBar;
import com.elbetec.praxis_app.ui.formrenderer.form.FieldGroupBlock;
import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.Fieldset;
import app.form.FormRenderer;

import java.util.ArrayList;
import java.util.List;

public class PALayoutRenderer extends FormRenderer {
	private static final String TAG = "frm:";

	@Override
	public void applyFields(boolean reset, boolean reload) {
		// Forwards only to FieldGroupBlock entries; other recorded nodes are passed over.
		for (LayoutNode ln : this.renderedLayouts) {
			if (ln instanceof FieldGroupBlock) {
				((FieldGroupBlock) ln).applyFields(reset, reload);
			}
		}
	}

	@Override
	public List<LayoutNode> renderFieldset(Fieldset fs, Context context) {
		List<LayoutNode> layouts = new ArrayList<>();
		if (fs.groups.size() != 0) {
			// fieldset with tabs
			Log.d(TAG, "fieldset has " + fs.groups.size() + " groups, " + fs.fields.size()+" fields");

			DotBar dotBar = new DotBar(fs.groups.size(), context);
			dotBar.applyStyles(".darkBar");
			dotBar.setHeight(DisplayUtils.dpToPxInt(50));
			dotBar.view.setElevation(DisplayUtils.dpToPxInt(4));
			layouts.add(dotBar);
			this.renderedLayouts.add(dotBar);

			PagedView pagerContainer = new PagedView(fs, context);
			// Registering the bar as a page-change listener means the bar is told of each page
			// change.
			pagerContainer.getViewPager().addOnPageChangeListener(dotBar);
			this.renderedLayouts.add(pagerContainer);

			layouts.add(pagerContainer);
		} else {
			Log.d(TAG, "fieldset has NO groups, " + fs.fields.size()+" fields");

			// without tabs, just page
			FieldGroupBlock singleGroup = new FieldGroupBlock(fs.fields, context);
			// Flex 1 lets the single block take the remaining space along the parent's main axis.
			singleGroup.setFlex(1);
			this.renderedLayouts.add(singleGroup);
			layouts.add(singleGroup);
		}
		return layouts;
	}
}
