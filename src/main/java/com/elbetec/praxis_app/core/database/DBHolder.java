/*
 * Opens the app database once through DBHelper, which runs any pending schema upgrade, and keeps
 * the writable handle and a default DaoSession for shared use. getInstance builds the shared
 * holder lazily from the application context.
 */
package com.elbetec.praxis_app.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;

import org.greenrobot.greendao.database.Database;

public class DBHolder {

    private static final String TAG = "DBHolder";

    private static volatile DBHolder instance;

    public Database db;
    private DaoSession defaultSession;
    private DBHelper helper;

    public DBHolder(Context context) {

        Log.i(TAG, "Ich rufe jetzt den DaoMaster auf!");
        helper = new DBHelper(context, "PraxisAppDB.sqlite");
        // Opening the writable database creates or upgrades the schema through DBHelper before any
        // session is made.
        db = helper.getWritableDb();
        // Write-ahead logging is enabled only when the raw handle is the platform SQLiteDatabase;
        // it lets reads run alongside a write.
        if (db.getRawDatabase() instanceof SQLiteDatabase) {
            ((SQLiteDatabase) db.getRawDatabase()).enableWriteAheadLogging();
        }

        defaultSession = newSession();

    }


    public static DBHolder getInstance() {

        // Double-checked locking on the volatile field makes concurrent first callers share one
        // holder.
        if (DBHolder.instance == null) {
            synchronized (DBHolder.class) {
                if (DBHolder.instance == null) {
                    DBHolder.instance = new DBHolder(MyApplication.getAppContext());
                }
            }
        }
        return (DBHolder.instance);
    }

    public DaoSession getDefSession() {
        return defaultSession;
    }

    /**
     * Each call wraps the same db in a new DaoMaster and returns a session with its own identity
     * cache, so its entities are not shared with the default session.
     */
    public DaoSession newSession() {
        DaoMaster daoMaster = new DaoMaster(this.db);
        DaoSession daoSession = daoMaster.newSession();
        return (daoSession);
    }

}
