/*
 * Rebuilds the list rows for one logbook from its non-deleted events, newest start first. With no
 * events the list holds a single centered header with a message. Otherwise an optional header from
 * createLZDListInfo comes first, followed by one EventListInfo per event that can be read.
 * Encrypted events are decrypted with the keystore key, restored from their JSON and saved back
 * before they are shown. The collected items replace flattenedItems and the list is notified.
 */
package com.elbetec.praxis_app.lzd.stomachache;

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
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class EventsAdapter extends LZDListAdapter {


    public void reload(Logbook lb) {

        List<ListAdapter.Item> items = new ArrayList<>();

        try {

            AbstractDao<Event, Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();

            QueryBuilder<Event> qbo = eventDao.queryBuilder();
            qbo.where(EventDao.Properties.Logbook_id.eq(lb.uid),
                    EventDao.Properties.IsLocalDeleted.eq(false));
            qbo.orderDesc(EventDao.Properties.Start);
            List<Event> events = qbo.list();
            // The empty case skips the createLZDListInfo header entirely, so the message row is
            // the only item.
            if (events.size() == 0) {
                HeaderListinfo noeventsLi = new HeaderListinfo(null, AppHelper.getString("lzd_stomachache_no_events"));
                noeventsLi.setCentered();
                items.add(new ListAdapter.Item(noeventsLi));
            }
            else {

                ListInfo headerListInfo = createLZDListInfo(lb);
                if(headerListInfo != null) {
                    items.add(new ListAdapter.Item(headerListInfo));
                }

                // Once one decryption returns null, the key is treated as unusable for the rest of
                // this reload. Example: if encrypted events A and B come in that order and A
                // fails, B is skipped without any decryption attempt, while plain events after
                // them are still listed.
                boolean passwordAvailable=true;
                KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
                byte[] secureKey = keystoreService.secureKey;


                for (Event e : events) {
                    // The try is per event, so a failing event is logged and left out while the
                    // remaining events are still added.
                    try {

                    if (e.typ.equals("encrypted")) {
                        if (!passwordAvailable) {
                            continue;
                        }

                        SymmCipher.DecryptResult decryptionResult = SymmCipher.decryptBase64(e.comment, secureKey);
                        if(decryptionResult == null) {
                            passwordAvailable = false;
                            continue;
                        }
                        // Saving writes the restored fields back to the database, so the
                        // decryption result is kept for later loads.
                        e.restoreFromJSON(decryptionResult.getMessageAsUtf8String());
                        eventDao.save(e);
                    }

                    Log.d("lzd: stomach:", e.value);

                    EventListInfo eli = new EventListInfo();
                    eli.date = DateHelper.format(e.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                    // rvalue becomes the medication flag that EventListInfo compares with 1.
                    eli.medication = e.rvalue;
                    // ivalue is unboxed here, so a null value throws. The catch then skips only
                    // this event.
                    eli.intensity = e.ivalue.intValue();
                    eli.event_id = e.uid;
                    items.add(new ListAdapter.Item(eli));
                    }
                    catch (Exception ex) {
                        Log.e("stomachache_lzd: ", "event could not be read: " + e.uid, ex);
                    }

                }
            }

        } catch (Exception e) {
            // If the query itself fails, execution still continues to the assignment below, and
            // the list shows whatever items were collected before the failure, possibly none.
            Log.d("stomachache_lzd: ", "in catch");
            e.printStackTrace();
        }

        // Runs on both the success path and the failure path, so the previous rows are always
        // replaced.
        this.flattenedItems = items;
        notifyDataSetChanged();
    }

}
