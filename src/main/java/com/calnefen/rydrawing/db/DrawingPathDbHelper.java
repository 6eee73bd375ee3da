/*
 * Wraps the greenDAO DAO for DrawingPath rows with logged batch insert, save, update and delete
 * calls, plus a query by note uuid. Each method first gets the DAO from the shared DbHelper
 * session and returns quietly when no session exists. Writes hold the write lock and the query
 * holds the read lock, so a read through this class never overlaps a batch write made through it.
 */
package com.calnefen.rydrawing.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.text.TextUtils;

import app.db.DbHelper;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.greendao.query.QueryBuilder;

public class DrawingPathDbHelper {

    private static final String TAG = "DrawingPathDBHelper";

    /**
     * One lock covers the whole table. Its read and write views are public so callers can hold
     * them across several calls of their own.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    private DrawingPathDbHelper() {
    }

    /**
     * Detaches every cached DrawingPath from the DAO's identity scope, so later queries build
     * fresh objects from the database instead of returning cached ones. No rows are deleted.
     */
    public synchronized static void clearDao() {
        LogUtils.debug(TAG, "clearDao: ");
        DrawingPathDao drawingPathDao = getDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.detachAll();
        } finally {
            writeLock.unlock();
        }
    }

    public static void deleteDrawingPaths(@NonNull List<DrawingPath> entities) {
        LogUtils.debug(TAG, "deleteInTx: " + entities.size());
        DrawingPathDao drawingPathDao = getDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.deleteInTx(entities);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns null when DbHelper has no DaoSession yet, and every caller here treats that as a
     * silent no-op.
     */
    @Nullable
    public static DrawingPathDao getDao() {
        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
        if (daoSession != null) {
            return daoSession.getDrawingPathDao();
        }
        return null;
    }


    /**
     * A null or empty uuid gives null, but a missing session gives an empty list, so callers must
     * handle both. The query is built outside the lock and only its execution runs under the read
     * lock.
     */
    public static List<DrawingPath> getDrawingPaths(String noteUuid) {
        LogUtils.debug(TAG, "getDrawingPaths: " + noteUuid);
        if (TextUtils.isEmpty(noteUuid)) {
            return null;
        }
        List<DrawingPath> drawingPathList = new ArrayList<>();
        DrawingPathDao drawingPathDao = getDao();
        if (drawingPathDao == null) {
            return drawingPathList;
        }
        QueryBuilder<DrawingPath> queryBuilder =
                drawingPathDao.queryBuilder().where(DrawingPathDao.Properties.noteUuidProperty.eq(noteUuid));

        readLock.lock();
        try {
            return queryBuilder.list();
        } finally {
            readLock.unlock();
        }
    }

    public static void insertDrawingPaths(@NonNull List<DrawingPath> entities) {
        LogUtils.debug(TAG, "insertInTx: " + entities.size());
        DrawingPathDao drawingPathDao = getDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.insertInTx(entities);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * saveInTx inserts entities that have no key yet and updates those that do, all in one
     * transaction.
     */
    public static void saveDrawingPaths(@NonNull List<DrawingPath> entities) {
        LogUtils.debug(TAG, "saveInTx: " + entities.size());
        DrawingPathDao drawingPathDao = getDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.saveInTx(entities);
        } finally {
            writeLock.unlock();
        }
    }

    public synchronized static void updateDrawingPaths
            (@NonNull List<DrawingPath> entities) {
        LogUtils.debug(TAG, "updateInTx: " + entities.size());
        DrawingPathDao drawingPathDao = getDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.updateInTx(entities);
        } finally {
            writeLock.unlock();
        }
    }
}
