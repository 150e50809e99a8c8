/*
 * Maps Chat entities to and from the CHAT table for greenDAO: it creates and drops the table with
 * its indexes, binds entity fields into insert and update statements, and rebuilds entities from
 * cursor rows. One column order is shared by the Properties ordinals, the CREATE TABLE list, the
 * 1-based bind positions and the 0-based cursor offsets, so a new column must take the same
 * position in all four. The row key is the nullable uid stored in _id; id is a separate non-null
 * column.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.chat.model.Chat;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CHAT".
 */
public class ChatDao extends AbstractDao<Chat, Long> {

    public static final String TABLENAME = "CHAT";

    /**
     * Properties of entity Chat.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name; Uid is
         * the only key, and each ordinal equals the cursor offset used in readEntity.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Id = new Property(1, Long.class, "id", false, "ID");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        /**
         * Stored as an INTEGER of milliseconds since the epoch.
         */
        public final static Property Date = new Property(3, Date.class, "date", false, "DATE");
        /**
         * The flag fields are plain ints, stored and read back without any boolean conversion.
         */
        public final static Property IsRead = new Property(4, int.class, "isRead", false, "IS_READ");
        public final static Property IsDelivered = new Property(5, int.class, "isDelivered", false, "IS_DELIVERED");
        public final static Property IsDoctor = new Property(6, int.class, "isDoctor", false, "IS_DOCTOR");
        public final static Property ShowDate = new Property(7, int.class, "showDate", false, "SHOW_DATE");
        public final static Property DoctorID = new Property(8, String.class, "doctorID", false, "DOCTOR_ID");
        public final static Property Attachment = new Property(9, String.class, "attachment", false, "ATTACHMENT");
        public final static Property Attachment_name = new Property(10, String.class, "attachment_name", false, "ATTACHMENT_NAME");
    }


    public ChatDao(DaoConfig config) {
        super(config);
    }

    public ChatDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statements fail when the table or an index already exists, so
        // callers that recreate the table drop it first.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"ID\" INTEGER NOT NULL ," + // 1: id
                "\"TEXT\" TEXT NOT NULL ," + // 2: text
                "\"DATE\" INTEGER NOT NULL ," + // 3: date
                "\"IS_READ\" INTEGER NOT NULL ," + // 4: isRead
                "\"IS_DELIVERED\" INTEGER NOT NULL ," + // 5: isDelivered
                "\"IS_DOCTOR\" INTEGER NOT NULL ," + // 6: isDoctor
                "\"SHOW_DATE\" INTEGER NOT NULL ," + // 7: showDate
                "\"DOCTOR_ID\" TEXT NOT NULL ," + // 8: doctorID
                "\"ATTACHMENT\" TEXT NOT NULL ," + // 9: attachment
                "\"ATTACHMENT_NAME\" TEXT NOT NULL );"); // 10: attachment name
        // Ascending DATE index for queries that filter or sort chats by date.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAT_DATE ON \"CHAT\"" +
                " (\"DATE\" ASC);");
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CHAT__id ON \"CHAT\"" +
                " (\"_id\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Chat entity) {
        // Clearing matters because the statement may be reused: when this entity has no uid,
        // position 1 must be NULL, not the previous row's key.
        stmt.clearBindings();

        Long uid = entity.getUid();
        // A null uid leaves _id unbound, so SQLite assigns the next rowid for the INTEGER PRIMARY
        // KEY, and updateKeyAfterInsert writes it back.
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        // All remaining columns are NOT NULL, so the entity needs a non-null date (getTime would
        // fail) and non-null strings for text, doctor ID and both attachment fields.
        stmt.bindLong(2, entity.getId());
        stmt.bindString(3, entity.getText());
        // Example: a Date 1500 ms after the epoch is stored as 1500 and read back as new
        // Date(1500).
        stmt.bindLong(4, entity.getDate().getTime());
        stmt.bindLong(5, entity.getIsRead());
        stmt.bindLong(6, entity.getIsDelivered());
        stmt.bindLong(7, entity.getIsDoctor());
        stmt.bindLong(8, entity.getShowDate());
        stmt.bindString(9, entity.getDoctorID());
        stmt.bindString(10, entity.getAttachment());
        stmt.bindString(11, entity.getAttachment_name());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets greenDAO read a Chat whose columns start partway into a joined row; column 0
        // relative to it is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Chat readEntity(Cursor cursor, int offset) {
        Chat entity = new Chat();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Chat entity, int offset) {
        // Fields are read by position, so offset+3 is always DATE, turned back into a Date from
        // its millisecond value.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.getLong(offset + 1));
        entity.setText(cursor.getString(offset + 2));
        entity.setDate(new Date(cursor.getLong(offset + 3)));
        entity.setIsRead(cursor.getInt(offset + 4));
        entity.setIsDelivered(cursor.getInt(offset + 5));
        entity.setIsDoctor(cursor.getInt(offset + 6));
        entity.setShowDate(cursor.getInt(offset + 7));
        entity.setDoctorID(cursor.getString(offset + 8));
        entity.setAttachment(cursor.getString(offset + 9));
        entity.setAttachment_name(cursor.getString(offset + 10));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(Chat entity, long rowId) {
        // The rowid produced by the insert becomes the uid, so the same object can later be
        // updated or deleted by key.
        entity.setUid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Chat entity) {
        if (entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Chat entity) {
        // Expects a non-null entity, unlike getKey.
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Chat entity) {
        // Overload for the platform SQLiteStatement; its bindings must stay identical to the
        // DatabaseStatement version above.
        stmt.clearBindings();

        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.getId());
        stmt.bindString(3, entity.getText());
        stmt.bindLong(4, entity.getDate().getTime());
        stmt.bindLong(5, entity.getIsRead());
        stmt.bindLong(6, entity.getIsDelivered());
        stmt.bindLong(7, entity.getIsDoctor());
        stmt.bindLong(8, entity.getShowDate());
        stmt.bindString(9, entity.getDoctorID());
        stmt.bindString(10, entity.getAttachment());
        stmt.bindString(11, entity.getAttachment_name());
    }
}
