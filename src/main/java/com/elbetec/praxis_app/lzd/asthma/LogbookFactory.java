/*
 * Plugs the asthma logbook into the LZD logbook framework, with ListView as its start view.
 * Periodic work fetches best-value entries from the server, at most once per hour per logbook, and
 * upserts them into the local event table. formatAsJSON turns a local event's comment, a JSON
 * object of answers, into the server's field names. formatLogbookAsJSON adds the logbook's best
 * value to the upload data. reformatEventMetadata renames the "medication" key to "spray", and
 * formatAsJSON accepts either key.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.content.SharedPreferences;
import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.file.FileUtils;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory {

    private static final String TAG = "lzd: lzd_asthma:";

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
        return new ListView(logbook, activity);
    }

    /**
     * The last refresh time is kept per logbook uid in preferences as UTC yyyyMMddHHmmss. A
     * refresh 30 minutes ago is later than now minus 3600 s, so the method returns early. One 61
     * minutes ago, or a missing or unparsable value, lets it fetch.
     */
    @Override
    public void doPeriodicLZDWork(Logbook logbook) {
        Log.d(TAG, "doing periodic work in asthma logbook");

        boolean refreshIfOlderThanAnHour = true;

        SharedPreferences prefs = FileUtils.getDefaultPreferences();
        String tmp = prefs.getString("lzd_asthma_bestvalue_refresh_" + logbook.uid, "");

        if (!tmp.isEmpty()) {
            Date date = DateHelper.parse(tmp, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            Date now = DateHelper.addSeconds(new Date(), -(3600));
            if (date != null && date.getTime() > now.getTime()) {
                refreshIfOlderThanAnHour = false;
            }
        }

        if (!refreshIfOlderThanAnHour) {
            Log.d(TAG, "refreshing is not required");
            // we don't have to refresh
            return;
        }

        String appVersion = AppHelper.getString("lzd_app_version");
        String serverURL = AppHelper.getString("lzd_server_api_url");
        // No slash is inserted before "api", so lzd_server_api_url must end with one.
        String urlString = serverURL + "api/v" + appVersion + "/praxis_app/" + logbook.lzd_token + "/ltd_entry.json";

        HttpQueryBuilder queryBuilder = new HttpQueryBuilder();
        queryBuilder.param("password_datum", logbook.lzd_password);
        queryBuilder.param("type", "best_value");

        String result = NetworkManager
            .createRequest()
            .method("get")
            .parameters(queryBuilder)
            .url(urlString)
            .auth("lzd")
            .useOurCertificate()
            .doNotLoadFromCacheOnFailure()
            .performSyncAsString();

        // A null answer leaves the timestamp unwritten, so the next periodic run tries again.
        if (result == null) {
            Log.e(TAG, "lzd: empty answer on check ranges");
        } else {
            try {
                JSONObject json = new JSONObject(result);
                Log.d(TAG, "answer: " + json);

                JSONArray entries = json.getJSONArray("entries");

                for (int i = 0; i < entries.length(); i++) {
                    JSONObject obj = entries.getJSONObject(i);
                    String type = "";
                    // An entry without a type keeps "" and is skipped by the check below.
                    try {
                        type = obj.getString("type");

                    } catch (JSONException e) {
                        // ignore
                    }

                    if (type.equals("best_value")) {
                        Log.d(TAG, "got best value event: " + obj);

                        // Looks up an existing row by lzdid and logbook so that repeated fetches
                        // update it in place. Only when none exists is the fresh Event saved as a
                        // new row.
                        String lzdId = obj.getString("uid");

                        Event event = new Event();
                        EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();

                        QueryBuilder<Event> queryBuilder1 = dao.queryBuilder();
                        queryBuilder1.where(
                                EventDao.Properties.Lzdid.eq(lzdId),
                                EventDao.Properties.Logbook_id.eq(logbook.uid));
                        queryBuilder1.limit(1);
                        List<Event> queryResults = queryBuilder1.list();
                        if (queryResults.size() > 0) {
                            event = queryResults.get(0);
                        }

                        event.lzdid = lzdId;
                        event.typ = type;
                        event.logbook_id = logbook.uid;

                        long value = obj.getLong("value");
                        event.ivalue = value;

                        Log.d(TAG, "got long value: " + value);

                        String dateStr = obj.getString("date");
                        // The offset format is tried first, then a UTC format with milliseconds
                        // and a literal Z. If both fail, start and finish are saved as null.
                        Date date = DateHelper.parse(dateStr, "yyyy-MM-dd'T'HH:mm:ssZZZ");
                        if (date == null) {
                            // check backup solution
                            date = DateHelper.parse(dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                        }

                        Log.d(TAG, "got date: " + date);

                        event.start = date;
                        //TODO revisit the timing
                        event.finish = date;

                        dao.save(event);
                    }
                }

            } catch (JSONException e) {
                Log.d(TAG,"lzd: error by creating: "+e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("cannot parse json by create lzd logbook");
            }
            // end of else
            prefs.edit().putString("lzd_asthma_bestvalue_refresh_" + logbook.uid, DateHelper.format(new Date(), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
        }
    }

    /**
     * event.comment must hold a JSON object; any missing key other than the spray/medication pair
     * ends in a null result. daytime is 0 for "lzd_asthma_time_0", 1 for "lzd_asthma_time_1" and 2
     * for any other value.
     */
    @Override
    public JSONObject formatAsJSON(Event event) {

        try {

            JSONObject out = new JSONObject();

            JSONObject json = new JSONObject(event.comment);

            out.put("date", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            out.put("value", event.ivalue);

            String value;
            value = json.getString("time");
            if (value.equals("lzd_asthma_time_0")) {
                out.put("daytime", 0);
            } else if (value.equals("lzd_asthma_time_1")) {
                out.put("daytime", 1);
            } else {
                out.put("daytime", 2);
            }

            value = json.getString("atemnot");
            // The answer's position in AddEventActivity.source becomes the numeric level; an
            // answer not in that list gives -1, which getDefault sends as 0.
            int anamnesis = AddEventActivity.source.indexOf(value);
            out.put("dyspnoe", getDefault(anamnesis));

            value = json.getString("husten");
            out.put("coughing", getDefault(AddEventActivity.source.indexOf(value)));

            out.put("load_dependent", json.getBoolean("beschwerden"));

            out.put("nighttime_awakenings", json.getBoolean("wake"));

            // Prefers the "spray" key and falls back to "medication" when it is absent.
            try {
                out.put("medication", json.getBoolean("spray"));
            } catch (JSONException e) {
                out.put("medication", json.getBoolean("medication"));
            }

            out.put("infect", json.getBoolean("infection"));

            out.put("text", json.getString("comment"));

            return out;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the -1 "not found" index to 0 and passes every other index through.
     */
    private int getDefault(int i) {
        if (i == -1) {
            return 0;
        }
        return i;
    }


    /**
     * Any failure (metadata null or not JSON, no "best_value" key, a non-integer value) is printed
     * and leaves the JSON without best_value.
     */
    @Override
    public JSONObject formatLogbookAsJSON(Logbook logbook) {

        JSONObject json = super.formatLogbookAsJSON(logbook);

        if (json != null) {
            try {
                JSONObject data = json.getJSONObject("data");

                // let's check for best value.
                JSONObject metadata = new JSONObject(logbook.metadata);
                String bestValue = metadata.getString("best_value");
                if (bestValue != null) {
                    data.put("best_value", Integer.parseInt(bestValue));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return json;
    }

    /**
     * A plain text replacement on the raw string, not a JSON edit: every quoted "medication", as a
     * key or a string value, becomes "spray".
     */
    @Override
    public String reformatEventMetadata(String json) {
        return json.replace("\"medication\"", "\"spray\"");
    }
}
