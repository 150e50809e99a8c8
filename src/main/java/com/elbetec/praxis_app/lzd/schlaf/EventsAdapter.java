/*
 * Lists one day's events for a logbook. reload finds the events not marked locally deleted that
 * overlap the day of the given date, decrypts encrypted ones with the keystore key and saves them
 * back, then wraps each one as an EventListInfo. A non-empty list starts with whatever row
 * createLZDListInfo returns for the logbook; an empty one shows only a centered no-events header.
 * The new list replaces flattenedItems and the adapter redraws.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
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

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class EventsAdapter extends LZDListAdapter {

    public void reload(final Logbook logbook, final Date from) {
        List<Item> items = new ArrayList<>();
        // The window runs from local midnight of from up to, but not including, the next midnight.
        final Date day = DateHelper.clearTime(from);
        final Date daySoon = DateHelper.addDays(DateHelper.clearTime(from), 1);
        try {
            final AbstractDao<Event, Long> dao = DBHolder.getInstance().getDefSession().getEventDao();
            // Example for the filter below: an event from 23:00 the day before until 01:00 matches
            // by its finish, and one covering several whole days matches by the third clause. An
            // event finishing exactly at midnight at the start of the day also matches.
            QueryBuilder<Event> qb = dao.queryBuilder();

            // events that start on this day, end on this day, or span the whole day
            qb.where(
                    EventDao.Properties.Logbook_id.eq(logbook.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false),
                    qb.or(
                            qb.and(EventDao.Properties.Start.ge(day), EventDao.Properties.Start.lt(daySoon)),
                            qb.and(EventDao.Properties.Finish.ge(day), EventDao.Properties.Finish.lt(daySoon)),
                            qb.and( EventDao.Properties.Start.le(day), EventDao.Properties.Finish.ge(daySoon))
                    )
            );

            // Rows run in time order; finish and then uid settle ties between equal starts.
            qb.orderAsc(EventDao.Properties.Start, EventDao.Properties.Finish, EventDao.Properties.Uid);

            List<Event> logEntries = qb.list();

            if (logEntries.size() == 0) {
                HeaderListinfo hi = new HeaderListinfo(null, AppHelper.getString("lzd_schlaf_no_events")).setCentered();
                items.add(new Item(hi));
            } else {
                ListInfo li = createLZDListInfo(logbook);
                if (li!=null) {
                    items.add(new Item(li));
                }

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
                        if (res == null) {
                            decryptionErrorOccured = true;
                            continue;
                        }
                        ev.restoreFromJSON(res.getMessageAsUtf8String());
                        // Writes the fields restored from JSON back to the database.
                        dao.save(ev);
                    }

                    EventListInfo lvm = new EventListInfo();
                    lvm.event_id = ev.uid;
                    lvm.begin = ev.start;
                    lvm.end = ev.finish;
                    // Phase comes from value for plain "schlaf" events and from the type suffix
                    // otherwise, the same rule DayListInfo.setDay uses.
                    lvm.phase = ev.value;
                    if (!ev.typ.equals("schlaf"))
                        lvm.phase  = ev.typ.replace("schlaf_","");
                    items.add(new Item(lvm));
                }
            }

        } catch (Exception ex) {
            // An exception is only printed. Whatever items were added before it, possibly none,
            // are still published below.
            ex.printStackTrace();
        }

        flattenedItems = items;

        // updates view by setting up the cell
        notifyDataSetChanged();
    }
}
