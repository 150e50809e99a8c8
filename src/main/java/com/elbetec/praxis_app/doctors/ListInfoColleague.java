package com.elbetec.praxis_app.doctors;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.views.ColleagueCell;

/**
 * List row with the name of one colleague of the chosen doctor. It cannot be tapped.
 */
public class ListInfoColleague extends ListInfo {
    private Colleague colleague;

    public ListInfoColleague(Colleague colleague) {
        this.colleague = colleague;
        this.type = "colleague";
        this.isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ColleagueCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        ((ColleagueCell) v).setDoctor(colleague);
    }
}
