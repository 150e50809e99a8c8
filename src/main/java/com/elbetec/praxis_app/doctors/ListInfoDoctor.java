package com.elbetec.praxis_app.doctors;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.views.DoctorCell;

/**
 * List row showing the chosen doctor with name and first address. It only confirms the choice,
 * so it cannot be tapped.
 */
public class ListInfoDoctor extends ListInfo {
    private DoctorShortInfo doctor;

    public ListInfoDoctor(DoctorShortInfo doctor) {
        this.doctor = doctor;
        this.type = "doctor";
        this.isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new DoctorCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        ((DoctorCell) v).setDoctor(doctor);
    }
}
