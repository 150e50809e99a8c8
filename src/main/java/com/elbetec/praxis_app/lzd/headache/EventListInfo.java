package com.elbetec.praxis_app.lzd.headache;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.lzd.headache.ui.EventCell;

/**
 * List row for one headache event. It is clickable so the list can open the event for editing, and
 * long-clickable so the list can offer deletion.
 */
public class EventListInfo extends ListInfo {

    public String date;
    public String duration;
    public Long intensity;
    public Long event_id;

    public EventListInfo() {
        this.type = "logbook_type";
        this.isClickable = true;
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new EventCell(parent.getContext());
    }

    /**
     * The intensity, 0 to 10, picks the icon and color of the scale.
     */
    @Override
    public void setupView(View view) {
        if (view instanceof EventCell) {
            int step = intensity.intValue();
            ((EventCell) view).setData(date, duration, ScalaField.icons.get(step), ScalaField.colors.get(step));
        }
    }
}
