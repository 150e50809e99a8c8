/*
 * Maps Message objects to rows of the MESSAGE table and back. createTable defines the columns with
 * an index on DATE and a unique index on the pair MESSAGE_ID, PATIENT_ID, and the Properties
 * constants name the same columns for queries. bindValues writes an entity's fields into a reused
 * prepared statement. readEntity rebuilds an entity from a cursor at a column offset, and
 * updateKeyAfterInsert puts the row id SQLite assigned into uid. Of the eighteen columns only _id
 * and MESSAGE_ID accept NULL, and both are bound and read with explicit null checks.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.messages.model.Message;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The position argument gives the cursor column offset and, plus one, the bind index:
         * Message_id is at 16, binds at 17 and is read at offset + 16.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * Date.class here still names java.util.Date, because a class literal is resolved as a
         * type, not as this field.
         */
        public final static Property Date = new Property(3, Date.class, "date", false, "DATE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property ConfirmText = new Property(5, String.class, "confirmText", false, "CONFIRM_TEXT");
        public final static Property Doctor_id = new Property(6, String.class, "doctor_id", false, "DOCTOR_ID");
        public final static Property Patient_id = new Property(7, String.class, "patient_id", false, "PATIENT_ID");
        public final static Property PatientName = new Property(8, String.class, "patientName", false, "PATIENT_NAME");
        public final static Property RawAttachments = new Property(9, String.class, "rawAttachments", false, "RAW_ATTACHMENTS");
        public final static Property IsRead = new Property(10, Boolean.class, "isRead", false, "IS_READ");
        public final static Property IsConfirmable = new Property(11, Boolean.class, "isConfirmable", false, "IS_CONFIRMABLE");
        public final static Property IsConfirmed = new Property(12, Boolean.class, "isConfirmed", false, "IS_CONFIRMED");
        public final static Property Appointment_id = new Property(13, Long.class, "appointment_id", false, "APPOINTMENT_ID");
        public final static Property Appointment_date = new Property(14, String.class, "appointment_date", false, "APPOINTMENT_DATE");
        public final static Property Appointment_local_id = new Property(15, Long.class, "appointment_local_id", false, "APPOINTMENT_LOCAL_ID");
        /**
         * The only non-key property whose column is declared without NOT NULL, so a row may have
         * no MESSAGE_ID.
         */
        public final static Property Message_id = new Property(16, Long.class, "message_id", false, "MESSAGE_ID");
        public final static Property IsDeleted = new Property(17, Boolean.class, "isDeleted", false, "IS_DELETED");
    }


    public MessageDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public MessageDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The same prefix is applied to both CREATE INDEX statements, so a rerun with ifNotExists
        // true succeeds on an existing schema.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"CONTENT\" TEXT NOT NULL ," + // 1: content
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"DATE\" INTEGER NOT NULL ," + // 3: date
                "\"TYPE\" TEXT NOT NULL ," + // 4: type
                "\"CONFIRM_TEXT\" TEXT NOT NULL ," + // 5: confirmText
                "\"DOCTOR_ID\" TEXT NOT NULL ," + // 6: doctor_id
                "\"PATIENT_ID\" TEXT NOT NULL ," + // 7: patient_id
                "\"PATIENT_NAME\" TEXT NOT NULL ," + // 8: patientName
                "\"RAW_ATTACHMENTS\" TEXT NOT NULL ," + // 9: rawAttachments
                "\"IS_READ\" INTEGER NOT NULL ," + // 10: isRead
                "\"IS_CONFIRMABLE\" INTEGER NOT NULL ," + // 11: isConfirmable
                "\"IS_CONFIRMED\" INTEGER NOT NULL ," + // 12: isConfirmed
                "\"APPOINTMENT_ID\" INTEGER NOT NULL ," + // 13: appointment_id
                "\"APPOINTMENT_DATE\" TEXT NOT NULL ," + // 14: appointment_date
                "\"APPOINTMENT_LOCAL_ID\" INTEGER NOT NULL ," + // 15: appointment_local_id
                "\"MESSAGE_ID\" INTEGER," + // 16: message_id
                "\"IS_DELETED\" INTEGER NOT NULL );"); // 17: isDeleted
        // Lets queries order or filter by DATE without scanning the whole table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_MESSAGE_DATE ON \"MESSAGE\"" +
                " (\"DATE\" ASC);");
        // Rejects a second row with the same MESSAGE_ID and PATIENT_ID: inserting (7, p1) twice
        // fails with a constraint error, while (7, p2) is allowed. SQLite treats NULLs as distinct
        // in a unique index, so any number of rows with a NULL MESSAGE_ID may share a patient.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_MESSAGE_MESSAGE_ID_PATIENT_ID ON \"MESSAGE\"" +
                " (\"MESSAGE_ID\" ASC,\"PATIENT_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        // Clearing is what turns a null uid or message_id into NULL; without it the previous
        // entity's values would stay bound on the reused statement.
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindString(2, entity.getContent());
        stmt.bindString(3, entity.getName());
        // Stored as epoch milliseconds from getTime() and read back with new Date of the same
        // number.
        stmt.bindLong(4, entity.getDate().getTime());
        stmt.bindString(5, entity.getType());
        stmt.bindString(6, entity.getConfirmText());
        stmt.bindString(7, entity.getDoctor_id());
        stmt.bindString(8, entity.getPatient_id());
        stmt.bindString(9, entity.getPatientName());
        stmt.bindString(10, entity.getRawAttachments());
        // isRead is converted by auto-unboxing rather than booleanValue(); both map true to 1 and
        // false to 0.
        stmt.bindLong(11, entity.getIsRead() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsConfirmable().booleanValue() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsConfirmed().booleanValue() ? 1L: 0L);
        stmt.bindLong(14, entity.getAppointment_id());
        stmt.bindString(15, entity.getAppointment_date());
        stmt.bindLong(16, entity.getAppointment_local_id());
 
        // Skipping the bind leaves NULL at position 17; the last column still binds at 18, because
        // each position is fixed by its property index, not by how many values were bound.
        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(17, message_id);
        }
        stmt.bindLong(18, entity.getIsDeleted().booleanValue() ? 1L: 0L);
    }

    /**
     * Must bind exactly as the DatabaseStatement overload does; the two differ only in statement
     * type, so any column change goes into both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindString(2, entity.getContent());
        stmt.bindString(3, entity.getName());
        stmt.bindLong(4, entity.getDate().getTime());
        stmt.bindString(5, entity.getType());
        stmt.bindString(6, entity.getConfirmText());
        stmt.bindString(7, entity.getDoctor_id());
        stmt.bindString(8, entity.getPatient_id());
        stmt.bindString(9, entity.getPatientName());
        stmt.bindString(10, entity.getRawAttachments());
        stmt.bindLong(11, entity.getIsRead() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsConfirmable().booleanValue() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsConfirmed().booleanValue() ? 1L: 0L);
        stmt.bindLong(14, entity.getAppointment_id());
        stmt.bindString(15, entity.getAppointment_date());
        stmt.bindLong(16, entity.getAppointment_local_id());
 
        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(17, message_id);
        }
        stmt.bindLong(18, entity.getIsDeleted().booleanValue() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the offset column; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        Message entity = new Message();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Property i is read from column offset + i, so the entity may start anywhere in a wider
        // cursor row.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContent(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setDate(new Date(cursor.getLong(offset + 3)));
        entity.setType(cursor.getString(offset + 4));
        entity.setConfirmText(cursor.getString(offset + 5));
        entity.setDoctor_id(cursor.getString(offset + 6));
        entity.setPatient_id(cursor.getString(offset + 7));
        entity.setPatientName(cursor.getString(offset + 8));
        entity.setRawAttachments(cursor.getString(offset + 9));
        // Any nonzero stored value reads as true, matching the 1 that bindValues writes.
        entity.setIsRead(cursor.getShort(offset + 10) != 0);
        entity.setIsConfirmable(cursor.getShort(offset + 11) != 0);
        entity.setIsConfirmed(cursor.getShort(offset + 12) != 0);
        entity.setAppointment_id(cursor.getLong(offset + 13));
        entity.setAppointment_date(cursor.getString(offset + 14));
        entity.setAppointment_local_id(cursor.getLong(offset + 15));
        // The isNull check keeps a missing MESSAGE_ID as null instead of turning it into a number,
        // so a later write stores NULL again and stays outside the unique constraint.
        entity.setMessage_id(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setIsDeleted(cursor.getShort(offset + 17) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        // rowId equals _id because _id is an INTEGER PRIMARY KEY, so the inserted Message now
        // carries its key.
        entity.setUid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // A null entity yields null instead of throwing.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Message entity) {
        // Expects a non-null entity; false means SQLite will choose the row id on insert.
        return entity.getUid() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Lets the DAO set fields on existing Message objects, which updateKeyAfterInsert and the
        // three-argument readEntity rely on.
        return true;
    }
    
}
