/*
 * Builds the rows of the headache event list for one logbook. reload queries the logbook's events
 * that are not marked locally deleted, newest start first, turns each one into an EventListInfo
 * row and then swaps the finished list into flattenedItems. Events stored with typ "encrypted" are
 * decrypted with the key held by KeystoreService and saved back before they are shown. Events that
 * cannot be read are counted and left out, and the rest of the list is still built.
 */
package com.elbetec.praxis_app.lzd.headache;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZDListAdapter;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;

public class EventsAdapter extends LZDListAdapter {
    private final static String TAG = "lbs: headache:";

    public void reload(Logbook logbook) {
        List<ListAdapter.Item> items = new ArrayList<>();

        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            QueryBuilder<Event> builder = dao.queryBuilder();
            builder.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false)
                    );
            builder.orderDesc(EventDao.Properties.Start);
            List<Event> events = builder.list();

            // With no events the list holds a single centered header carrying the no-events text,
            // and neither the logbook header nor any event row.
            if(events.size() == 0) {
                HeaderListinfo title = new HeaderListinfo(null, AppHelper.getString("lzd_headache_no_events")).setCentered();
                items.add(new Item(title));
            }
            else {
                ListInfo headerListInfo = createLZDListInfo(logbook);
                // createLZDListInfo may yield null, in which case the list starts directly with
                // the event rows.
                if(headerListInfo != null)
                    items.add(new Item(headerListInfo));


                // lastEventOK turns false at the first failed decryption and stays false for the
                // rest of this reload; events that are not encrypted are still listed after that.
                boolean lastEventOK = true;
                int undecryptedEvents = 0;
                KeystoreService ssService = ServiceLocator.getInstance().getService(KeystoreService.class);
                byte[] symmKey = ssService.secureKey;

                Event event;
                for(Iterator<Event> i = events.iterator(); i.hasNext(); ) {
                    event = i.next();

                    try {
                    if(event.typ.equals("encrypted")) {
                        if(lastEventOK == false) {
                            // once decryption failed, further encrypted events are skipped
                            undecryptedEvents++;
                            continue;
                        }
                        else {

                            SymmCipher.DecryptResult result = SymmCipher.decryptBase64(event.comment, symmKey);
                            if (result != null) {
                                // The decrypted JSON is restored into the event and saved, so the
                                // database row holds the restored fields from then on.
                                event.restoreFromJSON(result.getMessageAsUtf8String());
                                dao.save(event);
                            }
                            else {
                                lastEventOK = false;
                                undecryptedEvents++;
                                continue;
                            }
                        }
                    }

                    EventListInfo info = new EventListInfo();

                    info.date = DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    // rvalue is used as an index into durationSource; a null or out-of-range value
                    // throws here, and the catch below counts the event as unreadable.
                    info.duration = AddEventActivity.durationSource.get(event.rvalue.intValue());
                    info.intensity = event.ivalue;
                    info.event_id = event.uid;

                    items.add(new Item(info));
                    }
                    catch (Exception e) {
                        Log.e(TAG, "event could not be read: " + event.uid, e);
                        undecryptedEvents++;
                    }

                }

                Log.d(TAG, "got events, count undecrypted: " + undecryptedEvents);

            }


        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Replacing the list and then calling notifyDataSetChanged makes the attached list view
        // re-read all rows.
        flattenedItems = items;
        notifyDataSetChanged();
    }
}
