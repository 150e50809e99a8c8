/*
 * Loads one logbook's measurements into a flat row list and relates each one to the best value in
 * effect when it was taken. reload runs two queries over the logbook's non-deleted events, newest
 * first, split on whether the type is "best_value". It stores the best values in bestValues and
 * then turns every other event into an EventListInfo whose percent comes from getBestValue.
 * Encrypted events are decrypted with the keystore key, restored and saved back before they are
 * shown. The finished list replaces flattenedItems and observers are notified.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZDListAdapter;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class EventsAdapter extends LZDListAdapter {

    /**
     * Kept newest first by reload; both lookups below rely on that order. The list is empty until
     * the first reload.
     */
    public List<Event> bestValues = new ArrayList<>();

    /**
     * Returns the first entry, in newest-first order, that starts no later than the event, which
     * is the most recent best value at or before it. For example, with best values 500 from day 10
     * and 400 from day 1, an event on day 5 gets 400. It returns -1 if every best value is later
     * or none exist.
     */
    public long getBestValue(Date eventStart) {
        for(Event e : bestValues) {
            if(e.start.getTime() <= eventStart.getTime()) {
                return e.ivalue;
            }
        }
        return -1;
    }

    /**
     * Index 0 is the newest best value; -1 signals that none are stored.
     */
    public long getLastBestValue() {
        if(bestValues.size() > 0) {
            return bestValues.get(0).ivalue;
        }
        return -1;
    }

    public void reload(Logbook logbook) {

        List<Item> items = new ArrayList<>();
        // Cleared after the first failed decryption, so every later encrypted event is counted as
        // undecryptable without another attempt.
        boolean triedDecryption = true;

        try {
            AbstractDao<Event, Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();

            QueryBuilder qb = eventDao.queryBuilder();
            qb.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                EventDao.Properties.IsLocalDeleted.eq(false),
                                EventDao.Properties.Typ.notEq("best_value")
                    );
            qb.orderDesc(EventDao.Properties.Start);
            List<Event> events = qb.list();

            //get best values for later comparison
            QueryBuilder qb2 = eventDao.queryBuilder();
            qb2.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false),
                    EventDao.Properties.Typ.eq("best_value")
            );
            qb2.orderDesc(EventDao.Properties.Start);
            // This must be loaded before the loop below, because getBestValue reads this list for
            // each event.
            bestValues = qb2.list();

            if(events.size() == 0) {
                HeaderListinfo li = new HeaderListinfo(null, AppHelper.getString("lzd_asthma_no_events")).setCentered();
                items.add(new Item(li));
            } else {
                ListInfo li = createLZDListInfo(logbook);
                // The optional summary row is added only when the superclass supplies one.
                if(li != null) {
                    items.add(new ListAdapter.Item(li));
                }

                // The key is fetched once and reused for every encrypted event.
                byte[] secureKey = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;
                int undecryptable = 0;

                for (Event e : events) {
                    try {
                    if (e.typ.equals("encrypted")) {
                        if(!triedDecryption) {
                            undecryptable ++;
                            continue;
                        }
                        SymmCipher.DecryptResult result = SymmCipher.decryptBase64(e.comment, secureKey);

                        if(result == null) {
                            undecryptable ++;
                            triedDecryption = false;
                            continue;
                        } else {
                            // The event's fields are replaced from the decrypted JSON, and the
                            // restored event is written back through the DAO.
                            e.restoreFromJSON(result.getMessageAsUtf8String());
                            eventDao.save(e);
                        }
                    }
                    EventListInfo ei = new EventListInfo();
                    ei.date = DateHelper.format(e.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    String eTime = DateHelper.format(e.start, "HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    // Only exact "08:00" and "14:00" times get their own labels; every other time
                    // falls to the third label.
                    if (eTime.equals("08:00")) {
                        ei.time = AppHelper.getString("lzd_asthma_time_0");
                    } else if (eTime.equals("14:00")) {
                        ei.time = AppHelper.getString("lzd_asthma_time_2");
                    } else {
                        ei.time = AppHelper.getString("lzd_asthma_time_1");
                    }
                    ei.name = e.value;

                    long bestValue = getBestValue(e.start);
                    // The positive check excludes the -1 "no best value" result and a zero value,
                    // which would divide by zero. For example, 360 against a best of 450 gives 0.8
                    // × 100 = 80, while a missing best value stores -1, which the row shows blank.
                    if (bestValue > 0) {
                        ei.percent = Math.round(e.ivalue / (float) bestValue * 100.0);
                    } else {
                        ei.percent = -1;
                    }

                    ei.event_id = e.uid;
                    items.add(new Item(ei));
                    }
                    catch (Exception ex) {
                        // One unreadable event is logged, counted and skipped, so the remaining
                        // events are still listed.
                        Log.e(TAG, "event could not be read: " + e.uid, ex);
                        undecryptable++;
                    }
                }

                Log.d(TAG, "got events, count undecrypted: " + undecryptable);
            }

        } catch(Exception exc) {
            // If a query throws, the rows built so far, possibly none, are still published below.
            // bestValues keeps its earlier list if the second query was not reached.
            exc.printStackTrace();
        }

        flattenedItems = items;
        notifyDataSetChanged();
    }

    private static final String TAG = "lbs: asthma:";

}
