package com.elbetec.praxis_app.settings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.settings.views.PatientCell;

/**
 * List row for one patient of the account. A tap edits the patient, a long press deletes it.
 */
public class ListInfoPatient extends ListInfo {
    private Patient patient;

    public ListInfoPatient(Patient patient) {
        this.patient = patient;
        this.type = "patient";
        this.isLongClickable = true;
    }

    public Patient getPatient() {
        return patient;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new PatientCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        ((PatientCell) v).setPatient(patient);
    }
}
