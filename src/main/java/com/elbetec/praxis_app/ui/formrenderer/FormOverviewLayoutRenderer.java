/*
 * Renders a fieldset as an overview list: one tappable row per field group inside a padded
 * wrapper, each row marked by its group's validity. Row taps from every row are re-emitted through
 * the single stream that rowClick returns, so a caller can listen to all rows with one
 * subscription. The rows are kept in the inherited renderedLayouts list, and markErrors walks that
 * list later to refresh their state after validation.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TouchButton;
import app.form.FieldGroup;
import app.form.Fieldset;
import app.form.FormRenderer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class FormOverviewLayoutRenderer extends FormRenderer {
	private static final String TAG = "frm:";
	
	/**
	 * Chooses how markErrors shows validity: true calls markAsError, false calls markActive.
	 */
	public boolean markAsErrors = false;

	private final PublishSubject<FormGroupRow> subject = PublishSubject.create();
	private final CompositeDisposable disposables = new CompositeDisposable();

	private void emitRowClick(TouchButton tb) {
		// The cast holds because only FormGroupRow click streams are subscribed to this method.
		subject.onNext((FormGroupRow)tb);
	}

	public Observable<FormGroupRow> rowClick() {
		return subject;
	}

	@Override
	public void markErrors() {
		for (LayoutNode ln: this.renderedLayouts) {
			if (ln instanceof FormGroupRow) {
				FormGroupRow row = (FormGroupRow)ln;
				Log.d(TAG, "marking group: " + row.group.title + " as filled: "+row.group.isValid());
				if (markAsErrors) {
					row.markAsError(row.group.isValid());
				}
				else {
					row.markActive(row.group.isValid());
				}
			}
		}
	}

	@Override
	public List<LayoutNode> renderFieldset(Fieldset fs, Context context) {
		List<LayoutNode> layouts = new ArrayList<>();
		// A disabled fieldset yields an empty list and registers no rows, so markErrors has
		// nothing to update for it.
		if (fs.disabled) {
			return layouts;
		}

		// wrapper
		LayoutNode wrapperNode = new LayoutNode(context);
		wrapperNode.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
		layouts.add(wrapperNode);

		for (FieldGroup fg : fs.groups) {
			// row for each group
			FormGroupRow groupRow = new FormGroupRow(context);
			groupRow.groupName = fg.name;
			groupRow.group = fg;
			groupRow.setCaption(fg.title);
			groupRow.markActive(fg.isValid());
			this.renderedLayouts.add(groupRow);

			Disposable disposable = groupRow.onClick().subscribe((tb) -> emitRowClick(tb));
			disposables.add(disposable);

			wrapperNode.appendChild(groupRow);
		}
		return layouts;
	}
}
