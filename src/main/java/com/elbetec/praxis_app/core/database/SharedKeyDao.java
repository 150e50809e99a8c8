/*
 * Maps SharedKey objects to rows of the SHARED_KEY table through greenDAO's AbstractDao: it
 * creates or drops the table, binds entity fields into statements and rebuilds keys or entities
 * from cursor rows. Only DATE is NOT NULL; SERVER_ID, MY_KEY and PARTNER_KEY accept NULL, so both
 * binding and reading check each of them. The _id key uses AUTOINCREMENT, and the id SQLite
 * assigns on insert is copied back onto the entity. Property ordinals, column order, bind indices
 * and cursor offsets must stay aligned.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.account.model.SharedKey;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "SHARED_KEY".
*/
public class SharedKeyDao extends AbstractDao<SharedKey, Long> {

    public static final String TABLENAME = "SHARED_KEY";

    /**
     * Properties of entity SharedKey.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key in column _id; ordinal n is bound at index n + 1 and read
         * at cursor column offset + n.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A separate nullable column from the local primary key id.
         */
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        /**
         * Stored as epoch milliseconds in a NOT NULL INTEGER column.
         */
        public final static Property Date = new Property(2, Date.class, "date", false, "DATE");
        public final static Property MyKey = new Property(3, String.class, "myKey", false, "MY_KEY");
        public final static Property PartnerKey = new Property(4, String.class, "partnerKey", false, "PARTNER_KEY");
    }


    public SharedKeyDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public SharedKeyDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, SQLite does not reuse the id of a deleted row for a later insert.
        db.execSQL("CREATE TABLE " + constraint + "\"SHARED_KEY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER," + // 1: serverId
                "\"DATE\" INTEGER NOT NULL ," + // 2: date
                "\"MY_KEY\" TEXT," + // 3: myKey
                "\"PARTNER_KEY\" TEXT);"); // 4: partnerKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without ifExists, dropping an absent table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARED_KEY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SharedKey entity) {
        // Several parameters may stay unbound here; clearing first makes each skipped one NULL
        // instead of the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves index 1 as NULL, so SQLite picks the next AUTOINCREMENT value.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // A null serverId leaves index 2 unbound, which stores NULL.
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        // getDate() is dereferenced directly and must be non-null; Date(1500) is stored as 1500.
        stmt.bindLong(3, entity.getDate().getTime());
 
        // MyKey and partnerKey are bound at indices 4 and 5 only when non-null; otherwise the
        // column gets NULL.
        String myKey = entity.getMyKey();
        if (myKey != null) {
            stmt.bindString(4, myKey);
        }
 
        String partnerKey = entity.getPartnerKey();
        if (partnerKey != null) {
            stmt.bindString(5, partnerKey);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SharedKey entity) {
        // Same binding as the SQLiteStatement overload, for greenDAO's DatabaseStatement wrapper;
        // edit both together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
        stmt.bindLong(3, entity.getDate().getTime());
 
        String myKey = entity.getMyKey();
        if (myKey != null) {
            stmt.bindString(4, myKey);
        }
 
        String partnerKey = entity.getPartnerKey();
        if (partnerKey != null) {
            stmt.bindString(5, partnerKey);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id from the first column of this entity's block; a NULL _id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SharedKey readEntity(Cursor cursor, int offset) {
        // Builds an empty SharedKey and fills it through the three-argument readEntity.
        SharedKey entity = new SharedKey();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SharedKey entity, int offset) {
        // Each nullable column is checked with isNull so that NULL comes back as null rather than
        // a primitive default.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        // No null check here because the schema forbids NULL in DATE.
        entity.setDate(new Date(cursor.getLong(offset + 2)));
        entity.setMyKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPartnerKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SharedKey entity, long rowId) {
        // Copies the id SQLite assigned during the insert onto the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SharedKey entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(SharedKey entity) {
        // Dereferences the entity, so unlike getKey it must not be passed null.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
