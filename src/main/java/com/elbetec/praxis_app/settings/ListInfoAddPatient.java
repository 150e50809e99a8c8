/*
 * A data-free list row: it sets a fixed type, createView makes an AddPatientCell, and setupView
 * binds nothing because the row carries no values.
 */
package com.elbetec.praxis_app.settings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.settings.views.AddPatientCell;

/**
 * The "add patient" row; its cell sets its own text.
 */
public class ListInfoAddPatient extends ListInfo {

    public ListInfoAddPatient() {
        this.type = "addpatient";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new AddPatientCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
    }
}
