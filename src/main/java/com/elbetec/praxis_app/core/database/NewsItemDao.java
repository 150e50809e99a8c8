/*
 * Maps NewsItem objects to rows of the NEWS_ITEM SQLite table and back, on top of greenDAO's
 * AbstractDao. createTable and dropTable manage the schema. bindValues writes an entity's fields
 * into an insert or update statement, and readKey and the two readEntity methods rebuild a key or
 * an entity from a cursor row. The column order is shared by Properties, the CREATE TABLE text,
 * the bind indices and the cursor offsets, so all four must change together. A row inserted
 * without a uid gets its rowid from SQLite, and updateKeyAfterInsert writes that rowid back onto
 * the entity.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.news.model.NewsItem;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "NEWS_ITEM".
*/
public class NewsItemDao extends AbstractDao<NewsItem, Long> {

    public static final String TABLENAME = "NEWS_ITEM";

    /**
     * Properties of entity NewsItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in column _id; every property with ordinal n is
         * bound at statement index n + 1 and read from cursor column offset + n.
         */
        public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
        public final static Property Guid = new Property(1, String.class, "guid", false, "GUID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
        public final static Property Author = new Property(5, String.class, "author", false, "AUTHOR");
        public final static Property Link = new Property(6, String.class, "link", false, "LINK");
        public final static Property Image = new Property(7, String.class, "image", false, "IMAGE");
        /**
         * Declared as java.util.Date but stored as a long count of epoch milliseconds in an
         * INTEGER column.
         */
        public final static Property Date = new Property(8, Date.class, "date", false, "DATE");
    }


    public NewsItemDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public NewsItemDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The same prefix guards both the table and the index, so with ifNotExists a repeated
        // createTable call leaves the existing schema alone instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id may be NULL, so every string field and the date must be set before insert; an
        // ascending index on DATE is also created so queries that filter or sort by date can use
        // it.
        db.execSQL("CREATE TABLE " + constraint + "\"NEWS_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"GUID\" TEXT NOT NULL ," + // 1: guid
                "\"TITLE\" TEXT NOT NULL ," + // 2: title
                "\"DESCRIPTION\" TEXT NOT NULL ," + // 3: description
                "\"TEXT\" TEXT NOT NULL ," + // 4: text
                "\"AUTHOR\" TEXT NOT NULL ," + // 5: author
                "\"LINK\" TEXT NOT NULL ," + // 6: link
                "\"IMAGE\" TEXT NOT NULL ," + // 7: image
                "\"DATE\" INTEGER NOT NULL );"); // 8: date
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_NEWS_ITEM_DATE ON \"NEWS_ITEM\"" +
                " (\"DATE\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEWS_ITEM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NewsItem entity) {
        // The statement is reused across entities; clearing first keeps the previous entity's uid
        // from staying bound at index 1 when this entity's uid is null.
        stmt.clearBindings();
 
        // A null uid leaves parameter 1 unbound, i.e. NULL, so SQLite assigns the rowid for the
        // INTEGER PRIMARY KEY on insert.
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        // Guid has ordinal 1 and is bound at index 2; each string getter must return non-null to
        // satisfy the NOT NULL columns.
        stmt.bindString(2, entity.getGuid());
        stmt.bindString(3, entity.getTitle());
        stmt.bindString(4, entity.getDescription());
        stmt.bindString(5, entity.getText());
        stmt.bindString(6, entity.getAuthor());
        stmt.bindString(7, entity.getLink());
        stmt.bindString(8, entity.getImage());
        // Date(1500) is stored as 1500; getDate() is dereferenced directly, so it must not be
        // null.
        stmt.bindLong(9, entity.getDate().getTime());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, NewsItem entity) {
        // Same binding as the SQLiteStatement overload, for greenDAO's DatabaseStatement wrapper,
        // so both bodies must be edited together.
        stmt.clearBindings();
 
        Long uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
        stmt.bindString(2, entity.getGuid());
        stmt.bindString(3, entity.getTitle());
        stmt.bindString(4, entity.getDescription());
        stmt.bindString(5, entity.getText());
        stmt.bindString(6, entity.getAuthor());
        stmt.bindString(7, entity.getLink());
        stmt.bindString(8, entity.getImage());
        stmt.bindLong(9, entity.getDate().getTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; the isNull check is
        // needed because getLong cannot return null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NewsItem readEntity(Cursor cursor, int offset) {
        // Creates an empty NewsItem and fills it through the three-argument readEntity, so the
        // column mapping lives in one place.
        NewsItem entity = new NewsItem();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NewsItem entity, int offset) {
        // Strings are read without null checks because the schema forbids NULL in those columns.
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGuid(cursor.getString(offset + 1));
        entity.setTitle(cursor.getString(offset + 2));
        entity.setDescription(cursor.getString(offset + 3));
        entity.setText(cursor.getString(offset + 4));
        entity.setAuthor(cursor.getString(offset + 5));
        entity.setLink(cursor.getString(offset + 6));
        entity.setImage(cursor.getString(offset + 7));
        // Reverses the bind step by wrapping the stored millisecond value in a new Date.
        entity.setDate(new Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(NewsItem entity, long rowId) {
        // Runs after an insert and copies the SQLite rowid into uid, so an entity inserted without
        // a uid carries one afterwards.
        entity.setUid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NewsItem entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(NewsItem entity) {
        // Unlike getKey, this dereferences the entity, so it must not be null.
        return entity.getUid() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
