/*
 * Maps CryptoKeyBundle entities to and from the CRYPTO_KEY_BUNDLE table for greenDAO, in the same
 * way as the other DAOs: table creation and removal, binding fields into statements, and reading
 * rows back through cursors. Column order is shared by the Properties ordinals, the CREATE TABLE
 * list, the 1-based bind positions and the 0-based cursor offsets. The nullable uid in _id is the
 * key, while id, the two pk ids, user type, encrypted key and date are all required.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CRYPTO_KEY_BUNDLE".
 */
public class CryptoKeyBundleDao extends AbstractDao<CryptoKeyBundle, Long> {

    public static final String TABLENAME = "CRYPTO_KEY_BUNDLE";

    /**
     * Properties of entity CryptoKeyBundle.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 equal the cursor offsets in readEntity and are one less than the bind
         * positions in bindValues.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Id = new Property(1, long.class, "id", false, "ID");
        public final static Property UserType = new Property(2, String.class, "userType", false, "USER_TYPE");
        /**
         * Both pk ids are primitive longs, so they can never be null in the entity or the column.
         */
        public final static Property My_pk_id = new Property(3, long.class, "my_pk_id", false, "MY_PK_ID");
        public final static Property Partner_pk_id = new Property(4, long.class, "partner_pk_id", false, "PARTNER_PK_ID");
        /**
         * The key material is stored as TEXT exactly as the entity holds it; this class does not
         * encrypt or decrypt it.
         */
        public final static Property EncryptedKey = new Property(5, String.class, "encryptedKey", false, "ENCRYPTED_KEY");
        /**
         * Stored as epoch milliseconds in an INTEGER column.
         */
        public final static Property Date = new Property(6, Date.class, "date", false, "DATE");
    }


    public CryptoKeyBundleDao(DaoConfig config) {
        super(config);
    }

    public CryptoKeyBundleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Only the unique index on _id is created here; unlike the chat table, there is no date
        // index.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CRYPTO_KEY_BUNDLE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"ID\" INTEGER NOT NULL ," + // 1: id
                "\"USER_TYPE\" TEXT NOT NULL ," + // 2: userType
                "\"MY_PK_ID\" INTEGER NOT NULL ," + // 3: my_pk_id
                "\"PARTNER_PK_ID\" INTEGER NOT NULL ," + // 4: partner_pk_id
                "\"ENCRYPTED_KEY\" TEXT NOT NULL ," + // 5: encryptedKey
                "\"DATE\" INTEGER NOT NULL );"); // 6: date
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CRYPTO_KEY_BUNDLE__id ON \"CRYPTO_KEY_BUNDLE\"" +
                " (\"_id\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists false makes the drop fail on a missing table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CRYPTO_KEY_BUNDLE\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CryptoKeyBundle entity) {
        // Clearing keeps a reused statement from carrying an old key into position 1 when uid is
        // null.
        stmt.clearBindings();

        Long uid = entity.getUid();
        // Leaving _id unbound lets SQLite pick the rowid, which updateKeyAfterInsert then copies
        // into the entity.
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.getId());
        // User type and encrypted key must be non-null strings and the date must be set, matching
        // the NOT NULL columns.
        stmt.bindString(3, entity.getUserType());
        stmt.bindLong(4, entity.getMy_pk_id());
        stmt.bindLong(5, entity.getPartner_pk_id());
        stmt.bindString(6, entity.getEncryptedKey());
        // Example: a date at epoch millisecond 2000 is bound as 2000 at position 7 and read back
        // from offset+6.
        stmt.bindLong(7, entity.getDate().getTime());
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public CryptoKeyBundle readEntity(Cursor cursor, int offset) {
        CryptoKeyBundle entity = new CryptoKeyBundle();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, CryptoKeyBundle entity, int offset) {
        // Reads positionally from offset, so the same code works for rows where these columns
        // follow another entity's columns.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.getLong(offset + 1));
        entity.setUserType(cursor.getString(offset + 2));
        entity.setMy_pk_id(cursor.getLong(offset + 3));
        entity.setPartner_pk_id(cursor.getLong(offset + 4));
        entity.setEncryptedKey(cursor.getString(offset + 5));
        entity.setDate(new Date(cursor.getLong(offset + 6)));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(CryptoKeyBundle entity, long rowId) {
        // Stores the new rowid as uid so later updates and deletes find the row.
        entity.setUid(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CryptoKeyBundle entity) {
        if (entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CryptoKeyBundle entity) {
        // Expects a non-null entity.
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CryptoKeyBundle entity) {
        // Platform SQLiteStatement variant; keep its positions in step with the DatabaseStatement
        // overload.
        stmt.clearBindings();

        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindLong(2, entity.getId());
        stmt.bindString(3, entity.getUserType());
        stmt.bindLong(4, entity.getMy_pk_id());
        stmt.bindLong(5, entity.getPartner_pk_id());
        stmt.bindString(6, entity.getEncryptedKey());
        stmt.bindLong(7, entity.getDate().getTime());
    }
}
