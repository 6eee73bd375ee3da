/*
 * Reads and writes RecoResult rows, keyed by note uuid, through the greenDAO session held by
 * DbHelper. Saving removes a note's earlier rows before inserting, and lookups return the row with
 * the highest id first. When no session exists, each method does nothing or returns null or an
 * empty list. No locking is used here.
 */
package com.calnefen.rydrawing.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.text.TextUtils;

import app.db.DbHelper;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.RecoResultDao;
import com.calnefen.rydrawing.model.RecoResult;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;

public final class RecoResultDbHelper {

    private RecoResultDbHelper() {
    }

    public static void detachAll() {
        RecoResultDao resultDao = getDao();
        if (resultDao == null) {
            return;
        }
        resultDao.detachAll();
    }

    /**
     * Runs a bulk SQL delete. Entities already loaded stay attached in the DAO's identity scope
     * instead of being detached.
     */
    public static void removeByNoteUuid(@NonNull String noteUuid) {
        RecoResultDao resultDao = getDao();
        if (resultDao == null) {
            return;
        }
        resultDao.queryBuilder().where(RecoResultDao.Properties.NoteUuid.eq(noteUuid))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Orders by descending id and keeps one row, so if the note has rows with ids 3 and 7, the row
     * with id 7 is returned. No matching row gives null.
     */
    public static RecoResult getLatestResult(@NonNull String noteUuid) {
        if (TextUtils.isEmpty(noteUuid)) {
            return null;
        }
        RecoResultDao resultDao = getDao();
        if (resultDao == null) {
            return null;
        }
        return resultDao.queryBuilder().where(RecoResultDao.Properties.NoteUuid.eq(noteUuid))
                .orderDesc(RecoResultDao.Properties.Id)
                .limit(1)
                .unique();
    }


    /**
     * The text is wrapped in % wildcards, so "ab" matches any RecoText containing "ab", and a % or
     * _ inside the text also acts as a wildcard. Results come highest id first.
     */
    public static List<RecoResult> searchResults(@NonNull String queryText) {
        List<RecoResult> recoResults = new ArrayList<>();
        RecoResultDao resultDao = getDao();
        if (resultDao == null) {
            return recoResults;
        }
        Query<RecoResult> query = resultDao.queryBuilder()
                .where(RecoResultDao.Properties.RecoText.like("%" + queryText + "%"))
                .orderDesc(RecoResultDao.Properties.Id)
                .build();
        return query.list();
    }

    @Nullable
    private static RecoResultDao getDao() {
        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
        if (daoSession != null) {
            return daoSession.getRecoResultDao();
        }
        return null;
    }

    public static void saveResult(@NonNull RecoResult result) {
        if (result == null) {
            return;
        }
        RecoResultDao recoResultDao = getDao();
        if (recoResultDao == null) {
            return;
        }
        // Existing rows for the same note are deleted first, so repeated saves through this method
        // do not pile up rows for one note.
        List<RecoResult> list = recoResultDao.queryBuilder()
                .where(RecoResultDao.Properties.NoteUuid.eq(result.getNoteUuid())).list();
        if (list.size() > 0) {
            RecoResultDbHelper.removeByNoteUuid(result.getNoteUuid());
        }
        recoResultDao.insertOrReplace(result);
    }

    public static void updateResult(@NonNull RecoResult result) {
        RecoResultDao recoResultDao = getDao();
        if (recoResultDao == null) {
            return;
        }
        // Detaching after the update drops the object from the identity scope, so the next query
        // reads it back from the database.
        recoResultDao.update(result);
        recoResultDao.detach(result);
    }
}
