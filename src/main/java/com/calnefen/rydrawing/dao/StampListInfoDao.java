/*
 * Maps StampListInfo entities to the STAMP_LIST_INFO table, which holds a nullable note uuid, a
 * nullable stampInfos string and a required bgUpdateTime long. bindValues fills a prepared
 * statement in column order, and readEntity builds or refills an entity from a cursor at a column
 * offset. updateKeyAfterInsert stores the row id that SQLite assigns.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.StampListInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STAMP_LIST_INFO": the stamps of a note as JSON, with the background time they belong to.
 */
public class StampListInfoDao extends AbstractDao<StampListInfo, Long> {

    public static final String TABLENAME = "STAMP_LIST_INFO";

    /**
     * Properties of entity StampListInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteUuid = new Property(1, String.class, "noteUuid", false, "NOTE_UUID");
        public final static Property StampInfos = new Property(2, String.class, "stampInfos", false, "STAMP_INFOS");
        /**
         * A primitive long, so its column is NOT NULL, and its bind and read skip the null checks
         * the other fields need.
         */
        public final static Property BgUpdateTime = new Property(3, long.class, "bgUpdateTime", false, "BG_UPDATE_TIME");
    }

    public StampListInfoDao(DaoConfig config) {
        super(config);
    }

    public StampListInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns are declared in Property ordinal order, which the offset + n reads in readEntity
        // depend on.
        db.execSQL("CREATE TABLE " + constraint + "\"STAMP_LIST_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NOTE_UUID\" TEXT," + // 1: noteUuid
                "\"STAMP_INFOS\" TEXT," + // 2: stampInfos
                "\"BG_UPDATE_TIME\" INTEGER NOT NULL );"); // 3: bgUpdateTime
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STAMP_LIST_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StampListInfo entity) {
        // Clearing first leaves the parameter of any null field as NULL instead of a stale value
        // from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }

        String stampInfos = entity.getStampInfos();
        if (stampInfos != null) {
            stmt.bindString(3, stampInfos);
        }
        // bgUpdateTime is bound every time, so an unset long is stored as 0.
        stmt.bindLong(4, entity.getBgUpdateTime());
    }

    /**
     * Same four bindings for the raw Android statement type. Indices run from 1 to 4, one above
     * each Property ordinal.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, StampListInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }

        String stampInfos = entity.getStampInfos();
        if (stampInfos != null) {
            stmt.bindString(3, stampInfos);
        }
        stmt.bindLong(4, entity.getBgUpdateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the _id column at offset, or null if it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public StampListInfo readEntity(Cursor cursor, int offset) {
        // With offset 0 this reads columns 0 to 3. getLong on the last column needs no null check
        // because that column is NOT NULL.
        StampListInfo entity = new StampListInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // noteUuid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // stampInfos
                cursor.getLong(offset + 3) // bgUpdateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StampListInfo entity, int offset) {
        // Refills an existing object in place from the same columns, replacing all four fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStampInfos(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBgUpdateTime(cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(StampListInfo entity, long rowId) {
        // The rowId from the insert becomes the entity's id, so the entity can later be updated or
        // deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StampListInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StampListInfo entity) {
        // Requires a non-null entity; one that has not been given an id reports false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true matches the setter-based refill and the key write-back.
        return true;
    }

}
