/*
 * Maps UserInfo entities to the USER_INFO table, whose _id column holds the userId field. Eleven
 * nullable string fields and two required storage counters are written into prepared statements in
 * column order and read back from cursors at a column offset. After an insert, userId is set from
 * SQLite's row id. getKey and hasKey read userId, the field that plays the role of the id.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.account.model.UserInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER_INFO", keyed by the user id. The password is not stored.
 */
public class UserInfoDao extends AbstractDao<UserInfo, Long> {

    public static final String TABLENAME = "USER_INFO";

    /**
     * Properties of entity UserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * userId is the primary key and maps to the _id column, so queries on UserId use _id in
         * SQL.
         */
        public final static Property UserId = new Property(0, Long.class, "userId", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Phone = new Property(2, String.class, "phone", false, "PHONE");
        public final static Property Sex = new Property(3, String.class, "sex", false, "SEX");
        public final static Property PortraitMin = new Property(4, String.class, "portraitMin", false, "PORTRAIT_MIN");
        public final static Property PortraitMax = new Property(5, String.class, "portraitMax", false, "PORTRAIT_MAX");
        public final static Property Token = new Property(6, String.class, "token", false, "TOKEN");
        /**
         * Email, nickname, fullMobilePhone and headUrl are plain nullable TEXT columns like the
         * other strings, and no format is checked here.
         */
        public final static Property Email = new Property(7, String.class, "email", false, "EMAIL");
        public final static Property Nickname = new Property(8, String.class, "nickname", false, "NICKNAME");
        public final static Property FullMobilePhone = new Property(9, String.class, "fullMobilePhone", false, "FULL_MOBILE_PHONE");
        public final static Property HeadUrl = new Property(10, String.class, "headUrl", false, "HEAD_URL");
        /**
         * Activated is a String with a TEXT column, not a boolean.
         */
        public final static Property Activated = new Property(11, String.class, "activated", false, "ACTIVATED");
        /**
         * Both storage properties are primitive longs, so their columns are NOT NULL, and they are
         * bound and read without null checks.
         */
        public final static Property UsedStorage = new Property(12, long.class, "usedStorage", false, "USED_STORAGE");
        public final static Property TotalStorage = new Property(13, long.class, "totalStorage", false, "TOTAL_STORAGE");
    }

    public UserInfoDao(DaoConfig config) {
        super(config);
    }

    public UserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement is skipped for an existing table; with false it
        // throws if USER_INFO is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT. A row inserted with userId set keeps that
        // value, while a null userId gets a new id larger than any used before in this table.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: userId
                "\"USERNAME\" TEXT," + // 1: username
                "\"PHONE\" TEXT," + // 2: phone
                "\"SEX\" TEXT," + // 3: sex
                "\"PORTRAIT_MIN\" TEXT," + // 4: portraitMin
                "\"PORTRAIT_MAX\" TEXT," + // 5: portraitMax
                "\"TOKEN\" TEXT," + // 6: token
                "\"EMAIL\" TEXT," + // 7: email
                "\"NICKNAME\" TEXT," + // 8: nickname
                "\"FULL_MOBILE_PHONE\" TEXT," + // 9: fullMobilePhone
                "\"HEAD_URL\" TEXT," + // 10: headUrl
                "\"ACTIVATED\" TEXT," + // 11: activated
                "\"USED_STORAGE\" INTEGER NOT NULL ," + // 12: usedStorage
                "\"TOTAL_STORAGE\" INTEGER NOT NULL );"); // 13: totalStorage
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes all stored users along with the table. With ifExists false, a missing table is
        // an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserInfo entity) {
        // Clearing first means that every null field below leaves its parameter NULL rather than
        // the value bound for the previous user on this reused statement.
        stmt.clearBindings();

        Long userId = entity.getUserId();
        if (userId != null) {
            // A null userId leaves _id unbound, so SQLite assigns the key and updateKeyAfterInsert
            // copies it back.
            stmt.bindLong(1, userId);
        }

        String username = entity.getUsername();
        if (username != null) {
            // Bind indices run one above the Property ordinals. For example, username at ordinal 1
            // binds at 2, and activated at ordinal 11 binds at 12.
            stmt.bindString(2, username);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(3, phone);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(4, sex);
        }

        String portraitMin = entity.getPortraitMin();
        if (portraitMin != null) {
            stmt.bindString(5, portraitMin);
        }

        String portraitMax = entity.getPortraitMax();
        if (portraitMax != null) {
            stmt.bindString(6, portraitMax);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(7, token);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(8, email);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(9, nickname);
        }

        String fullMobilePhone = entity.getFullMobilePhone();
        if (fullMobilePhone != null) {
            stmt.bindString(10, fullMobilePhone);
        }

        String headUrl = entity.getHeadUrl();
        if (headUrl != null) {
            stmt.bindString(11, headUrl);
        }

        String activated = entity.getActivated();
        if (activated != null) {
            stmt.bindString(12, activated);
        }
        // Both counters are bound unconditionally to parameters 13 and 14, so an unset value is
        // stored as 0.
        stmt.bindLong(13, entity.getUsedStorage());
        stmt.bindLong(14, entity.getTotalStorage());
    }

    /**
     * Twin of the DatabaseStatement overload for the raw Android statement type; a column change
     * has to be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserInfo entity) {
        stmt.clearBindings();

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(1, userId);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(3, phone);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(4, sex);
        }

        String portraitMin = entity.getPortraitMin();
        if (portraitMin != null) {
            stmt.bindString(5, portraitMin);
        }

        String portraitMax = entity.getPortraitMax();
        if (portraitMax != null) {
            stmt.bindString(6, portraitMax);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(7, token);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(8, email);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(9, nickname);
        }

        String fullMobilePhone = entity.getFullMobilePhone();
        if (fullMobilePhone != null) {
            stmt.bindString(10, fullMobilePhone);
        }

        String headUrl = entity.getHeadUrl();
        if (headUrl != null) {
            stmt.bindString(11, headUrl);
        }

        String activated = entity.getActivated();
        if (activated != null) {
            stmt.bindString(12, activated);
        }
        stmt.bindLong(13, entity.getUsedStorage());
        stmt.bindLong(14, entity.getTotalStorage());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the userId key from the column at offset, or null when _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserInfo readEntity(Cursor cursor, int offset) {
        // offset is where this entity's 14 columns start. With offset 0 it reads columns 0 to 13;
        // with offset 3 it reads 3 to 16.
        UserInfo entity = new UserInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // userId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phone
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // sex
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // portraitMin
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // portraitMax
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // token
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // email
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // nickname
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // fullMobilePhone
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // headUrl
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // activated
                cursor.getLong(offset + 12), // usedStorage
                cursor.getLong(offset + 13) // totalStorage
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserInfo entity, int offset) {
        // Refills an existing UserInfo in place from the same 14 columns, overwriting every field
        // including the two counters.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhone(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSex(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPortraitMin(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPortraitMax(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setToken(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEmail(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setNickname(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFullMobilePhone(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setHeadUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setActivated(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // No null check is needed here because both storage columns are NOT NULL.
        entity.setUsedStorage(cursor.getLong(offset + 12));
        entity.setTotalStorage(cursor.getLong(offset + 13));
    }

    @Override
    protected final Long updateKeyAfterInsert(UserInfo entity, long rowId) {
        // The row id from the insert becomes userId, so the entity's key matches the row it was
        // written to, and the same value is returned.
        entity.setUserId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserInfo entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserInfo entity) {
        // Dereferences entity, so entity must be non-null. A user whose userId is still null
        // reports false.
        return entity.getUserId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true matches the setter-based readEntity overload and updateKeyAfterInsert,
        // both of which change an existing entity.
        return true;
    }

}
