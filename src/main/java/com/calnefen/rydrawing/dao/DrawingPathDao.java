/*
 * Maps DrawingPath objects to rows of the DRAWING_PATH SQLite table through greenDAO's
 * AbstractDao, using the entity's timestamp field as the long primary key. Four numberings must
 * stay in step: the Property ordinals, the column order in createTable, the statement bind indexes
 * (ordinal plus one) and the cursor reads (offset plus ordinal). bindValues fills insert and
 * update statements, the readEntity overloads turn cursor rows back into objects, and
 * updateKeyAfterInsert writes the new row id back into the entity. queryByNoteUuid builds one
 * parameterised query lazily and then reuses it for every call.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.recokit.aidl.DrawingPath;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "DRAWING_PATH".
*/
public class DrawingPathDao extends AbstractDao<DrawingPath, Long> {

    /**
     * Must match the quoted table name written out in createTable and dropTable.
     */
    public static final String TABLENAME = "DRAWING_PATH";

    /**
     * Properties of entity DrawingPath.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's cursor position relative to offset and its bind index minus
         * one; for example paintWidthProperty has ordinal 5, so it is bound at index 6 and read at
         * offset + 5.
         */
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property numberProperty = new Property(1, int.class, "number", false, "NUMBER");
        public final static Property noteUuidProperty = new Property(2, String.class, "noteUuid", false, "NOTE_UUID");
        public final static Property paintAlphaProperty = new Property(3, int.class, "paintAlpha", false, "PAINT_ALPHA");
        public final static Property paintColorProperty = new Property(4, int.class, "paintColor", false, "PAINT_COLOR");
        public final static Property paintWidthProperty = new Property(5, float.class, "paintWidth", false, "PAINT_WIDTH");
        public final static Property paintTypeProperty = new Property(6, int.class, "paintType", false, "PAINT_TYPE");
        public final static Property operationTypeProperty = new Property(7, int.class, "operationType", false, "OPERATION_TYPE");
        public final static Property imgPathProperty = new Property(8, String.class, "imgPath", false, "IMG_PATH");
        public final static Property transformProperty = new Property(9, String.class, "transform", false, "TRANSFORM");
        public final static Property pointsDataProperty = new Property(10, String.class, "pointsData", false, "POINTS_DATA");
        public final static Property pointBytesProperty = new Property(11, byte[].class, "pointBytes", false, "POINT_BYTES");
    }

    /**
     * Built once inside queryByNoteUuid under a lock on this DAO, then reused as a template for
     * later calls.
     */
    private Query<DrawingPath> noteUuidQuery;

    public DrawingPathDao(DaoConfig config) {
        super(config);
    }
    
    public DrawingPathDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set to true the statement becomes CREATE TABLE IF NOT EXISTS, so
        // running it again on an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields map to NOT NULL columns and are always bound, while reference fields
        // map to nullable TEXT or BLOB columns; _id uses AUTOINCREMENT so that SQLite can assign
        // it.
        db.execSQL("CREATE TABLE " + constraint + "\"DRAWING_PATH\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NUMBER\" INTEGER NOT NULL ," + // 1: number
                "\"NOTE_UUID\" TEXT," + // 2: noteUuid
                "\"PAINT_ALPHA\" INTEGER NOT NULL ," + // 3: paintAlpha
                "\"PAINT_COLOR\" INTEGER NOT NULL ," + // 4: paintColor
                "\"PAINT_WIDTH\" REAL NOT NULL ," + // 5: paintWidth
                "\"PAINT_TYPE\" INTEGER NOT NULL ," + // 6: paintType
                "\"OPERATION_TYPE\" INTEGER NOT NULL ," + // 7: operationType
                "\"IMG_PATH\" TEXT," + // 8: imgPath
                "\"TRANSFORM\" TEXT," + // 9: transform
                "\"POINTS_DATA\" TEXT," + // 10: pointsData
                "\"POINT_BYTES\" BLOB);"); // 11: pointBytes
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists set to true this yields DROP TABLE IF EXISTS "DRAWING_PATH", which does
        // not fail when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRAWING_PATH\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DrawingPath entity) {
        // The statement is reused across entities, and nullable fields are skipped when null, so
        // clearing first makes each skipped column NULL rather than a value left over from the
        // previous entity.
        stmt.clearBindings();
 
        // The key is taken from the timestamp field; when it is null, _id stays unbound and SQLite
        // picks the row id.
        Long id = entity.getTimestamp();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNumber());
 
        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(3, noteUuid);
        }
        stmt.bindLong(4, entity.getPaintAlpha());
        stmt.bindLong(5, entity.getPaintColor());
        // The float width is widened to double to bind it into the REAL column.
        stmt.bindDouble(6, entity.getPaintWidth());
        stmt.bindLong(7, entity.getPaintType());
        stmt.bindLong(8, entity.getOperationType());
 
        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(9, imgPath);
        }
 
        String transform = entity.getTransform();
        if (transform != null) {
            stmt.bindString(10, transform);
        }
 
        // The POINTS_DATA column is filled from the encoded points string.
        String pointsData = entity.getEncodedPoints();
        if (pointsData != null) {
            stmt.bindString(11, pointsData);
        }
 
        byte[] pointBytes = entity.getPointBytes();
        if (pointBytes != null) {
            stmt.bindBlob(12, pointBytes);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DrawingPath entity) {
        // Duplicates the SQLiteStatement overload for greenDAO's Database abstraction, so any
        // column change must be made in both overloads.
        stmt.clearBindings();
 
        Long id = entity.getTimestamp();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNumber());
 
        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(3, noteUuid);
        }
        stmt.bindLong(4, entity.getPaintAlpha());
        stmt.bindLong(5, entity.getPaintColor());
        stmt.bindDouble(6, entity.getPaintWidth());
        stmt.bindLong(7, entity.getPaintType());
        stmt.bindLong(8, entity.getOperationType());
 
        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(9, imgPath);
        }
 
        String transform = entity.getTransform();
        if (transform != null) {
            stmt.bindString(10, transform);
        }
 
        String pointsData = entity.getEncodedPoints();
        if (pointsData != null) {
            stmt.bindString(11, pointsData);
        }
 
        byte[] pointBytes = entity.getPointBytes();
        if (pointBytes != null) {
            stmt.bindBlob(12, pointBytes);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset allows the key to be read when this entity's columns do not start at cursor
        // column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DrawingPath readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order 0 to 11; nullable columns are checked with
        // isNull so that they become null rather than 0 or an empty value.
        DrawingPath entity = new DrawingPath( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // noteUuid
            cursor.getInt(offset + 3), // paintAlpha
            cursor.getInt(offset + 4), // paintColor
            cursor.getFloat(offset + 5), // paintWidth
            cursor.getInt(offset + 6), // paintType
            cursor.getInt(offset + 7), // operationType
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imgPath
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // transform
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // pointsData
            cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11) // pointBytes
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DrawingPath entity, int offset) {
        // Refills an existing object in place, in the same column order as the constructor-based
        // overload.
        entity.setTimestamp(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNumber(cursor.getInt(offset + 1));
        entity.setNoteUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPaintAlpha(cursor.getInt(offset + 3));
        entity.setPaintColor(cursor.getInt(offset + 4));
        entity.setPaintWidth(cursor.getFloat(offset + 5));
        entity.setPaintType(cursor.getInt(offset + 6));
        entity.setOperationType(cursor.getInt(offset + 7));
        entity.setImgPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTransform(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // The POINTS_DATA column is written back through the encoded-points setter, mirroring
        // getEncodedPoints in bindValues.
        entity.setEncodedPoints(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPointBytes(cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DrawingPath entity, long rowId) {
        // After an insert, the row id SQLite assigned is stored in the timestamp field, so the
        // entity now has the key that later updates and deletes use.
        entity.setTimestamp(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DrawingPath entity) {
        // Returns a null key for a null entity instead of throwing.
        if(entity != null) {
            return entity.getTimestamp();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(DrawingPath entity) {
        // An entity whose timestamp is null counts as not yet stored.
        return entity.getTimestamp() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update statements for this entity type.
        return true;
    }
    
    /** Returns the paths belonging to the note with the given UUID. */
    public List<DrawingPath> queryByNoteUuid(String uuid) {
        // The lock covers only the lazy build, so two threads cannot each create the shared query;
        // eq(null) puts in a placeholder parameter that is replaced on every call.
        synchronized (this) {
            if (noteUuidQuery == null) {
                QueryBuilder<DrawingPath> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.noteUuidProperty.eq(null));
                noteUuidQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands back a copy for the calling thread, so setParameter here cannot
        // change the parameter seen by a query running on another thread.
        Query<DrawingPath> query = noteUuidQuery.forCurrentThread();
        // Parameter 0 is the single placeholder from the eq(null) condition above.
        query.setParameter(0, uuid);
        // Runs the query and loads every matching row into a list of entities.
        return query.list();
    }

}
