/*
 * Maps RecoResult entities to the RECO_RESULT table and back. createTable and dropTable issue the
 * DDL, and bindValues writes an entity's five fields into a prepared statement in column order.
 * The readEntity overloads read a cursor row starting at a given column offset. After an insert,
 * updateKeyAfterInsert copies the row id SQLite assigned into the entity, which getKey and hasKey
 * then report.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.RecoResult;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "RECO_RESULT".
 */
public class RecoResultDao extends AbstractDao<RecoResult, Long> {

    public static final String TABLENAME = "RECO_RESULT";

    /**
     * Properties of entity RecoResult.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property ordinals match the column order in createTable and the cursor offsets in
         * readEntity. Statement bind indices are the ordinal plus one, so RecoNum at ordinal 4
         * binds at index 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteUuid = new Property(1, String.class, "noteUuid", false, "NOTE_UUID");
        public final static Property Language = new Property(2, String.class, "language", false, "LANGUAGE");
        public final static Property RecoText = new Property(3, String.class, "recoText", false, "RECO_TEXT");
        public final static Property RecoNum = new Property(4, int.class, "recoNum", false, "RECO_NUM");
    }

    public RecoResultDao(DaoConfig config) {
        super(config);
    }

    public RecoResultDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which does
        // nothing when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is AUTOINCREMENT, so a row inserted with a NULL id gets a new id larger than any
        // used before in this table. RECO_NUM is NOT NULL, matching the primitive int in the
        // entity.
        db.execSQL("CREATE TABLE " + constraint + "\"RECO_RESULT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NOTE_UUID\" TEXT," + // 1: noteUuid
                "\"LANGUAGE\" TEXT," + // 2: language
                "\"RECO_TEXT\" TEXT," + // 3: recoText
                "\"RECO_NUM\" INTEGER NOT NULL );"); // 4: recoNum
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECO_RESULT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecoResult entity) {
        // After clearing, every parameter is NULL. A null field skips its bind, so its column gets
        // NULL instead of a value left over from the previous entity bound to this reused
        // statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is not bound, which leaves _id NULL so SQLite picks the key on insert.
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }

        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(3, language);
        }

        String recoText = entity.getRecoText();
        if (recoText != null) {
            stmt.bindString(4, recoText);
        }
        // recoNum is a primitive and is bound unconditionally, so an unset value is stored as 0,
        // never as NULL.
        stmt.bindLong(5, entity.getRecoNum());
    }

    /**
     * Same binding as the DatabaseStatement overload, for the raw Android statement type; the two
     * must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RecoResult entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }

        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(3, language);
        }

        String recoText = entity.getRecoText();
        if (recoText != null) {
            stmt.bindString(4, recoText);
        }
        stmt.bindLong(5, entity.getRecoNum());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, returning null when _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RecoResult readEntity(Cursor cursor, int offset) {
        // offset lets the row sit inside a wider cursor. With offset 0 the entity comes from
        // columns 0 to 4; with offset 5 it comes from columns 5 to 9.
        RecoResult entity = new RecoResult( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // noteUuid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // language
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // recoText
                cursor.getInt(offset + 4) // recoNum
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RecoResult entity, int offset) {
        // Fills an existing object in place from the same columns the constructor path uses,
        // replacing all five fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLanguage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRecoText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRecoNum(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(RecoResult entity, long rowId) {
        // rowId is SQLite's id for the new row. Writing it back lets later updates or deletes find
        // the row by key, and the same value is returned as that key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RecoResult entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RecoResult entity) {
        // Unlike getKey, this dereferences entity, so entity must not be null. An entity whose id
        // is still null reports false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true matches the setters used by the in-place readEntity and by
        // updateKeyAfterInsert.
        return true;
    }

}
