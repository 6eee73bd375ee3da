/*
 * Maps SearchHistoryItem entities to the SEARCH_HISTORY_ITEM table, converting the Date field to
 * and from a millisecond count in an INTEGER column. Binding writes fields in column order into a
 * prepared statement. Reading builds or refills an entity from a cursor at a column offset, and
 * the id SQLite assigns on insert is written back into the entity.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.SearchHistoryItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SEARCH_HISTORY_ITEM". The date is stored as milliseconds.
 */
public class SearchHistoryItemDao extends AbstractDao<SearchHistoryItem, Long> {

    public static final String TABLENAME = "SEARCH_HISTORY_ITEM";

    /**
     * Properties of entity SearchHistoryItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        /**
         * Declared as java.util.Date while the column is INTEGER; the conversion happens in
         * bindValues and readEntity.
         */
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
    }

    public SearchHistoryItemDao(DaoConfig config) {
        super(config);
    }

    public SearchHistoryItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No column besides _id carries a constraint, so text, date and userId may each be stored
        // as NULL and read back as null.
        db.execSQL("CREATE TABLE " + constraint + "\"SEARCH_HISTORY_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"DATE\" INTEGER," + // 2: date
                "\"USER_ID\" TEXT);"); // 3: userId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_HISTORY_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SearchHistoryItem entity) {
        // Clearing first turns every skipped null field into NULL rather than the value bound for
        // the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stores the milliseconds from getTime(), so a Date built from 1500 ms is written as
            // 1500.
            stmt.bindLong(3, date.getTime());
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
    }

    /**
     * Twin of the DatabaseStatement overload for the raw Android statement type, with identical
     * bind indices.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SearchHistoryItem entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date.getTime());
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's slice of the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SearchHistoryItem readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward. A NULL DATE stays null; otherwise the stored
        // millisecond count becomes a Date again, so 1500 turns back into new Date(1500).
        SearchHistoryItem entity = new SearchHistoryItem( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
                cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SearchHistoryItem entity, int offset) {
        // Refills an existing object from the same four columns with the same Date conversion,
        // overwriting id, text, date and userId.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(SearchHistoryItem entity, long rowId) {
        // Writes the SQLite row id back into the entity so that getKey and hasKey see it after the
        // insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SearchHistoryItem entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SearchHistoryItem entity) {
        // entity must be non-null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true matches the setter-based readEntity and updateKeyAfterInsert.
        return true;
    }

}
