/*
 * Maps Event objects to rows of the EVENT table in SQLite and back. createTable and dropTable
 * define the schema, with START and FINISH indexed, and the Properties constants name the same
 * columns for queries. On write, bindValues copies fields into a prepared statement, one position
 * per column. On read, readEntity fills an Event from a cursor starting at a given column offset.
 * After an insert, updateKeyAfterInsert stores the new row id in uid, which getKey and hasKey then
 * report.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.logbook.model.Event;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "EVENT".
*/
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position, used as the cursor offset in readEntity and,
         * plus one, as the bind index. The last argument is the SQL column name and must match
         * createTable. Only Uid is flagged as the primary key, and it maps to _id.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Syncid = new Property(1, Long.class, "syncid", false, "SYNCID");
        public final static Property Logbook_id = new Property(2, String.class, "logbook_id", false, "LOGBOOK_ID");
        /**
         * Start, Finish and Lastmod are stored as INTEGER milliseconds from getTime(), not as
         * text.
         */
        public final static Property Start = new Property(3, Date.class, "start", false, "START");
        public final static Property Finish = new Property(4, Date.class, "finish", false, "FINISH");
        public final static Property Typ = new Property(5, String.class, "typ", false, "TYP");
        public final static Property Value = new Property(6, String.class, "value", false, "VALUE");
        public final static Property Ivalue = new Property(7, Long.class, "ivalue", false, "IVALUE");
        public final static Property Rvalue = new Property(8, Double.class, "rvalue", false, "RVALUE");
        public final static Property Lastmod = new Property(9, Date.class, "lastmod", false, "LASTMOD");
        public final static Property Comment = new Property(10, String.class, "comment", false, "COMMENT");
        public final static Property IsLocalDeleted = new Property(11, Boolean.class, "isLocalDeleted", false, "IS_LOCAL_DELETED");
        public final static Property IsLZDSyncRequired = new Property(12, Boolean.class, "isLZDSyncRequired", false, "IS_LZDSYNC_REQUIRED");
        public final static Property Lzdid = new Property(13, String.class, "lzdid", false, "LZDID");
    }


    public EventDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public EventDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the same prefix goes on both CREATE INDEX statements, so
        // rerunning against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"SYNCID\" INTEGER NOT NULL ," + // 1: syncid
                "\"LOGBOOK_ID\" TEXT NOT NULL ," + // 2: logbook_id
                "\"START\" INTEGER NOT NULL ," + // 3: start
                "\"FINISH\" INTEGER NOT NULL ," + // 4: finish
                "\"TYP\" TEXT NOT NULL ," + // 5: typ
                "\"VALUE\" TEXT NOT NULL ," + // 6: value
                "\"IVALUE\" INTEGER NOT NULL ," + // 7: ivalue
                "\"RVALUE\" REAL NOT NULL ," + // 8: rvalue
                "\"LASTMOD\" INTEGER NOT NULL ," + // 9: lastmod
                "\"COMMENT\" TEXT NOT NULL ," + // 10: comment
                "\"IS_LOCAL_DELETED\" INTEGER NOT NULL ," + // 11: isLocalDeleted
                "\"IS_LZDSYNC_REQUIRED\" INTEGER NOT NULL ," + // 12: isLZDSyncRequired
                "\"LZDID\" TEXT NOT NULL );"); // 13: lzdid
        // The indexes on START and FINISH serve lookups and ordering by either time; dropTable
        // needs no separate drop, since SQLite removes a table's indexes with it.
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVENT_START ON \"EVENT\"" +
                " (\"START\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVENT_FINISH ON \"EVENT\"" +
                " (\"FINISH\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Event entity) {
        // Statements are reused across entities, so clearing first makes a null uid bind as NULL
        // instead of keeping the previous entity's key.
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        // A null uid leaves _id NULL, and SQLite then chooses the INTEGER PRIMARY KEY itself; a
        // set uid is written as given.
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.getSyncid());
        stmt.bindString(3, entity.getLogbook_id());
        // Dates go in as epoch milliseconds: a Date whose getTime() is 1500 is stored as 1500 and
        // read back as new Date(1500).
        stmt.bindLong(4, entity.getStart().getTime());
        stmt.bindLong(5, entity.getFinish().getTime());
        stmt.bindString(6, entity.getTyp());
        stmt.bindString(7, entity.getValue());
        stmt.bindLong(8, entity.getIvalue());
        stmt.bindDouble(9, entity.getRvalue());
        stmt.bindLong(10, entity.getLastmod().getTime());
        stmt.bindString(11, entity.getComment());
        // true binds 1 and false binds 0; readEntity treats any nonzero value as true.
        stmt.bindLong(12, entity.getIsLocalDeleted().booleanValue() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsLZDSyncRequired().booleanValue() ? 1L: 0L);
        // The bind index is the property index plus one: Lzdid is property 13 and binds at 14.
        stmt.bindString(14, entity.getLzdid());
    }

    /**
     * Makes the same bindings as the DatabaseStatement overload, for the plain Android statement
     * type; any column change must be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Event entity) {
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.getSyncid());
        stmt.bindString(3, entity.getLogbook_id());
        stmt.bindLong(4, entity.getStart().getTime());
        stmt.bindLong(5, entity.getFinish().getTime());
        stmt.bindString(6, entity.getTyp());
        stmt.bindString(7, entity.getValue());
        stmt.bindLong(8, entity.getIvalue());
        stmt.bindDouble(9, entity.getRvalue());
        stmt.bindLong(10, entity.getLastmod().getTime());
        stmt.bindString(11, entity.getComment());
        stmt.bindLong(12, entity.getIsLocalDeleted().booleanValue() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsLZDSyncRequired().booleanValue() ? 1L: 0L);
        stmt.bindString(14, entity.getLzdid());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the cursor's offset column, so with offset 5 it reads column 5; NULL
        // there gives null instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        Event entity = new Event();
        // Delegates to the three-argument form so both read paths share one column mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Property i is read at offset + i, so the row may start anywhere in a wider cursor: with
        // offset 0 Syncid is column 1, and with offset 14 it is column 15.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSyncid(cursor.getLong(offset + 1));
        entity.setLogbook_id(cursor.getString(offset + 2));
        entity.setStart(new Date(cursor.getLong(offset + 3)));
        entity.setFinish(new Date(cursor.getLong(offset + 4)));
        entity.setTyp(cursor.getString(offset + 5));
        entity.setValue(cursor.getString(offset + 6));
        entity.setIvalue(cursor.getLong(offset + 7));
        entity.setRvalue(cursor.getDouble(offset + 8));
        entity.setLastmod(new Date(cursor.getLong(offset + 9)));
        entity.setComment(cursor.getString(offset + 10));
        // Reads the stored flag as a short; any nonzero value, such as 2, becomes true.
        entity.setIsLocalDeleted(cursor.getShort(offset + 11) != 0);
        entity.setIsLZDSyncRequired(cursor.getShort(offset + 12) != 0);
        entity.setLzdid(cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Event entity, long rowId) {
        // rowId is SQLite's row id, which equals _id for an INTEGER PRIMARY KEY column, so
        // afterwards the entity carries its stored key.
        entity.setUid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
        // A null entity yields null instead of throwing.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Event entity) {
        // Requires a non-null entity; true means uid is set.
        return entity.getUid() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // true lets the DAO write into existing Event objects, as updateKeyAfterInsert and the
        // three-argument readEntity do.
        return true;
    }
    
}
