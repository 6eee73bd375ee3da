/*
 * Maps Category entities to rows of the CATEGORY table and back for greenDAO's AbstractDao, keyed
 * by the Long _id. The Properties ordinals, the column order in createTable, the 1-based bind
 * indexes in both bindValues methods and the cursor offsets in both readEntity methods all
 * describe the same 18 columns in one order. Adding or moving a column therefore means changing
 * every one of these together. Text columns may hold NULL; the numeric columns are NOT NULL and
 * are always written.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.Category;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CATEGORY". FavoriteType is the category type (1 default, 2 favourite, 3 other) and
 * SortOrder the sort timestamp; the other properties are named after their fields.
 */
public class CategoryDao extends AbstractDao<Category, Long> {

    public static final String TABLENAME = "CATEGORY";

    /**
     * Properties of entity Category.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position within the entity's row, which matches the
         * cursor offset used to read it. Only Id is flagged as the primary key, and its column
         * name _id does not follow the upper-case naming of the other columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property ParentUuid = new Property(2, String.class, "parentUuid", false, "PARENT_UUID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property ServiceId = new Property(4, String.class, "serviceId", false, "SERVICE_ID");
        /**
         * Query builders refer to this column as FavoriteType even though the entity field is
         * categoryType, stored in CATEGORY_TYPE. SortOrder below likewise stands for
         * sortTimeStamp.
         */
        public final static Property FavoriteType = new Property(5, int.class, "categoryType", false, "CATEGORY_TYPE");
        public final static Property Count = new Property(6, int.class, "count", false, "COUNT");
        public final static Property CoverId = new Property(7, int.class, "coverId", false, "COVER_ID");
        public final static Property CoverImageFileName = new Property(8, String.class, "coverImageFileName", false, "COVER_IMAGE_FILE_NAME");
        public final static Property BgFileName = new Property(9, String.class, "bgFileName", false, "BG_FILE_NAME");
        public final static Property BgImgType = new Property(10, int.class, "bgImgType", false, "BG_IMG_TYPE");
        public final static Property CreateDate = new Property(11, long.class, "createDate", false, "CREATE_DATE");
        public final static Property ModifiedDate = new Property(12, long.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property SyncDate = new Property(13, long.class, "syncDate", false, "SYNC_DATE");
        public final static Property TopDate = new Property(14, long.class, "topDate", false, "TOP_DATE");
        public final static Property SortOrder = new Property(15, long.class, "sortTimeStamp", false, "SORT_TIME_STAMP");
        public final static Property SortType = new Property(16, int.class, "sortType", false, "SORT_TYPE");
        public final static Property Status = new Property(17, int.class, "status", false, "STATUS");
    }

    public CategoryDao(DaoConfig config) {
        super(config);
    }

    public CategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left untouched, so the call is harmless on a
        // database that already has the table. With false, SQLite raises an error if the table
        // already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id uses AUTOINCREMENT, so an insert with no id bound gets a new rowid, and SQLite never
        // reuses the rowids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"CATEGORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"PARENT_UUID\" TEXT," + // 2: parentUuid
                "\"NAME\" TEXT," + // 3: name
                "\"SERVICE_ID\" TEXT," + // 4: serviceId
                "\"CATEGORY_TYPE\" INTEGER NOT NULL ," + // 5: categoryType
                "\"COUNT\" INTEGER NOT NULL ," + // 6: count
                "\"COVER_ID\" INTEGER NOT NULL ," + // 7: coverId
                "\"COVER_IMAGE_FILE_NAME\" TEXT," + // 8: coverImageFileName
                "\"BG_FILE_NAME\" TEXT," + // 9: bgFileName
                "\"BG_IMG_TYPE\" INTEGER NOT NULL ," + // 10: bgImgType
                "\"CREATE_DATE\" INTEGER NOT NULL ," + // 11: createDate
                "\"MODIFIED_DATE\" INTEGER NOT NULL ," + // 12: modifiedDate
                "\"SYNC_DATE\" INTEGER NOT NULL ," + // 13: syncDate
                "\"TOP_DATE\" INTEGER NOT NULL ," + // 14: topDate
                "\"SORT_TIME_STAMP\" INTEGER NOT NULL ," + // 15: sortTimeStamp
                "\"SORT_TYPE\" INTEGER NOT NULL ," + // 16: sortType
                "\"STATUS\" INTEGER NOT NULL );"); // 17: status
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS turns dropping a missing table into a no-op instead of an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CATEGORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Category entity) {
        // Clearing first matters because greenDAO reuses the statement across entities. A null
        // string below is skipped rather than bound, so without clearing it would keep the
        // previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so the column gets NULL and SQLite assigns the next
        // AUTOINCREMENT key; updateKeyAfterInsert then copies that key back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }

        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(3, parentUuid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(5, serviceId);
        }
        // Primitive fields have no null case and are always bound. Each bind index is the Property
        // ordinal plus one, e.g. categoryType at ordinal 5 goes to index 6.
        stmt.bindLong(6, entity.getCategoryType());
        stmt.bindLong(7, entity.getCount());
        stmt.bindLong(8, entity.getCoverId());

        String coverImageFileName = entity.getCoverImageFileName();
        if (coverImageFileName != null) {
            stmt.bindString(9, coverImageFileName);
        }

        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(10, bgFileName);
        }
        stmt.bindLong(11, entity.getBgImgType());
        stmt.bindLong(12, entity.getCreateDate());
        stmt.bindLong(13, entity.getModifiedDate());
        stmt.bindLong(14, entity.getSyncDate());
        stmt.bindLong(15, entity.getTopDate());
        stmt.bindLong(16, entity.getSortTimeStamp());
        stmt.bindLong(17, entity.getSortType());
        // status, at ordinal 17, is the 18th and last parameter, matching the 18 columns of
        // createTable.
        stmt.bindLong(18, entity.getStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Category entity) {
        // Binds exactly as the DatabaseStatement version above, but for the platform
        // SQLiteStatement; any change to one must be made to both.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }

        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(3, parentUuid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(5, serviceId);
        }
        stmt.bindLong(6, entity.getCategoryType());
        stmt.bindLong(7, entity.getCount());
        stmt.bindLong(8, entity.getCoverId());

        String coverImageFileName = entity.getCoverImageFileName();
        if (coverImageFileName != null) {
            stmt.bindString(9, coverImageFileName);
        }

        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(10, bgFileName);
        }
        stmt.bindLong(11, entity.getBgImgType());
        stmt.bindLong(12, entity.getCreateDate());
        stmt.bindLong(13, entity.getModifiedDate());
        stmt.bindLong(14, entity.getSyncDate());
        stmt.bindLong(15, entity.getTopDate());
        stmt.bindLong(16, entity.getSortTimeStamp());
        stmt.bindLong(17, entity.getSortType());
        stmt.bindLong(18, entity.getStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, at offset + 0. The offset lets the
        // entity begin partway through a wider row, such as a joined one.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Category readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which is the column order. A NULL
        // text column becomes null, while the NOT NULL numeric columns are read without a null
        // check.
        Category entity = new Category( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // parentUuid
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // serviceId
                cursor.getInt(offset + 5), // categoryType
                cursor.getInt(offset + 6), // count
                cursor.getInt(offset + 7), // coverId
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // coverImageFileName
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // bgFileName
                cursor.getInt(offset + 10), // bgImgType
                cursor.getLong(offset + 11), // createDate
                cursor.getLong(offset + 12), // modifiedDate
                cursor.getLong(offset + 13), // syncDate
                cursor.getLong(offset + 14), // topDate
                cursor.getLong(offset + 15), // sortTimeStamp
                cursor.getInt(offset + 16), // sortType
                cursor.getInt(offset + 17) // status
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructor-based
        // readEntity above; the two must stay in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParentUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setServiceId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCategoryType(cursor.getInt(offset + 5));
        entity.setCount(cursor.getInt(offset + 6));
        entity.setCoverId(cursor.getInt(offset + 7));
        entity.setCoverImageFileName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBgFileName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBgImgType(cursor.getInt(offset + 10));
        entity.setCreateDate(cursor.getLong(offset + 11));
        entity.setModifiedDate(cursor.getLong(offset + 12));
        entity.setSyncDate(cursor.getLong(offset + 13));
        entity.setTopDate(cursor.getLong(offset + 14));
        entity.setSortTimeStamp(cursor.getLong(offset + 15));
        entity.setSortType(cursor.getInt(offset + 16));
        entity.setStatus(cursor.getInt(offset + 17));
    }

    @Override
    protected final Long updateKeyAfterInsert(Category entity, long rowId) {
        // After an insert, the generated rowid becomes the entity's id, so later updates and
        // deletes find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Category entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Category entity) {
        // An entity whose id is still null has not been inserted yet and therefore counts as
        // having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO write values back into the entity, which is what makes it
        // call updateKeyAfterInsert after an insert.
        return true;
    }

}
