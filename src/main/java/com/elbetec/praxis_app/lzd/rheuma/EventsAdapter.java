/*
 * Reads one logbook's events from the local database and builds the adapter's rows from them.
 * Events whose typ is "encrypted" are decrypted with the key from KeystoreService, restored from
 * the decrypted JSON and saved again before they are shown. Each readable event becomes an
 * EventListInfo that holds the formatted date, the duration caption, the intensity and the id. The
 * rows are built in a local list that replaces flattenedItems only at the end, followed by
 * notifyDataSetChanged.
 */
package com.elbetec.praxis_app.lzd.rheuma;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZDListAdapter;
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * List adapter for the rheuma logbook: one centered placeholder row when there are no events,
 * otherwise an optional logbook header plus one row per event that could be read, newest first.
 */
public class EventsAdapter extends LZDListAdapter {
    private final static String TAG = "lbs: rheuma:";

    public void reload(Logbook logbook) {
        List<ListAdapter.Item> items = new ArrayList<>();

        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            QueryBuilder<Event> builder = dao.queryBuilder();
            // Both conditions must hold: the event belongs to this logbook and is not marked as
            // deleted locally.
            builder.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false));
            // Newest start first, which is the order in which the rows appear.
            builder.orderDesc(EventDao.Properties.Start);
            List<Event> events = builder.list();

            if (events.size() == 0) {
                HeaderListinfo title = new HeaderListinfo(null, AppHelper.getString("lzd_rheuma_no_events")).setCentered();
                items.add(new Item(title));
            }
            else {
                // createLZDListInfo may return null, and then the list starts directly with the
                // events.
                ListInfo headerListInfo = createLZDListInfo(logbook);
                if (headerListInfo != null)
                    items.add(new Item(headerListInfo));

                // After the first failed decryption, later encrypted events are skipped.
                boolean lastEventOK = true;
                // Counts decryption failures, skipped encrypted events and events that threw while
                // being read. It is only logged.
                int undecryptedEvents = 0;
                byte[] symmKey = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;

                for (Event event : events) {
                    try {
                    if (event.typ.equals("encrypted")) {
                        if (!lastEventOK) {
                            undecryptedEvents++;
                            continue;
                        }
                        // A null result means the comment could not be decrypted with this key, so
                        // the event gets no row.
                        SymmCipher.DecryptResult result = SymmCipher.decryptBase64(event.comment, symmKey);
                        if (result == null) {
                            lastEventOK = false;
                            undecryptedEvents++;
                            continue;
                        }
                        event.restoreFromJSON(result.getMessageAsUtf8String());
                        // Saved after restoring, so the decrypted values are written back to the
                        // database.
                        dao.save(event);
                    }

                    EventListInfo info = new EventListInfo();
                    // The date only, formatted with a fixed POSIX locale so that digits and field
                    // order do not follow the device locale, but in the device time zone.
                    info.date = DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    // rvalue is the position in durationSource; -1 was stored for a caption not in it.
                    int duration = event.rvalue.intValue();
                    // For example, rvalue 2 shows durationSource.get(2), while -1 or an index past
                    // the end shows an empty line.
                    info.duration = duration >= 0 && duration < AddEventActivity.durationSource.size()
                            ? AddEventActivity.durationSource.get(duration) : "";
                    // Passed as is; EventListInfo.setupView uses it as an index into the scale's
                    // icons and colors.
                    info.intensity = event.ivalue;
                    info.event_id = event.uid;

                    items.add(new Item(info));
                    }
                    catch (Exception e) {
                        // A failing event, for example one with a null typ or rvalue, loses only
                        // its own row, and the loop goes on.
                        Log.e(TAG, "event could not be read: " + event.uid, e);
                        undecryptedEvents++;
                    }
                }

                Log.d(TAG, "got events, count undecrypted: " + undecryptedEvents);
            }
        }
        catch (Exception e) {
            // A failure outside the per-event handling keeps the rows added before it, possibly
            // none, and they still replace the list below.
            e.printStackTrace();
        }

        // The whole list is swapped in one assignment after all rows are built, and then the
        // adapter is told to redraw.
        flattenedItems = items;
        notifyDataSetChanged();
    }
}
