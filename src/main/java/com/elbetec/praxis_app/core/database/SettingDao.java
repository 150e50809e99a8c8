/*
 * Maps Setting objects to rows of the SETTING table through greenDAO's AbstractDao, following the
 * same flow: create or drop the table, bind an entity's fields into a statement, and read a key or
 * entity back from a cursor row. Every column except _id is NOT NULL, and the two Boolean flags
 * are stored as INTEGER 1 or 0. The Properties ordinals, the CREATE TABLE column order, the bind
 * indices and the cursor offsets must stay aligned. A row inserted without a uid receives SQLite's
 * rowid, which updateKeyAfterInsert copies onto the entity.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.account.model.Setting;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "SETTING".
*/
public class SettingDao extends AbstractDao<Setting, Long> {

    public static final String TABLENAME = "SETTING";

    /**
     * Properties of entity Setting.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key in column _id; ordinal n is bound at index n + 1 and read
         * at cursor column offset + n.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Value = new Property(3, String.class, "value", false, "VALUE");
        /**
         * TIMESTAMP and UPDATED are kept as plain text; no date conversion happens in this class.
         */
        public final static Property Timestamp = new Property(4, String.class, "timestamp", false, "TIMESTAMP");
        public final static Property Updated = new Property(5, String.class, "updated", false, "UPDATED");
        /**
         * Boolean properties are stored in INTEGER columns as 1 for true and 0 for false.
         */
        public final static Property Deleted = new Property(6, Boolean.class, "deleted", false, "DELETED");
        public final static Property Syncronized = new Property(7, Boolean.class, "syncronized", false, "SYNCRONIZED");
    }


    public SettingDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public SettingDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All seven columns after _id are NOT NULL, and no index is created, so lookups by TYPE or
        // KEY scan the table.
        db.execSQL("CREATE TABLE " + constraint + "\"SETTING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"TYPE\" TEXT NOT NULL ," + // 1: type
                "\"KEY\" TEXT NOT NULL ," + // 2: key
                "\"VALUE\" TEXT NOT NULL ," + // 3: value
                "\"TIMESTAMP\" TEXT NOT NULL ," + // 4: timestamp
                "\"UPDATED\" TEXT NOT NULL ," + // 5: updated
                "\"DELETED\" INTEGER NOT NULL ," + // 6: deleted
                "\"SYNCRONIZED\" INTEGER NOT NULL );"); // 7: syncronized
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is absent makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SETTING\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Setting entity) {
        // Clearing first keeps a previous entity's uid from staying bound at index 1 when this
        // entity's uid is null.
        stmt.clearBindings();
 
        // A null uid leaves index 1 as NULL, so SQLite assigns the rowid on insert.
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        // Key has ordinal 2 and is bound at index 3; each string getter must return non-null for
        // the NOT NULL columns.
        stmt.bindString(2, entity.getType());
        stmt.bindString(3, entity.getKey());
        stmt.bindString(4, entity.getValue());
        stmt.bindString(5, entity.getTimestamp());
        stmt.bindString(6, entity.getUpdated());
        // The Boolean getters are unboxed here, so deleted and syncronized must not be null.
        stmt.bindLong(7, entity.getDeleted() ? 1L: 0L);
        stmt.bindLong(8, entity.getSyncronized() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Setting entity) {
        // Same binding as the SQLiteStatement overload, for greenDAO's DatabaseStatement wrapper;
        // both bodies must stay in step.
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindString(2, entity.getType());
        stmt.bindString(3, entity.getKey());
        stmt.bindString(4, entity.getValue());
        stmt.bindString(5, entity.getTimestamp());
        stmt.bindString(6, entity.getUpdated());
        stmt.bindLong(7, entity.getDeleted() ? 1L: 0L);
        stmt.bindLong(8, entity.getSyncronized() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at the first column of this entity's block, starting at offset; a NULL _id
        // gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Setting readEntity(Cursor cursor, int offset) {
        // Builds an empty Setting and fills it through the three-argument readEntity.
        Setting entity = new Setting();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Setting entity, int offset) {
        // String columns are read without null checks because the schema forbids NULL in them.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getString(offset + 1));
        entity.setKey(cursor.getString(offset + 2));
        entity.setValue(cursor.getString(offset + 3));
        entity.setTimestamp(cursor.getString(offset + 4));
        entity.setUpdated(cursor.getString(offset + 5));
        // Any non-zero stored value reads back as true, so the 1 and 0 written by bindValues
        // return true and false.
        entity.setDeleted(cursor.getShort(offset + 6) != 0);
        entity.setSyncronized(cursor.getShort(offset + 7) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Setting entity, long rowId) {
        // Copies the rowid from the insert into uid so the entity keeps its new key.
        entity.setUid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Setting entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Setting entity) {
        // Dereferences the entity, so unlike getKey it must not be passed null.
        return entity.getUid() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
