/*
 * Lists patients for selection with a check mark. reload turns a patient list into a non-clickable
 * header row followed by one row per patient, and the selected patient, kept by ID, is checked
 * again on each reload. The lookup and selection methods scan the rows built by the last reload,
 * skipping the header.
 */
package com.elbetec.praxis_app.core.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PatientsAdapter extends ListAdapter {

    /**
     * Row data for one patient; checked drives the cell's check mark in setupView.
     */
    public static class PatientListinfo extends ListInfo {
        public Patient patient;
        public Boolean checked = false;

        public PatientListinfo() {
            super();
            this.type = "logbook_patient";
            this.icon = "\ue5ca"; // Material Design check icon
        }

        @Override
        public View createView(ViewGroup parent) {
            return new PatientCell(parent.getContext());
        }

        @Override
        public void setupView(View v) {
            if (v instanceof PatientCell) {
                PatientCell cell = (PatientCell) v;
                // The cell gets birthDay as stored; the formatted date is only part of name.
                cell.setText(patient.getFullName());

                cell.setDate(patient.birthDay);
                cell.setChecked(checked);
            }
        }
    }

    public Patient selected_patient;

    public void reload(List<Patient> patients) {
        List<Item> items = new ArrayList<>();

        {
            // Section title
            ListAdapter.Item i = new ListAdapter.Item();
            // The header comes first, so patient rows start at index 1.
            i.type = "header";
            i.name = "lzd_logbook_add_select_patient";

            i.element = new ListInfo();
            i.element.type = i.type;
            i.element.name = i.name;

            i.element.isClickable = false;

            items.add(i);
        }

        for (Patient patient : patients) {
            PatientListinfo pi = new PatientListinfo();

            // Turns "yyyy-MM-dd" into "dd.MM.yyyy": "1980-03-07" gives "07.03.1980" and a name of
            // the form "<full name> *07.03.1980"; when parse returns null the name ends in " *".
            Date dd = DateHelper.parse(patient.birthDay, "yyyy-MM-dd", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            String dob = "";
            if (dd != null) {
                dob = DateHelper.format(dd, "dd.MM.yyyy");
            }

            pi.patient = patient;
            pi.name = patient.getFullName() + " *" + dob;

            items.add(new ListAdapter.Item(pi));

            // Compared by ID rather than by object, so the check survives reloads with fresh
            // Patient objects.
            if (selected_patient != null && selected_patient.ID.equals(patient.ID)) {
                pi.checked = true;
            }
        }

        // Replaces all rows at once, then tells the list to redraw.
        flattenedItems = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the first patient with that ID from the last reload, or null.
     */
    public Patient getPatientById(String ID) {
        for (Item item : flattenedItems) {
            if (item.element instanceof PatientListinfo && ((PatientListinfo) item.element).patient.ID.equals(ID)) {
                return ((PatientListinfo) item.element).patient;
            }
        }

        return null;
    }

    /**
     * Checks the first matching row and remembers it as selected; other rows keep their checked
     * state, and an unknown ID changes nothing.
     */
    public void selectPatientById(String ID) {
        for (Item item : flattenedItems) {
            if (!(item.element instanceof PatientListinfo))
                continue;
            PatientListinfo pi = (PatientListinfo) item.element;
            if (pi.patient.ID.equals(ID)) {
                selected_patient = pi.patient;
                pi.checked = true;
                return;
            }
        }
    }

    /**
     * selected_patient is left set, so the next reload checks that patient again.
     */
    public void uncheckAll() {
        for (Item item : flattenedItems) {
            if (item.element instanceof PatientListinfo) {
                PatientListinfo pi = (PatientListinfo) item.element;
                pi.checked = false;
            }
        }
    }

}
