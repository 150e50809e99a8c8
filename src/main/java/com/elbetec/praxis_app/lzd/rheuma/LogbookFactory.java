/*
 * Supplies the rheuma parts of the logbook framework: its start view is ListView, and it turns an
 * event into a JSON record for export. formatAsJSON parses the event's comment as a JSON object
 * and copies its keys under new names. It turns the daytime and duration strings into their
 * positions in AddEventActivity's option lists.
 */
package com.elbetec.praxis_app.lzd.rheuma;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to create the logbook views specific for rheuma
 */
public class LogbookFactory extends AbstractLogbookComponentFactory {
    private static final String TAG = ("LogbookFactory_Rheuma");

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity logbookActivity) {
        return new ListView(logbook, logbookActivity);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        try {
            JSONObject data = new JSONObject();
            JSONObject comment = new JSONObject(event.comment);

            data.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            data.put("value", comment.getInt("intensity"));
            // A string not found in the list gives index -1, which getDefault turns into 0, the
            // same value as the first option.
            data.put("daytime", this.getDefault(AddEventActivity.timeSource.indexOf(comment.getString("daytime"))));
            data.put("duration", this.getDefault(AddEventActivity.durationSource.indexOf(comment.getString("duration"))));
            data.put("load_dependent", comment.getBoolean("complaints"));
            data.put("rigidity", comment.getBoolean("morning_stiffness"));
            data.put("text", comment.getString("comment"));
            data.put("joint", comment.getJSONArray("locations"));

            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the -1 "not found" result of indexOf to 0 and passes every other index through
     * unchanged.
     */
    private int getDefault(int value) {
        if (value == -1) {
            return 0;
        }

        return value;
    }
}
