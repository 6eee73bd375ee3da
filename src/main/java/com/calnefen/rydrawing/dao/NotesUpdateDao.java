/*
 * Maps NotesUpdate objects to rows of the NOTES_UPDATE table through greenDAO, using the same
 * scheme as the note DAO. Property ordinals give the cursor positions, bind positions are the
 * ordinal plus one, and the row id from an insert is copied back into the entity. Unlike the note
 * DAO, it keeps no session reference, has no attach step and holds no stored query.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.NotesUpdate;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NOTES_UPDATE".
 */
public class NotesUpdateDao extends AbstractDao<NotesUpdate, Long> {

    /**
     * Same quoted name as in the create and drop statements.
     */
    public static final String TABLENAME = "NOTES_UPDATE";

    /**
     * Properties of entity NotesUpdate.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        /**
         * syncDate is a boxed Long here, and its column has no NOT NULL, so a missing sync time is
         * stored and read back as NULL rather than as a number.
         */
        public final static Property syncDateProperty = new Property(1, Long.class, "syncDate", false, "SYNC_DATE");
        public final static Property typeProperty = new Property(2, int.class, "type", false, "TYPE");
        public final static Property serverIdProperty = new Property(3, String.class, "serverId", false, "SERVER_ID");
        public final static Property uuidProperty = new Property(4, String.class, "uuid", false, "UUID");
        public final static Property parentUuidProperty = new Property(5, String.class, "parentUuid", false, "PARENT_UUID");
    }


    public NotesUpdateDao(DaoConfig config) {
        super(config);
    }

    public NotesUpdateDao(DaoConfig config, DaoSession daoSession) {
        // The session goes to the base class only; no field here holds it.
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createNotesUpdateTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Apart from the key, only TYPE is NOT NULL, because type is the only primitive field.
        // Column order must match the ordinals above.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTES_UPDATE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SYNC_DATE\" INTEGER," + // 1: syncDate
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"SERVER_ID\" TEXT," + // 3: serverId
                "\"UUID\" TEXT," + // 4: uuid
                "\"PARENT_UUID\" TEXT);"); // 5: parentUuid
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropNotesUpdateTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a missing table does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTES_UPDATE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NotesUpdate entity) {
        // Cleared before binding so that null fields are written as NULL, not as values left from
        // the previous entity on this statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Handled like the String fields: it is left unbound when null, so a null syncDate leaves
        // parameter 2 as NULL.
        Long syncDate = entity.getSyncDate();
        if (syncDate != null) {
            stmt.bindLong(2, syncDate);
        }
        // type is an int and is always bound, matching its NOT NULL column.
        stmt.bindLong(3, entity.getType());

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(4, serverId);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(5, uuid);
        }

        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(6, parentUuid);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload; both must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NotesUpdate entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long syncDate = entity.getSyncDate();
        if (syncDate != null) {
            stmt.bindLong(2, syncDate);
        }
        stmt.bindLong(3, entity.getType());

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(4, serverId);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(5, uuid);
        }

        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(6, parentUuid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the _id column at offset and returns null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NotesUpdate readEntity(Cursor cursor, int offset) {
        // Positions are offset plus ordinal. For example, uuid (ordinal 4) is read from column
        // offset + 4, while bindValues binds it at parameter 5.
        NotesUpdate entity = new NotesUpdate( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // syncDate
                cursor.getInt(offset + 2), // type
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // serverId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // uuid
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // parentUuid
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NotesUpdate entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // syncDate is read with an isNull check because its column allows NULL.
        entity.setSyncDate(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setServerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setParentUuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(NotesUpdate entity, long rowId) {
        // Writes the rowid assigned by the insert into the entity, so hasKey returns true
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NotesUpdate entity) {
        // A null entity yields a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NotesUpdate entity) {
        // Requires a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets the base class update existing NOTES_UPDATE rows.
        return true;
    }

}
