/*
 * A list row holding one Therapy, possibly null, that is shown in a TherapyCell. Its type is the
 * class name, and setupView binds the therapy only when the view really is a TherapyCell, leaving
 * any other view untouched.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.views.TherapyCell;

/**
 * List row for one therapy. A null therapy is the "no therapies" row.
 */
public class TherapyListInfo extends ListInfo {
    public Therapy therapy;

    public TherapyListInfo(Therapy therapy) {
        this.therapy = therapy;
        type = this.getClass().getName();
    }

    @Override
    public View createView(ViewGroup parent) {
        return new TherapyCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof TherapyCell) {
            ((TherapyCell) view).setTherapy(therapy);
        }
    }
}
