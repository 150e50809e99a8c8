/*
 * Builds the day overview for one logbook. reload loads the logbook's events that are not marked
 * locally deleted, decrypts encrypted ones with the keystore key and saves them back through the
 * DAO, then files each event under every calendar day it touches. Each day becomes one DayListInfo
 * row, newest first, and that row totals its own phases. The result replaces flattenedItems and
 * the adapter redraws; a logbook without events yields a single centered no-events header.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class DayEventAdapter extends ListAdapter {

    private static String TAG = "DayEventAdapter";
    /**
     * DayListInfo.setDay parses day keys back with this same pattern and time zone, so the two
     * must match. Fixed-width yyyyMMdd keys also sort in date order as plain strings.
     */
    private String dateFormat = "yyyyMMdd";

    public void reload(final Logbook logbook) {
        List<Item> items = new ArrayList<>();

        try {
            final AbstractDao<Event, Long> dao = DBHolder.getInstance().getDefSession().getEventDao();
            QueryBuilder<Event> qb = dao.queryBuilder();
            qb.where(
                    EventDao.Properties.Logbook_id.eq(logbook.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false));

            // Newest events come first, so once decryption fails it is the older encrypted events
            // that get skipped.
            qb.orderDesc(EventDao.Properties.Start);
            qb.orderAsc(EventDao.Properties.Uid);

            List<Event> logEntries = qb.list();

            if (logEntries.size() == 0) {
                HeaderListinfo hi = new HeaderListinfo(null, AppHelper.getString("lzd_schlaf_no_events")).setCentered();
                items.add(new Item(hi));
            } else {
                // group events by day, newest day first
                TreeMap<String, DayGroup> groups = new TreeMap<>(Collections.reverseOrder());
                // One key, read once here, serves every encrypted event in this reload.
                final KeystoreService ks = ServiceLocator.getInstance().getService(KeystoreService.class);
                byte[] secureKey = ks.secureKey;
                boolean decryptionErrorOccured = false;
                for (Event ev : logEntries) {
                    if (ev.typ.equals("encrypted")) {
                        // after a failed decryption, remaining encrypted events are skipped
                        if (decryptionErrorOccured) {
                            continue;
                        }
                        // decrypt event
                        final SymmCipher.DecryptResult res = SymmCipher.decryptBase64(ev.comment, secureKey);
                        // The event that failed to decrypt is itself left out of every day group.
                        if (res == null) {
                            decryptionErrorOccured = true;
                            continue;
                        }
                        ev.restoreFromJSON(res.getMessageAsUtf8String());
                        // Writes the fields restored from JSON back to the database.
                        dao.save(ev);
                    }

                    // read or create group this event belongs to
                    String groupKey = DateHelper.format(ev.start,dateFormat,DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    String groupKeyEnd = DateHelper.format(ev.finish,dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                    DayGroup g = groups.get(groupKey);
                    if (g == null) {
                        g = new DayGroup();
                        groups.put(groupKey, g);
                    }
                    g.addEvent(ev);
                    // An event whose finish falls on a later day is filed under every day it
                    // touches. Example: start 22:00 on day D and finish 06:00 on D+3 put it in D
                    // and D+3 here, and the loop below adds D+1 and D+2, so each day gets it once.
                    if (!groupKeyEnd.equals(groupKey)) {
                        g = groups.get(groupKeyEnd);
                        if (g == null) {
                            g = new DayGroup();
                            groups.put(groupKeyEnd, g);
                        }
                        g.addEvent(ev);

                        Date fill = DateHelper.addDays (DateHelper.clearTime(ev.start), 1);
                        Date tillDay = DateHelper.clearTime(ev.finish);

                        // Runs while fill is still before the finish day, so that day, already
                        // handled above, is not added twice.
                        while (DateHelper.getDateDiff(fill, tillDay, TimeUnit.DAYS)>0) {
                            String groupKeyMid = DateHelper.format(fill,dateFormat, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                            DayGroup gfill = groups.get(groupKeyMid);
                            if (gfill == null) {
                                gfill = new DayGroup();
                                groups.put(groupKeyMid, gfill);
                            }
                            gfill.addEvent(ev);
                            fill = DateHelper.addDays(fill, 1);

                        }
                    }


                }

                // add events to items to be displayed

                for (Map.Entry<String, DayGroup> entry : groups.entrySet()) {

                    // The reversed TreeMap order makes the rows run from the latest day to the
                    // earliest.
                    DayListInfo li = new DayListInfo();
                    li.setDay(entry.getKey(), entry.getValue());
                    items.add(new Item(li));
                }
            }

        } catch (Exception ex) {
            // An exception is only logged. If it occurs before the final loop, an empty list is
            // still published below, without even the no-events header.
            Log.d("lzd_schlaf/schrei:", "gecatcht");
            ex.printStackTrace();
        }

        flattenedItems = items;

        // updates view by setting up the cell
        notifyDataSetChanged();
    }
}
