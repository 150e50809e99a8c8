package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.TherapyPhase;
import com.elbetec.praxis_app.therapies.views.TherapyPhaseCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Locale;
import java.util.TimeZone;

/**
 * List row for one phase (block) of a therapy: its name and its period.
 */
public class TherapyPhaseListInfo extends ListInfo {
    public TherapyPhase phase;

    public TherapyPhaseListInfo(TherapyPhase phase) {
        this.phase = phase;
        type = this.getClass().getName();
    }

    @Override
    public View createView(ViewGroup parent) {
        return new TherapyPhaseCell(parent.getContext());
    }

    /**
     * The period reads "dd.MM.yyyy" or "dd.MM.yyyy - dd.MM.yyyy"; it is empty when the dates are
     * unknown. The feed parses the dates in UTC, so they are shown in UTC.
     */
    @Override
    public void setupView(View view) {
        if (view instanceof TherapyPhaseCell) {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            String start = DateHelper.format(phase.startDate, "dd.MM.yyyy", Locale.GERMANY, utc);
            String end = DateHelper.format(phase.endDate, "dd.MM.yyyy", Locale.GERMANY, utc);
            String details = start == null ? "" : start;
            if (end != null && !end.equals(start)) {
                details = details.isEmpty() ? end : details + " - " + end;
            }
            ((TherapyPhaseCell) view).setTexts(phase.name, details);
        }
    }
}
