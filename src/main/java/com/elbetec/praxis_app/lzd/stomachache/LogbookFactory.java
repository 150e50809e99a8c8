/*
 * Plugs the stomach-ache logbook into the LZD framework. It creates ListView as the start view,
 * converts an event's JSON comment into an export object, and renames metadata keys. formatAsJSON
 * accepts both spellings of each key that reformatEventMetadata converts between: it reads the
 * first and falls back to the second on a JSONException. Stored list values are turned into their
 * positions in AddEventActivity's source lists.
 */
package com.elbetec.praxis_app.lzd.stomachache;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory {

    private static final String TAG = "lb"+":: stomach";


    @Override
    public LZD_View createStartView(Logbook lb, LZD_LogbookActivity lza) {
        return new ListView(lb, lza);
    }

    @Override
    public JSONObject formatAsJSON(Event e) {
        // Returns null if the comment is not valid JSON or a required key is missing from both
        // spellings.
        JSONObject jo = null;

        try {

            jo = new JSONObject();
            JSONObject jcomment = new JSONObject(e.comment);

            // The ZZZ pattern appends a numeric zone offset such as "+0100" to the time.
            jo.put("date", DateHelper.format(e.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            jo.put("value", jcomment.getInt("intensity"));
            jo.put("stress", jcomment.getInt("stress"));
            jo.put("medication", jcomment.getBoolean("medication"));

            // Reads "absent" first, then falls back to "school_absent", the name
            // reformatEventMetadata produces.
            try {
                jo.put("absent", jcomment.getBoolean("absent"));
            } catch (JSONException e2) {
                jo.put("absent", jcomment.getBoolean("school_absent"));
            }

            jo.put("text", jcomment.getString("comment"));

            JSONArray daytimes = new JSONArray();
            // Each daytime value is replaced by its index in timeSource. Example: a value at index
            // 2 exports as 2, and a value not in the list exports as 0 through getDefault.
            for (int i=0;i<jcomment.getJSONArray("daytime").length();i++) {
                int idx = AddEventActivity.timeSource.indexOf(jcomment.getJSONArray("daytime").get(i));
                daytimes.put(getDefault(idx));
            }
            jo.put("daytime", daytimes);


            JSONArray locJa = new JSONArray();
            JSONArray locations = null;

            try {
                locations = jcomment.getJSONArray("locations");
            } catch (JSONException e2) {
                locations = jcomment.getJSONArray("localisation");
            }
            for (int i=0;i<locations.length();i++) {
                int idx = AddEventActivity.locSource.indexOf(locations.get(i));
                locJa.put(getDefault(idx));
            }
            jo.put("location", locJa);


            JSONArray fa = new JSONArray();
            JSONArray faeces = null;
            try {
                faeces = jcomment.getJSONArray("poo_form");
            } catch (JSONException e3) {
                faeces = jcomment.getJSONArray("faeces");

            }
            for (int i=0;i<faeces.length();i++) {
                int idx = AddEventActivity.frmSource.indexOf(faeces.get(i));
                fa.put(getDefault(idx));
            }

            jo.put("defecation", fa);


            // Unlike the list fields, a frequency not found in frequSource exports as an empty
            // string instead of 0.
            int comparer = -1;
            try {
                comparer = AddEventActivity.frequSource.indexOf(jcomment.getString("poo_frequency"));
            } catch (JSONException jomsg) {
                comparer = AddEventActivity.frequSource.indexOf(jcomment.getString("def_freq"));

            }

            if (comparer == -1) {
                jo.put("defection_freq", "");
            } else {
                jo.put("defection_freq", getDefault(comparer));
            }



            // Complaints are exported under "pain", with the same index mapping as the other
            // lists.
            JSONArray cpmptJa = new JSONArray();
            for (int i=0;i<jcomment.getJSONArray("complaints").length();i++) {
                int idx = AddEventActivity.compSource.indexOf(jcomment.getJSONArray("complaints").get(i));
                cpmptJa.put(getDefault(idx));
            }
            jo.put("pain", cpmptJa);


        }  catch (JSONException ex) {
            ex.printStackTrace();
            jo = null;
        }

        return jo;
    }


    /**
     * Plain text replacement on quoted names, so any quoted string with one of these names is
     * renamed, whether it is a key or a value. Example: {"absent":true} becomes
     * {"school_absent":true}. Running it again changes nothing, because "school_absent" does not
     * contain the quoted "absent".
     */
    @Override
    public String reformatEventMetadata(String metadata) {
        String newMetadata = metadata
                .replace("\"locations\"", "\"localisation\"")
                .replace("\"poo_frequency\"", "\"def_freq\"")
                .replace("\"poo_form\"", "\"faeces\"")
                .replace("\"absent\"", "\"school_absent\"");
        return newMetadata;
    }

    /**
     * Maps -1 (not found) to 0 and leaves other indices unchanged, so an unknown value exports the
     * same as the first source entry.
     */
    private int getDefault(int i) {
        int origIdx = i;
        if (origIdx == -1) { origIdx = 0; }
        return origIdx;
    }


}
