/*
 * Ties the seven entity DAOs to one SQLite schema whose version is SCHEMA_VERSION. createAllTables
 * and dropAllTables run each DAO's static DDL. The open helpers call them when the database is
 * first created, and DevOpenHelper also calls them on any version change. The DaoMaster
 * constructor registers the DAO classes so the inherited config map holds one DaoConfig per class.
 * newSession then hands that map to a DaoSession, which clones the configs for its own use.
 */
package com.elbetec.praxis_app.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** Master of DAO (schema version 12): knows all DAOs. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper as the stored database version; raising it sends an existing
     * database through onUpgrade, which with DevOpenHelper deletes every row of every table.
     */
    public static final int SCHEMA_VERSION = 12;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        SettingDao.createTable(db, ifNotExists);
        SharedKeyDao.createTable(db, ifNotExists);
        ChatDao.createTable(db, ifNotExists);
        CryptoKeyBundleDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        NewsItemDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        SettingDao.dropTable(db, ifExists);
        SharedKeyDao.dropTable(db, ifExists);
        ChatDao.dropTable(db, ifExists);
        CryptoKeyBundleDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        NewsItemDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false means each CREATE TABLE and CREATE INDEX fails if the object already
            // exists; onCreate runs only for a new database file, where none do.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true lets the drop succeed even where a table is absent in the old schema;
            // the recreate that follows leaves all tables empty, so every stored row is lost on
            // each version change.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        // Each registerDaoClass adds a DaoConfig to daoConfigMap; DaoSession looks up exactly
        // these seven classes, so a DAO left out here makes session construction fail.
        super(db, SCHEMA_VERSION);
        registerDaoClass(SettingDao.class);
        registerDaoClass(SharedKeyDao.class);
        registerDaoClass(ChatDao.class);
        registerDaoClass(CryptoKeyBundleDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(NewsItemDao.class);
    }

    public DaoSession newSession() {
        // Uses the Session identity scope, so within one session loading the same key again
        // returns the cached entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static DaoSession newDevSession(Context context, String name) {
        // Each call builds a new helper and opens the database writable, which runs onCreate or
        // the dropping onUpgrade as needed before the session is made.
        org.greenrobot.greendao.database.Database db = new DaoMaster.DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }


}
