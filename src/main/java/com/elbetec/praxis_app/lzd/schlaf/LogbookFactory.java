package com.elbetec.praxis_app.lzd.schlaf;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component factory for the sleep logbook: its start view and the JSON export of its events.
 */
public class LogbookFactory extends AbstractLogbookComponentFactory {
    private static final String TAG = "LogbookFactory_Schlaf";

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity logbookActivity) {
        return new ListView(logbook, logbookActivity);
    }

    /**
     * An event is one phase from start to finish; its typ is "schlaf_" plus the phase index. The
     * comment holds the form's other values as JSON. Returns null if the comment is not readable.
     */
    @Override
    public JSONObject formatAsJSON(Event event) {
        try {
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject(event.comment);

            String phase = event.typ.equals("schlaf") ? event.value : event.typ.replace("schlaf_", "");

            result.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            result.put("date_end", DateHelper.format(event.finish, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            result.put("value", Integer.parseInt(phase));
            result.put("text", data.optString("comment"));

            // helps are exported as their position in helpSource, like the other logbooks' lists
            JSONArray help = new JSONArray();
            JSONArray stored = data.optJSONArray("help");
            for (int i = 0; stored != null && i < stored.length(); i++) {
                help.put(Math.max(0, AddEventActivity.helpSource.indexOf(stored.getString(i))));
            }
            result.put("help", help);

            return result;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }
}
