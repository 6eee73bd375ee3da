/*
 * Registers eight entity DAOs for schema version 19 and builds sessions that share the resulting
 * per-DAO configuration. The constructor records a DaoConfig for each DAO class, and newSession
 * hands that map to DaoSession, which copies it. The static createAllTables and dropAllTables run
 * each DAO's own DDL in one fixed order. OpenHelper builds the tables from scratch when Android
 * creates the database file.
 */
package com.calnefen.rydrawing.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 19): knows all DAOs. NoteDao and NotesUpdateDao name their table
 * methods after their tables, the other DAOs use createTable and dropTable.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the base master and the open helper. Any change to the tables below needs
     * this raised so that existing databases go through onUpgrade of the helper subclass.
     */
    public static final int SCHEMA_VERSION = 19;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, a table that already exists makes its CREATE statement throw,
        // and the tables after it are not created. Passing true skips existing tables instead.
        CategoryDao.createTable(db, ifNotExists);
        DrawingPathDao.createTable(db, ifNotExists);
        NoteDao.createNoteTable(db, ifNotExists);
        NotesUpdateDao.createNotesUpdateTable(db, ifNotExists);
        RecoResultDao.createTable(db, ifNotExists);
        SearchHistoryItemDao.createTable(db, ifNotExists);
        StampListInfoDao.createTable(db, ifNotExists);
        UserInfoDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        // Drops in the same order as createAllTables. With ifExists false, the first missing table
        // throws and the tables after it stay in place.
        CategoryDao.dropTable(db, ifExists);
        DrawingPathDao.dropTable(db, ifExists);
        NoteDao.dropNoteTable(db, ifExists);
        NotesUpdateDao.dropNotesUpdateTable(db, ifExists);
        RecoResultDao.dropTable(db, ifExists);
        SearchHistoryItemDao.dropTable(db, ifExists);
        StampListInfoDao.dropTable(db, ifExists);
        UserInfoDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the Android handle so that both constructors end in the Database-based one.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DaoConfig that newSession later passes on. A DAO left out
        // here would make DaoSession's lookup return null and its constructor fail.
        registerDaoClass(CategoryDao.class);
        registerDaoClass(DrawingPathDao.class);
        registerDaoClass(NoteDao.class);
        registerDaoClass(NotesUpdateDao.class);
        registerDaoClass(RecoResultDao.class);
        registerDaoClass(SearchHistoryItemDao.class);
        registerDaoClass(StampListInfoDao.class);
        registerDaoClass(UserInfoDao.class);
    }

    public DaoSession newSession() {
        // Session scope caches loaded entities by key, so loading the same row twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}; upgrades
     * are left to the subclass.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Runs when Android creates a new database file, so plain CREATE TABLE without IF NOT
            // EXISTS is used.
            createAllTables(db, false);
        }
    }

}
