/*
 * Opens the app's database through DBHolder and round-trips Setting rows. It inserts three rows,
 * reads one back by key and type through a fresh session, then deletes it and counts what remains.
 * Fresh sessions are used so each read goes to SQLite rather than a session's cached entity.
 */
package com.elbetec.praxis_app.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elbetec.praxis_app.account.model.Setting;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's database as DBHolder opens it: settings saved, queried by key and type, deleted. */
@RunWith(LayoutTestRunner.class)
public class DaoSessionTest {

    /**
     * Builds a row marked synchronized with fixed timestamps; the deleted flag is never set here,
     * so the later check shows what a read-back row gets for it.
     */
    private static Setting setting(String type, String key, String value) {
        Setting s = new Setting();
        s.setType(type);
        s.setKey(key);
        s.setValue(value);
        s.setTimestamp("2024-05-02 10:00:00");
        s.setUpdated("2024-05-02 10:00:00");
        s.setSyncronized(true);
        return s;
    }

    /**
     * Both conditions must match. Of the three inserted rows, only ("accountproperty", "keystore")
     * does: the second shares only the key, and the third shares only the type.
     */
    private static QueryBuilder<Setting> keystoreProperty(DaoSession session) {
        QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
        qb.where(SettingDao.Properties.Key.eq("keystore"), SettingDao.Properties.Type.eq("accountproperty"));
        return qb;
    }

    @Test
    public void settingRoundTripThroughTheAppsSession() {
        DBHolder holder = new DBHolder(RuntimeEnvironment.getApplication());
        SettingDao dao = holder.getDefSession().getSettingDao();
        dao.insert(setting("accountproperty", "keystore", "a1b2c3"));
        dao.insert(setting("message_appointment", "keystore", "17"));
        dao.insert(setting("accountproperty", "language", "de"));

        // a second session has its own entity cache, so this reads the row back from SQLite
        DaoSession other = holder.newSession();
        // Exactly one row matches, which shows that the type filter excludes the
        // "message_appointment" row with the same key.
        List<Setting> found = keystoreProperty(other).list();
        assertEquals(1, found.size());
        Setting keystore = found.get(0);
        assertEquals("a1b2c3", keystore.getValue());
        assertEquals(Boolean.TRUE, keystore.getSyncronized());
        // The deleted flag comes back as FALSE even though the helper left it unset.
        assertEquals(Boolean.FALSE, keystore.getDeleted());

        // The delete goes through the second session; the next two checks each use a brand-new
        // session.
        other.getSettingDao().delete(keystore);
        assertNull(keystoreProperty(holder.newSession()).unique());
        // Three rows inserted, one deleted, so the table holds 2.
        assertEquals(2, holder.newSession().getSettingDao().count());
    }
}
