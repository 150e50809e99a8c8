/*
 * Describes the add-entry row and, on bind, hands the InputCell the adapter it submits to and the
 * placeholder for its field. The adapter is held weakly; if the WeakReference field itself is
 * null, the cell keeps whatever adapter it had before.
 */
package com.elbetec.praxis_app.form.control.list;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.lang.ref.WeakReference;

public class InputListInfo extends ListInfo {
    public WeakReference<SourceAdapter> adapter;
    public String fieldPlaceholder;

    @Override
    public View createView(ViewGroup parent) {
        return new InputCell(parent.getContext());

    }

    @Override
    public void setupView(View view) {
        if (view instanceof InputCell) {
            InputCell cell = (InputCell) view;
            if (adapter != null) {
                cell.adapter = adapter.get();
            }

            cell.setPlaceholder(fieldPlaceholder);
        }
    }
}
