/*
 * Upgrades the stored schema one step at a time when DaoMaster reports a newer version. Each block
 * runs when the stored version is below its threshold, so blocks run top to bottom and a database
 * at version 1 passes through all of them; from version 9, for example, only the blocks for 10, 11
 * and 12 run.
 */
package com.elbetec.praxis_app.core.database;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.database.Database;

public class DBHelper extends DaoMaster.OpenHelper {

    private static final String TAG = "db";

    public DBHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("greenDao-DBHelper:", "Updating Version:" + oldVersion + " to version:" + newVersion);

        if (oldVersion < 2) {
            // delete all messages
            db.execSQL("delete from MESSAGE");
        }

        // After MESSAGE_ID is added, the unique index allows at most one row per MESSAGE_ID and
        // PATIENT_ID pair.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE MESSAGE ADD COLUMN MESSAGE_ID INTEGER");
            db.execSQL("ALTER TABLE MESSAGE ADD COLUMN IS_DELETED BOOLEAN DEFAULT 0 NOT NULL");
            db.execSQL("CREATE UNIQUE INDEX if not exists IDX_MESSAGE_MESSAGE_ID_PATIENT_ID ON \"MESSAGE\" (\"MESSAGE_ID\" ASC,\"PATIENT_ID\" ASC);");
        }

        if (oldVersion < 3) {
            // new table chat
            ChatDao.createTable(db, false);
        }

        // From version 2 this runs right after the create above, leaving an empty chat table in
        // the current layout.
        if (oldVersion < 4) {
            // recreate table chat
            ChatDao.dropTable(db, false);
            ChatDao.createTable(db, false);
        }

        // The drop tolerates a missing table, and the recreation replaces the columns added in the
        // version 2 block; all message rows are lost.
        if (oldVersion < 7) {

            Log.i("greenDao-DBHelper:", "recreating message table #2");
            MessageDao.dropTable(db, true);
            MessageDao.createTable(db, false);

        }

        if (oldVersion < 8) {
            // new table
            SettingDao.createTable(db, false);
        }

        // The catch lets this step pass when the column already exists, as after the version 7
        // recreation, since SQLite rejects adding a duplicate column.
        if (oldVersion < 9) {
            // add property IS_DELETED to table MESSAGE
            try {
                db.execSQL("ALTER TABLE MESSAGE ADD COLUMN IS_DELETED BOOLEAN DEFAULT 0 NOT NULL");
            } catch (Exception e) {

            }
        }

        // All three statements share one try, so a failure on the first skips the rest; it is
        // logged and the upgrade goes on. Existing events are flagged as needing sync.
        if (oldVersion < 10) {
            // add LZDID and IS_LZDSYNC_REQUIRED to table EVENT
            try {
                db.execSQL("ALTER TABLE EVENT ADD COLUMN LZDID TEXT DEFAULT '' NOT NULL");
                db.execSQL("ALTER TABLE EVENT ADD COLUMN IS_LZDSYNC_REQUIRED BOOLEAN DEFAULT 0 NOT NULL");
                db.execSQL("update EVENT set IS_LZDSYNC_REQUIRED = ?", new Object[]{Boolean.TRUE});
                Log.d(TAG, "event table changed");
            } catch (Exception e) {
                Log.e(TAG, "error by updating events table: " + e.getMessage());
            }
        }

        // A chat table created by the current ChatDao.createTable, as in the version 4 block,
        // already has both columns, so the ALTER fails and only the log line runs.
        if (oldVersion < 11) {
            // add Attachment and Attachment_name to table CHAT
            try {
                db.execSQL("ALTER TABLE CHAT ADD COLUMN ATTACHMENT TEXT DEFAULT '' NOT NULL");
                db.execSQL("ALTER TABLE CHAT ADD COLUMN ATTACHMENT_NAME TEXT DEFAULT '' NOT NULL");
                db.execSQL("update CHAT set ATTACHMENT = ?, ATTACHMENT_NAME = ?", new Object[]{"", ""});
            } catch (Exception e) {
                Log.e(TAG, "error by updating chats table v 11: " + e.getMessage());
            }
        }

        // Uses createTable with ifNotExists false, so an existing CRYPTO_KEY_BUNDLE table would
        // make this step throw.
        if (oldVersion < 12) {
            // new table for crypto key bundles
            Log.d(TAG, "creating shared keys table");
            CryptoKeyBundleDao.createTable(db, false);
        }
    }
}
