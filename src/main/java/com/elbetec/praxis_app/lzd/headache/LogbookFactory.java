/*
 * Supplies the headache logbook's components: a ListView as the start view, and a conversion of
 * events into export JSON. formatAsJSON reads the event's comment as JSON and maps it onto a fixed
 * output shape. It turns text choices into their positions in the AddEventActivity option lists.
 * reformatEventMetadata renames three keys to alternate names, and formatAsJSON accepts either
 * name for each of those fields.
 */
package com.elbetec.praxis_app.lzd.headache;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory {
    private static final String TAG = "LogbookFactory_Headache";

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity logbookActivity) {
        return new ListView(logbook, logbookActivity);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        JSONObject result = null;

        try {
            result = new JSONObject();

            // A comment that is not valid JSON, or any required key that is missing, ends in the
            // outer catch and gives a null result.
            JSONObject data = new JSONObject(event.comment);

            result.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            result.put("value", data.getInt("intensity"));
            result.put("medication", data.getBoolean("medication"));
            try {
                // The first key name is tried, with the alternate name produced by
                // reformatEventMetadata as the fallback; if neither exists, the outer catch
                // returns null.
                result.put("absent", data.getBoolean("absent"));
            }
            catch(JSONException e) {
                result.put("absent", data.getBoolean("school_absent"));
            }
            result.put("text", data.getString("comment"));
            result.put("one_sided", data.getBoolean("complaints_oneside"));
            result.put("duration",
                    getDefault(AddEventActivity.durationSource.indexOf(data.getString("duration"))));

            try {
                result.put("pain_type",
                        getDefault(AddEventActivity.painSource.indexOf(data.getString("pain"))));
            }
            catch(JSONException e) {
                result.put("pain_type",
                        getDefault(AddEventActivity.painSource.indexOf(data.getString("paintype"))));
            }

            try {
                result.put("medication_effectivity",
                        getDefault(AddEventActivity.effSource.indexOf(data.getString("medication_effect"))));
            }
            catch(JSONException e) {
                result.put("medication_effectivity",
                        getDefault(AddEventActivity.effSource.indexOf(data.getString("m_eff"))));
            }


            JSONArray arr = new JSONArray();

            // Each array keeps its length and order, and every element is turned into an option
            // index the same way.
            for(int i = 0; i < data.getJSONArray("daytime").length(); i++) {
                arr.put(getDefault(AddEventActivity.timeSource.indexOf(data.getJSONArray("daytime").get(i))));
            }
            result.put("daytime", arr);

            arr = new JSONArray();
            for(int i = 0; i < data.getJSONArray("complaints").length(); i++) {
                arr.put(getDefault(AddEventActivity.complSource.indexOf(data.getJSONArray("complaints").get(i))));
            }
            result.put("pain", arr);

            arr = new JSONArray();
            for(int i = 0; i < data.getJSONArray("trigger").length(); i++) {
                arr.put(getDefault(AddEventActivity.triggerSource.indexOf(data.getJSONArray("trigger").get(i))));
            }
            result.put("elicitor", arr);

            arr = new JSONArray();
            for(int i = 0; i < data.getJSONArray("improvements").length(); i++) {
                arr.put(getDefault(AddEventActivity.improSource.indexOf(data.getJSONArray("improvements").get(i))));
            }
            result.put("improvement", arr);
        }
        catch(JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public String reformatEventMetadata(String meta) {
        // Plain text replacement changes every quoted occurrence, values as well as keys, so
        // {"comment":"pain"} becomes {"comment":"paintype"}.
        meta = meta.replace("\"pain\"", "\"paintype\"");
        meta = meta.replace("\"medication_effect\"", "\"m_eff\"");
        meta = meta.replace("\"absent\"", "\"school_absent\"");
        return meta;
    }

    /**
     * Maps the -1 of a failed lookup to 0 and leaves other values alone: -1 gives 0, 2 gives 2.
     */
    private int getDefault(int val) {
        return val == -1 ? 0 : val;
    }
}
