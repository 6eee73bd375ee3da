/*
 * Runs write operations on the notes-update table through the current session's DAO, each under
 * this class's write lock. Every public method fetches the DAO first and returns doing nothing
 * when there is no session. Otherwise it locks, makes one DAO call and unlocks in finally, so a
 * DAO exception never leaves the lock held. The locks are public, so outside code can hold them
 * around its own access to the table.
 */
package com.calnefen.rydrawing.db;

import androidx.annotation.Nullable;

import app.db.DbHelper;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NotesUpdateDao;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NotesUpdateDbHelper {

    private static final String TAG = "NoteDbHelper";

    /**
     * This lock guards only the notes-update table; the other helpers use locks of their own.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * None of the methods here take the read lock; while any thread holds it, the write lock in
     * these methods waits.
     */
    public static final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    private NotesUpdateDbHelper() {
    }

    public static void detachAll() {
        NotesUpdateDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }
        // The DAO is fetched before locking, so the no-session case never touches the lock.
        writeLock.lock();
        try {
            noteDao.detachAll();
        } finally {
            writeLock.unlock();
        }
    }

    public static void detachNotesUpdate(NotesUpdate notesUpdate) {
        LogUtils.debug(TAG, "detachUpdateData: " + notesUpdate);
        NotesUpdateDao notesUpdateDao = getDao();
        if (notesUpdateDao == null) {
            return;
        }
        writeLock.lock();
        try {
            notesUpdateDao.detach(notesUpdate);
        } finally {
            writeLock.unlock();
        }
    }

    @Nullable
    private static NotesUpdateDao getDao() {
        // getDaoSession may return null; null is passed on, and every caller here treats it as a
        // no-op.
        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
        if (daoSession != null) {
            return daoSession.getNotesUpdateDao();
        }
        return null;
    }

    /**
     * The rows are deleted in SQL but cached entities stay attached; use detachNotesUpdate or
     * detachAll if stale copies must not be returned later.
     */
    public static void removeByUuid(String uuid) {
        LogUtils.debug(TAG, "removeByUuid: " + uuid);
        NotesUpdateDao notesUpdateDao = getDao();
        if (notesUpdateDao == null) {
            return;
        }
        writeLock.lock();
        try {
            notesUpdateDao.queryBuilder().where(NotesUpdateDao.Properties.uuidProperty.eq(uuid))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } finally {
            writeLock.unlock();
        }
    }
}
