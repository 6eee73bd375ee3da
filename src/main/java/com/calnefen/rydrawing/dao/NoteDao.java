/*
 * Maps Note objects to rows of the NOTE table in SQLite through greenDAO, and maps rows back to
 * objects. The Properties ordinals set both the column order in the CREATE TABLE statement and the
 * cursor positions the readers use. Each bind position is that ordinal plus one, because statement
 * parameters count from 1. Writes go through the two bindValues overloads and reads through
 * readKey and the two readEntity methods. The row id assigned on insert is written back into the
 * entity, and findByParentUuid keeps one compiled query that is shared across threads.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.Note;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Keyed by the Long row id in _id; every reader and binder below must agree with the column order
 * of createNoteTable.
 */
public class NoteDao extends AbstractDao<Note, Long> {

    /**
     * Same name as the quoted table name in the create and drop statements below.
     */
    public static final String TABLENAME = "NOTE";

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal, which is also the cursor column that readEntity
         * reads; the true flag marks the primary key, stored in column _id.
         */
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property serviceIdProperty = new Property(1, String.class, "serviceId", false, "SERVICE_ID");
        public final static Property uuidProperty = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property noteNameProperty = new Property(3, String.class, "noteName", false, "NOTE_NAME");
        public final static Property parentUuidProperty = new Property(4, String.class, "parentUuid", false, "PARENT_UUID");
        public final static Property versionCodeProperty = new Property(5, int.class, "versionCode", false, "VERSION_CODE");
        public final static Property createDateProperty = new Property(6, long.class, "createDate", false, "CREATE_DATE");
        public final static Property modifiedDateProperty = new Property(7, long.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property bgUpdateTimeProperty = new Property(8, long.class, "bgUpdateTime", false, "BG_UPDATE_TIME");
        public final static Property topDateProperty = new Property(9, long.class, "topDate", false, "TOP_DATE");
        public final static Property syncDateProperty = new Property(10, long.class, "syncDate", false, "SYNC_DATE");
        public final static Property statusProperty = new Property(11, int.class, "status", false, "STATUS");
        /**
         * Column names do not always follow field names: width is stored in W and height in H.
         * Queries should use these properties rather than column names derived from the fields.
         */
        public final static Property widthProperty = new Property(12, int.class, "width", false, "W");
        public final static Property heightProperty = new Property(13, int.class, "height", false, "H");
        /**
         * Stored in a lower-case column named bgType, unlike the upper-case columns around it; the
         * CREATE TABLE uses the same quoted spelling.
         */
        public final static Property bgImgTypeProperty = new Property(14, int.class, "bgImgType", false, "bgType");
        public final static Property imageFileNameProperty = new Property(15, String.class, "imageFileName", false, "IMAGE_FILE_NAME");
        public final static Property thumbnailFileNameProperty = new Property(16, String.class, "thumbnailFileName", false, "THUMBNAIL_FILE_NAME");
        /**
         * bgFileName is stored in the BG_IMG_PATH column.
         */
        public final static Property bgFileNameProperty = new Property(17, String.class, "bgFileName", false, "BG_IMG_PATH");
        public final static Property lastBgFileNameProperty = new Property(18, String.class, "lastBgFileName", false, "LAST_BG_FILE_NAME");
        /**
         * The boolean is written as 1 or 0, and any nonzero value is read back as true.
         */
        public final static Property isBgModifiedProperty = new Property(19, boolean.class, "isBgModified", false, "IS_BG_MODIFIED");
        public final static Property penArrayProperty = new Property(20, String.class, "penArray", false, "PEN_ARRAY");
        public final static Property currentPenTypeProperty = new Property(21, int.class, "currentPenType", false, "CURRENT_PEN_TYPE");
        public final static Property curOprNoProperty = new Property(22, int.class, "curOprNo", false, "CUR_OPR_NO");
        public final static Property serverOprNoProperty = new Property(23, int.class, "serverOprNo", false, "SERVER_OPR_NO");
        public final static Property sizeProperty = new Property(24, long.class, "size", false, "SIZE");
        public final static Property importanceTypeProperty = new Property(25, int.class, "importanceType", false, "IMPORTANCE_TYPE");
        public final static Property memoProperty = new Property(26, String.class, "memo", false, "MEMO");
        public final static Property sortTimestampProperty = new Property(27, long.class, "sortTimestamp", false, "SORT_TIMESTAMP");
        public final static Property stampListInfoProperty = new Property(28, String.class, "stampListInfo", false, "STAMP_LIST_INFO");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attachEntity passes that null on to each entity.
     */
    private DaoSession daoSession;

    /**
     * Compiled on the first findByParentUuid call and reused afterwards; its creation is guarded
     * by synchronizing on this DAO.
     */
    private Query<Note> parentUuidQuery;

    public NoteDao(DaoConfig config) {
        super(config);
    }

    /**
     * Keeps its own reference to the session because attachEntity hands it to each entity.
     */
    public NoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createNoteTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "NOTE" (...), so it
        // does nothing when the table already exists. With false, execSQL fails if the table
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must stay in step with the Properties ordinals, because the readers work by
        // position, not by name. Reference and String columns are nullable, while every primitive
        // field is NOT NULL, matching bindValues, which always binds those fields. AUTOINCREMENT
        // on _id gives an insert without an id a new rowid that is not reused after deletes.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVICE_ID\" TEXT," + // 1: serviceId
                "\"UUID\" TEXT," + // 2: uuid
                "\"NOTE_NAME\" TEXT," + // 3: noteName
                "\"PARENT_UUID\" TEXT," + // 4: parentUuid
                "\"VERSION_CODE\" INTEGER NOT NULL ," + // 5: versionCode
                "\"CREATE_DATE\" INTEGER NOT NULL ," + // 6: createDate
                "\"MODIFIED_DATE\" INTEGER NOT NULL ," + // 7: modifiedDate
                "\"BG_UPDATE_TIME\" INTEGER NOT NULL ," + // 8: bgUpdateTime
                "\"TOP_DATE\" INTEGER NOT NULL ," + // 9: topDate
                "\"SYNC_DATE\" INTEGER NOT NULL ," + // 10: syncDate
                "\"STATUS\" INTEGER NOT NULL ," + // 11: status
                "\"W\" INTEGER NOT NULL ," + // 12: width
                "\"H\" INTEGER NOT NULL ," + // 13: height
                "\"bgType\" INTEGER NOT NULL ," + // 14: bgImgType
                "\"IMAGE_FILE_NAME\" TEXT," + // 15: imageFileName
                "\"THUMBNAIL_FILE_NAME\" TEXT," + // 16: thumbnailFileName
                "\"BG_IMG_PATH\" TEXT," + // 17: bgFileName
                "\"LAST_BG_FILE_NAME\" TEXT," + // 18: lastBgFileName
                "\"IS_BG_MODIFIED\" INTEGER NOT NULL ," + // 19: isBgModified
                "\"PEN_ARRAY\" TEXT," + // 20: penArray
                "\"CURRENT_PEN_TYPE\" INTEGER NOT NULL ," + // 21: currentPenType
                "\"CUR_OPR_NO\" INTEGER NOT NULL ," + // 22: curOprNo
                "\"SERVER_OPR_NO\" INTEGER NOT NULL ," + // 23: serverOprNo
                "\"SIZE\" INTEGER NOT NULL ," + // 24: size
                "\"IMPORTANCE_TYPE\" INTEGER NOT NULL ," + // 25: importanceType
                "\"MEMO\" TEXT," + // 26: memo
                "\"SORT_TIMESTAMP\" INTEGER NOT NULL ," + // 27: sortTimestamp
                "\"STAMP_LIST_INFO\" TEXT);"); // 28: stampListInfo
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropNoteTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a missing table does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE\"";
        db.execSQL(sql);
    }

    /**
     * Bind positions are the property ordinal plus one. For example, serviceId (ordinal 1) goes to
     * parameter 2, and stampListInfo (ordinal 28) goes to parameter 29.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Note entity) {
        // Clearing comes first because a null field is handled by not binding it. Without the
        // clear, a value left over from the previous entity on this statement would be written
        // instead of NULL.
        stmt.clearBindings();

        // A null id leaves parameter 1 unbound, so the insert stores NULL there and SQLite assigns
        // a new rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(2, serviceId);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(3, uuid);
        }

        String noteName = entity.getNoteName();
        if (noteName != null) {
            stmt.bindString(4, noteName);
        }

        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(5, parentUuid);
        }
        // Primitive fields are bound without a null check, and int values widen to long.
        stmt.bindLong(6, entity.getVersionCode());
        stmt.bindLong(7, entity.getCreateDate());
        stmt.bindLong(8, entity.getModifiedDate());
        stmt.bindLong(9, entity.getBgUpdateTime());
        stmt.bindLong(10, entity.getTopDate());
        stmt.bindLong(11, entity.getSyncDate());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getWidth());
        stmt.bindLong(14, entity.getHeight());
        stmt.bindLong(15, entity.getBgImgType());

        String imageFileName = entity.getImageFileName();
        if (imageFileName != null) {
            stmt.bindString(16, imageFileName);
        }

        String thumbnailFileName = entity.getThumbnailFileName();
        if (thumbnailFileName != null) {
            stmt.bindString(17, thumbnailFileName);
        }

        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(18, bgFileName);
        }

        String lastBgFileName = entity.getLastBgFileName();
        if (lastBgFileName != null) {
            stmt.bindString(19, lastBgFileName);
        }
        // Stored as 1L or 0L in an INTEGER column.
        stmt.bindLong(20, entity.getIsBgModified() ? 1L : 0L);

        String penArray = entity.getPenArray();
        if (penArray != null) {
            stmt.bindString(21, penArray);
        }
        stmt.bindLong(22, entity.getCurrentPenType());
        stmt.bindLong(23, entity.getCurOprNo());
        stmt.bindLong(24, entity.getServerOprNo());
        stmt.bindLong(25, entity.getSize());
        stmt.bindLong(26, entity.getImportanceType());

        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(27, memo);
        }
        stmt.bindLong(28, entity.getSortTimestamp());

        String stampListInfo = entity.getStampListInfo();
        if (stampListInfo != null) {
            stmt.bindString(29, stampListInfo);
        }
    }

    /**
     * Binds the same values to the same positions as the DatabaseStatement overload, but for
     * Android's SQLiteStatement; any column change must be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Note entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(2, serviceId);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(3, uuid);
        }

        String noteName = entity.getNoteName();
        if (noteName != null) {
            stmt.bindString(4, noteName);
        }

        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(5, parentUuid);
        }
        stmt.bindLong(6, entity.getVersionCode());
        stmt.bindLong(7, entity.getCreateDate());
        stmt.bindLong(8, entity.getModifiedDate());
        stmt.bindLong(9, entity.getBgUpdateTime());
        stmt.bindLong(10, entity.getTopDate());
        stmt.bindLong(11, entity.getSyncDate());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getWidth());
        stmt.bindLong(14, entity.getHeight());
        stmt.bindLong(15, entity.getBgImgType());

        String imageFileName = entity.getImageFileName();
        if (imageFileName != null) {
            stmt.bindString(16, imageFileName);
        }

        String thumbnailFileName = entity.getThumbnailFileName();
        if (thumbnailFileName != null) {
            stmt.bindString(17, thumbnailFileName);
        }

        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(18, bgFileName);
        }

        String lastBgFileName = entity.getLastBgFileName();
        if (lastBgFileName != null) {
            stmt.bindString(19, lastBgFileName);
        }
        stmt.bindLong(20, entity.getIsBgModified() ? 1L : 0L);

        String penArray = entity.getPenArray();
        if (penArray != null) {
            stmt.bindString(21, penArray);
        }
        stmt.bindLong(22, entity.getCurrentPenType());
        stmt.bindLong(23, entity.getCurOprNo());
        stmt.bindLong(24, entity.getServerOprNo());
        stmt.bindLong(25, entity.getSize());
        stmt.bindLong(26, entity.getImportanceType());

        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(27, memo);
        }
        stmt.bindLong(28, entity.getSortTimestamp());

        String stampListInfo = entity.getStampListInfo();
        if (stampListInfo != null) {
            stmt.bindString(29, stampListInfo);
        }
    }

    @Override
    protected final void attachEntity(Note entity) {
        // The base class attaches the entity first; then the entity receives this DAO's session
        // through __setDaoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first Note column, and a NULL there is returned as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Note readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so offset lets this code read Note
        // columns that start later in a wider row. For example, with offset 3, memo (ordinal 26)
        // is read from column 29. Nullable columns are checked with isNull first, and primitive
        // columns are read directly, as the NOT NULL schema permits.
        Note entity = new Note( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // serviceId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uuid
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // noteName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // parentUuid
                cursor.getInt(offset + 5), // versionCode
                cursor.getLong(offset + 6), // createDate
                cursor.getLong(offset + 7), // modifiedDate
                cursor.getLong(offset + 8), // bgUpdateTime
                cursor.getLong(offset + 9), // topDate
                cursor.getLong(offset + 10), // syncDate
                cursor.getInt(offset + 11), // status
                cursor.getInt(offset + 12), // width
                cursor.getInt(offset + 13), // height
                cursor.getInt(offset + 14), // bgImgType
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // imageFileName
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // thumbnailFileName
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // bgFileName
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // lastBgFileName
                cursor.getShort(offset + 19) != 0, // isBgModified
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // penArray
                cursor.getInt(offset + 21), // currentPenType
                cursor.getInt(offset + 22), // curOprNo
                cursor.getInt(offset + 23), // serverOprNo
                cursor.getLong(offset + 24), // size
                cursor.getInt(offset + 25), // importanceType
                cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // memo
                cursor.getLong(offset + 27), // sortTimestamp
                cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28) // stampListInfo
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        // Refills an existing object instead of creating one, using the same positions as the
        // constructor-based reader; every field is overwritten.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServiceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNoteName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParentUuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVersionCode(cursor.getInt(offset + 5));
        entity.setCreateDate(cursor.getLong(offset + 6));
        entity.setModifiedDate(cursor.getLong(offset + 7));
        entity.setBgUpdateTime(cursor.getLong(offset + 8));
        entity.setTopDate(cursor.getLong(offset + 9));
        entity.setSyncDate(cursor.getLong(offset + 10));
        entity.setStatus(cursor.getInt(offset + 11));
        entity.setWidth(cursor.getInt(offset + 12));
        entity.setHeight(cursor.getInt(offset + 13));
        entity.setBgImgType(cursor.getInt(offset + 14));
        entity.setImageFileName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setThumbnailFileName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setBgFileName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLastBgFileName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        // Any nonzero value counts as true, which mirrors the 1 or 0 written by bindValues.
        entity.setIsBgModified(cursor.getShort(offset + 19) != 0);
        entity.setPenArray(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setCurrentPenType(cursor.getInt(offset + 21));
        entity.setCurOprNo(cursor.getInt(offset + 22));
        entity.setServerOprNo(cursor.getInt(offset + 23));
        entity.setSize(cursor.getLong(offset + 24));
        entity.setImportanceType(cursor.getInt(offset + 25));
        entity.setMemo(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setSortTimestamp(cursor.getLong(offset + 27));
        entity.setStampListInfo(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
    }

    @Override
    protected final Long updateKeyAfterInsert(Note entity, long rowId) {
        // Receives the row id of the new row after an insert. Storing it in the entity makes
        // hasKey true from then on, so later updates and deletes address that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Note entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Note entity) {
        // Unlike getKey, this does not handle a null entity; the caller must pass a non-null Note.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class issue UPDATE statements for Note rows.
        return true;
    }

    /**
     * Returns the notes whose parent UUID equals the given one.
     */
    public List<Note> findByParentUuid(String parentUuid) {
        // The lock ensures that two threads calling at the same time do not both build the shared
        // query.
        synchronized (this) {
            if (parentUuidQuery == null) {
                QueryBuilder<Note> queryBuilder = queryBuilder();
                // eq(null) only creates the PARENT_UUID placeholder as parameter 0; the real value
                // is set on each call below.
                queryBuilder.where(Properties.parentUuidProperty.eq(null));
                parentUuidQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance for the calling thread, so setting its parameter
        // does not affect another thread using the shared query.
        Query<Note> query = parentUuidQuery.forCurrentThread();
        // Fills the PARENT_UUID placeholder; list() then runs the query and loads every matching
        // note.
        query.setParameter(0, parentUuid);
        return query.list();
    }

}
