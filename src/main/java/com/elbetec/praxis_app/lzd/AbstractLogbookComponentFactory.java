/*
 * Serves as a base for logbook component factories. It turns a logbook into the JSON body uploaded
 * to an LZD and supplies pass-through defaults for the other factory hooks. formatLogbookAsJSON
 * reads the date ranges in the logbook's metadata, queries the local database for events
 * overlapping each range, and converts each event through formatAsJSON. It then wraps the
 * collected entries together with the logbook's password.
 */
package com.elbetec.praxis_app.lzd;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractLogbookComponentFactory implements LogbookComponentFactory {

    private static String TAG = "AbstractLogbookFactory";


    /**
     * Creates a JSON Document of the given Logbook in a format appropriate for upload to a LZD.
     * Returns null if the logbook could not be formatted.
     */
    @Override
    public JSONObject formatLogbookAsJSON(Logbook logbook)
    {
        try
        {
            JSONObject root = new JSONObject();

            JSONObject jsondata = new JSONObject();

            JSONArray arrEntries = new JSONArray();

            //get additional data for this logbook


            JSONObject meta = new JSONObject(logbook.metadata);

            // An empty metadata object skips all queries, so the result still has "data.entries"
            // but its array is empty.
            if(meta.length() != 0) {


                Log.d(TAG, "Metadaten: " + meta);

                //get the timespans from the metadata

                JSONArray dfrom = meta.getJSONObject("longterm").getJSONArray("range_from");
                // A missing "longterm" object or range array throws JSONException, which the outer
                // catch turns into a null return.
                JSONArray dto = meta.getJSONObject("longterm").getJSONArray("range_to");

                // Ranges are paired by index. If either array is empty or the lengths differ, no
                // events are queried at all.
                if(dfrom.length() != 0 && dto.length() != 0 && dfrom.length() == dto.length()) {


                    for (int i = 0; i < dfrom.length(); i++) {

                        String sdfrom = dfrom.getString(i);
                        String sdto = dto.getString(i);

                        Log.d(TAG, "fetching Events from: " + sdfrom + "" + sdto);


                        Date from = DateHelper.parse(sdfrom, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                        // One day is added to the parsed end date so the end day itself is
                        // included. A range_to of day D becomes an exclusive bound at midnight
                        // starting D+1, in the device's default time zone.
                        Date to = DateHelper.addDays(DateHelper.parse(sdto, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()), 1);


                        // The third clause catches events that start before the range and finish
                        // after it, which neither of the first two clauses matches.
                        QueryBuilder<Event> queryBuilderEvents = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
                        // not deleted events of this logbook that start in, end in or span the range
                        queryBuilderEvents.where(
                                EventDao.Properties.Logbook_id.eq(logbook.uid),
                                EventDao.Properties.IsLocalDeleted.eq(false),
                                queryBuilderEvents.or(
                                        queryBuilderEvents.and(EventDao.Properties.Start.ge(from), EventDao.Properties.Start.lt(to)),
                                        queryBuilderEvents.and(EventDao.Properties.Finish.gt(from), EventDao.Properties.Finish.le(to)),
                                        queryBuilderEvents.and(EventDao.Properties.Start.le(from), EventDao.Properties.Finish.ge(to))
                                )
                        );


                        // Newest starts come first, and ascending uid breaks ties between events
                        // with the same start.
                        queryBuilderEvents.orderDesc(EventDao.Properties.Start);
                        queryBuilderEvents.orderAsc(EventDao.Properties.Uid);
                        List<Event> liEvents = queryBuilderEvents.list();

                        // An event overlapping two ranges matches both queries and is appended
                        // once per range. A null from formatAsJSON drops the event.
                        for (Event ev : liEvents) {

                            JSONObject jsonentry = formatAsJSON(ev);

                            if (jsonentry != null) {

                                arrEntries.put(jsonentry);

                            }
                        }
                    }
                }
            }

            root.put("password_datum", logbook.lzd_password);
            jsondata.put("entries", arrEntries);

            root.put("data", jsondata);

            return root;

        } catch (Exception err)
        {
            // Any failure, including date parsing, is only printed and falls through to the null
            // return.
            err.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the metadata string unchanged; a subclass can override this to rewrite it.
     */
    @Override
    public String reformatEventMetadata(String strMeta) {

        return strMeta;
    }


    @Override
    public LZD_ListInfo getListInfo() {

        return new LZD_ListInfo();
    }


    /**
     * Does nothing by default.
     */
    @Override
    public void doPeriodicLZDWork(Logbook lb) {

    }

}
