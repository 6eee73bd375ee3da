/*
 * Static helpers that read and write Note rows through greenDAO and keep category counts and
 * covers in step when notes move between categories. Each method fetches the NoteDao from the
 * shared DbHelper session, returns an empty list, null, -1 or 0 if no session exists, and
 * otherwise wraps each database call in the process-wide read or write lock declared here. Most
 * read queries leave out rows whose status is 4, the value removeNote writes when it only marks a
 * note as deleted, and then sort in memory with NoteUtils.orderComparator. The category operations
 * return cold RxJava Observables that do their work on the io scheduler only once they are
 * subscribed.
 */
package com.calnefen.rydrawing.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.text.TextUtils;
import android.util.Log;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;

import app.db.DbHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class NoteDbHelper {

    private static final String TAG = "NoteDbHelper";

    /**
     * Private constructor: every member is static, so instances are never needed.
     */
    private NoteDbHelper() {

    }

    /**
     * One lock pair for the whole process, so readers of note rows can run together while any
     * insert, update or delete waits for all of them and runs alone.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Public so that other code can hold the same lock around its own note access. Neither lock
     * can be upgraded: a thread that holds readLock and then takes writeLock blocks forever. This
     * is why methods here release the read lock before they take the write lock.
     */
    public static final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Returns null when DbHelper has no DaoSession, for example before the database is opened.
     * Each caller checks for this and returns an empty result instead of throwing.
     */
    @Nullable
    private static NoteDao getNoteDao() {
        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
        if (daoSession != null) {
            return daoSession.getNoteDao();
        }
        return null;
    }

    /**
     * Returns every row, including those with status 4, in database order without the in-memory
     * sort. The query is built outside the lock; only list() runs under readLock.
     */
    public static List<Note> queryAllNotes() {
        LogUtils.debug(TAG, "getNotes: ");
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        } else {
            Query<Note> noteQuery = noteDao.queryBuilder().build();
            readLock.lock();
            try {
                noteList = noteQuery.list();
            } finally {
                readLock.unlock();
            }
            return noteList;
        }
    }

    /**
     * Returns the non-deleted notes whose createDate lies within the given range, sorted by
     * NoteUtils.orderComparator. With no DAO the list is empty.
     */
    public static List<Note> getNotesByTime(long startTime, long endTime) {
        final List<Note> noteList = new ArrayList<>();

        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
        readLock.lock();
        try {
            // SQL BETWEEN includes both ends, so startTime 100 and endTime 200 match notes created
            // at 100 and at 200. If startTime is greater than endTime, nothing matches.
            noteList.addAll(queryBuilder.where(NoteDao.Properties.statusProperty.notEq(4)
                    , NoteDao.Properties.createDateProperty.between(startTime, endTime))
                    .build().list());
        } finally {
            readLock.unlock();
        }
        // The sort runs after the lock is released, because it only touches the local list.
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Lists the non-deleted notes whose parentUuid equals the category's uuid. For the default
     * category it also adds the root notes, whose parent is null or empty. Both queries run under
     * a single readLock hold, so no write can fall between them, and the combined list is sorted
     * once at the end.
     */
    public static List<Note> getNotesInCategory(Category category) {
        String uuid = category.getUuid();
        final List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        readLock.lock();
        try {
            QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
            noteList.addAll(queryBuilder.where(NoteDao.Properties.parentUuidProperty.eq(uuid)
                    , NoteDao.Properties.statusProperty.notEq(4))
                    .build().list());
            // In greenDAO, where() ANDs its conditions and whereOr() is ANDed with them as a
            // group. The result is: status is not 4 AND (parent is null OR parent is empty).
            if (category.isDefault()) {
                noteList.addAll(noteDao.queryBuilder()
                        .where(NoteDao.Properties.statusProperty.notEq(4))
                        .whereOr(NoteDao.Properties.parentUuidProperty.isNull()
                                , NoteDao.Properties.parentUuidProperty.eq(""))
                        .build().list());
            }
        } finally {
            readLock.unlock();
        }
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Same as getNotesInCategory, with an inclusive createDate range added to both the category
     * query and the default-category root query.
     */
    public static List<Note> getNotesInCategoryByTime(Category category, long startTime, long endTime) {
        String uuid = category.getUuid();
        final List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        readLock.lock();
        try {
            QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
            noteList.addAll(queryBuilder.where(NoteDao.Properties.parentUuidProperty.eq(uuid)
                    , NoteDao.Properties.createDateProperty.between(startTime, endTime)
                    , NoteDao.Properties.statusProperty.notEq(4))
                    .build().list());
            if (category.isDefault()) {
                noteList.addAll(noteDao.queryBuilder()
                        .where(NoteDao.Properties.statusProperty.notEq(4)
                                , NoteDao.Properties.createDateProperty.between(startTime, endTime))
                        .whereOr(NoteDao.Properties.parentUuidProperty.isNull()
                                , NoteDao.Properties.parentUuidProperty.eq(""))
                        .build().list());
            }
        } finally {
            readLock.unlock();
        }
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Returns the root notes (parent null or empty, status not 4) in database order, with no
     * in-memory sort. Compare getSortedNotes.
     */
    public static List<Note> getVisibleNotes() {
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        } else {
            readLock.lock();
            try {
                noteList = NoteDbHelper.buildRootQuery(noteDao).list();
            } finally {
                readLock.unlock();
            }
            return noteList;
        }
    }

    /**
     * Counts the same rows that getVisibleNotes lists, using a COUNT query, so no entities are
     * loaded. Returns 0 with no DAO.
     */
    public static long countVisibleNotes() {
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return 0;
        } else {
            readLock.lock();
            try {
                return buildRootQuery(noteDao).count();
            } finally {
                readLock.unlock();
            }
        }
    }

    /**
     * Shared builder for the root-note condition. It takes no lock itself, so the caller must hold
     * readLock while running the query. Each call returns a new builder, so callers can add
     * conditions without affecting one another.
     */
    public static QueryBuilder<Note> buildRootQuery(NoteDao noteDao) {
        return noteDao.queryBuilder()
                .where(NoteDao.Properties.statusProperty.notEq(4))
                .whereOr(NoteDao.Properties.parentUuidProperty.isNull()
                        , NoteDao.Properties.parentUuidProperty.eq(""));
    }

    /**
     * Same rows as getVisibleNotes, but sorted with NoteUtils.orderComparator after the lock is
     * released.
     */
    public static List<Note> getSortedNotes() {
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        readLock.lock();
        try {
            noteList = buildRootQuery(noteDao)
                    .build().list();
        } finally {
            readLock.unlock();
        }
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Returns the most recently created non-deleted note in the given category, or null if there
     * is none or no DAO exists.
     */
    @Nullable
    public static Note getLastNote(String categoryUuid) {
        LogUtils.debug(TAG, "getLastNote: " + categoryUuid);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return null;
        } else {
            // An empty or null uuid selects root notes, whose parent is null or empty.
            if (TextUtils.isEmpty(categoryUuid)) {
                QueryBuilder<Note> queryBuilder = noteDao.queryBuilder()
                        .where(NoteDao.Properties.statusProperty.notEq(4))
                        .whereOr(NoteDao.Properties.parentUuidProperty.isNull()
                                , NoteDao.Properties.parentUuidProperty.eq(""))
                        .orderDesc(NoteDao.Properties.createDateProperty)
                        .limit(1);

                readLock.lock();
                try {
                    return queryBuilder
                            .unique();
                } finally {
                    readLock.unlock();
                }
            } else {
                QueryBuilder<Note> queryBuilder = noteDao.queryBuilder()
                        .where(NoteDao.Properties.parentUuidProperty.eq(categoryUuid)
                                , NoteDao.Properties.statusProperty.notEq(4))
                        .orderDesc(NoteDao.Properties.createDateProperty)
                        .limit(1);
                readLock.lock();
                try {
                    return queryBuilder
                            .unique();
                } finally {
                    readLock.unlock();
                }
            }
        }
    }

    /**
     * An empty or null parentUuid lists the root notes; any other value lists that parent's notes.
     * In both cases deleted rows are left out, and the result is sorted after the lock is
     * released.
     */
    public static List<Note> getNotesByParent(String parentUuid) {
        LogUtils.debug(TAG, "getNotes: " + parentUuid);
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
        readLock.lock();
        try {
            if (TextUtils.isEmpty(parentUuid)) {
                noteList = queryBuilder
                        .where(NoteDao.Properties.statusProperty.notEq(4))
                        .whereOr(NoteDao.Properties.parentUuidProperty.isNull()
                                , NoteDao.Properties.parentUuidProperty.eq(""))
                        .build().list();
            } else {
                noteList = queryBuilder
                        .where(NoteDao.Properties.parentUuidProperty.eq(parentUuid)
                                , NoteDao.Properties.statusProperty.notEq(4))
                        .build().list();
            }
        } finally {
            readLock.unlock();
        }
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Same as getNotesByParent, with an inclusive createDate range added in both branches.
     */
    public static List<Note> getNotesByParentAndTime(String parentUuid, long startTime, long endTime) {
        LogUtils.debug(TAG, "getNotes: " + parentUuid);
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
        readLock.lock();
        try {
            if (TextUtils.isEmpty(parentUuid)) {
                noteList = queryBuilder
                        .where(NoteDao.Properties.statusProperty.notEq(4)
                                , NoteDao.Properties.createDateProperty.between(startTime, endTime))
                        .whereOr(NoteDao.Properties.parentUuidProperty.isNull()
                                , NoteDao.Properties.parentUuidProperty.eq(""))
                        .build().list();
            } else {
                noteList = queryBuilder
                        .where(NoteDao.Properties.parentUuidProperty.eq(parentUuid)
                                , NoteDao.Properties.statusProperty.notEq(4)
                                , NoteDao.Properties.createDateProperty.between(startTime, endTime))
                        .build().list();
            }
        } finally {
            readLock.unlock();
        }
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Looks a note up by uuid. If several rows share the uuid, it keeps the one with the newest
     * modifiedDate and deletes the others from the database. Rows with status 4 are included here.
     */
    @Nullable
    public static Note getNoteByUuid(@NonNull String uuid) {
        LogUtils.debug(TAG, "getNote: " + uuid);
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return null;
        }

        List<Note> list;
        readLock.lock();

        try {
            list = noteDao.queryBuilder()
                    .where(NoteDao.Properties.uuidProperty.eq(uuid))
                    .orderDesc(NoteDao.Properties.modifiedDateProperty)
                    .list();
        } finally {
            readLock.unlock();
        }

        // For example, three rows with modifiedDate 30, 20 and 10 arrive in that order. The row
        // with 30 is returned, and the rows with 20 and 10 are deleted in one transaction.
        if (list.size() == 0) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        } else {
            // removing index 0 takes the newest row out of the list, so deleteInTx gets only the
            // older duplicates. The write lock is taken only after the read lock was released
            // above, because a held read lock cannot be upgraded.
            Note note = list.remove(0);
            writeLock.lock();
            try {
                noteDao.deleteInTx(list);
            } finally {
                writeLock.unlock();
            }
            return note;
        }
    }

    /**
     * Returns the non-deleted notes whose name contains noteName as a LIKE substring. A % or _
     * inside noteName acts as a wildcard, and a null noteName becomes the pattern %null%.
     */
    public static List<Note> searchNotesByName(String noteName) {
        LogUtils.debug(TAG, "getNotes: query name " + noteName);
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
        readLock.lock();
        try {
            // The SQL order on createDate only settles ties. Collections.sort below is stable and
            // reorders the list by orderComparator, so equal elements keep their newest-first
            // order.
            noteList = queryBuilder
                    .where(NoteDao.Properties.statusProperty.notEq(4)
                            , NoteDao.Properties.noteNameProperty.like("%" + noteName + "%"))
                    .orderDesc(NoteDao.Properties.createDateProperty)
                    .build().list();
        } finally {
            readLock.unlock();
        }
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Same substring search, limited to root notes when parentUuid is empty or null, and otherwise
     * to notes under that parent.
     */
    public static List<Note> searchNotesInParent(String noteName, String parentUuid) {
        LogUtils.debug(TAG, "getNotes: query name " + noteName);
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        }
        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
        readLock.lock();
        try {
            if (TextUtils.isEmpty(parentUuid)) {
                noteList = queryBuilder
                        .where(NoteDao.Properties.statusProperty.notEq(4)
                                , NoteDao.Properties.noteNameProperty.like("%" + noteName + "%"))
                        .whereOr(NoteDao.Properties.parentUuidProperty.isNull()
                                , NoteDao.Properties.parentUuidProperty.eq(""))
                        .orderDesc(NoteDao.Properties.createDateProperty)
                        .build().list();
            } else {
                noteList = queryBuilder
                        .where(NoteDao.Properties.statusProperty.notEq(4)
                                , NoteDao.Properties.noteNameProperty.like("%" + noteName + "%")
                                , NoteDao.Properties.parentUuidProperty.eq(parentUuid))
                        .orderDesc(NoteDao.Properties.createDateProperty)
                        .build().list();
            }
        } finally {
            readLock.unlock();
        }
        Collections.sort(noteList, NoteUtils.orderComparator);
        return noteList;
    }

    /**
     * Returns the non-deleted notes under this exact parentUuid whose importanceType equals 1, in
     * database order. Root notes are not matched by an empty uuid here.
     */
    public static List<Note> getPinnedNotesInCategory(String parentUuid) {
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        } else {
            readLock.lock();
            try {
                return noteDao.queryBuilder().where(NoteDao.Properties.parentUuidProperty.eq(parentUuid),
                        NoteDao.Properties.importanceTypeProperty.eq(1),
                        NoteDao.Properties.statusProperty.notEq(4)).list();
            } finally {
                readLock.unlock();
            }

        }
    }

    /**
     * Same filter as getPinnedNotesInCategory, but across all parents.
     */
    public static List<Note> getPinnedNotes() {
        List<Note> noteList = new ArrayList<>();
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return noteList;
        } else {
            readLock.lock();
            try {
                return noteDao.queryBuilder().where(NoteDao.Properties.importanceTypeProperty.eq(1),
                        NoteDao.Properties.statusProperty.notEq(4)).list();
            } finally {
                readLock.unlock();
            }
        }
    }

    /**
     * Looks up each id in turn and returns the non-deleted matches in the order of the ids array.
     * Ids that are missing or deleted are skipped, and duplicate ids produce duplicate entries.
     */
    public static List<Note> getNotesByIds(final long[] ids) {
        LogUtils.debug(TAG, "getNotes: ");
        final List<Note> result = new ArrayList<>();
        if (ids == null || ids.length == 0) {
            return result;
        }
        final AbstractDaoSession abstractDaoSession = DbHelper.getInstance().getDaoSession();
        final NoteDao noteDao = getNoteDao();
        if (abstractDaoSession == null || noteDao == null) {
            return result;
        }
        // All lookups share one transaction. readLock is held inside it, taken after the
        // transaction as the writers do, so no writer changes rows between lookups.
        abstractDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                readLock.lock();
                try {
                    // The query is built once and reused. Its first parameter, the id condition,
                    // is replaced for each lookup, which avoids building a new statement per id.
                    Query<Note> query = noteDao.queryBuilder().
                            where(NoteDao.Properties.idProperty.eq("")
                                    , NoteDao.Properties.statusProperty.notEq
                                            (4)).build();
                    Note note;
                    for (long noteItemId : ids) {
                        // Index 0 is the first condition in where(), the id; the status condition
                        // keeps its value 4.
                        query.setParameter(0, noteItemId);
                        note = query.unique();
                        if (note != null) {
                            result.add(note);
                        }
                    }
                } finally {
                    readLock.unlock();
                }
            }
        });
        return result;
    }

    /**
     * Returns the new row id from greenDAO, or -1 when there is no DAO.
     */
    public static long insertNote(@NonNull Note note) {
        LogUtils.debug(TAG, "insert: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return -1;
        } else {
            writeLock.lock();
            try {
                return noteDao.insert(note);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Inserts the whole list in one transaction under one write-lock hold, so readers never see
     * only part of it.
     */
    public static void insertInTx(@NonNull List<Note> noteList) {
        LogUtils.debug(TAG, "insertInTx: ");
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.insertInTx(noteList);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * greenDAO's save inserts when the entity has no key, and otherwise updates the existing row.
     */
    public static void saveNote(@NonNull Note note) {
        LogUtils.debug(TAG, "save: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.save(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Batch form of saveNote, in one transaction.
     */
    public static void saveNotesInTx(@NonNull List<Note> noteList) {
        Log.d(TAG, "saveInTx: ");
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.saveInTx(noteList);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Writes the entity as it is. Unlike markModified, it leaves modifiedDate and status
     * unchanged.
     */
    public static void updateNote(@NonNull Note note) {
        LogUtils.debug(TAG, "update: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.update(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Private batch update in one transaction, under writeLock.
     */
    private static void updateNotesInTx(@NonNull List<Note> noteList) {
        LogUtils.debug(TAG, "updateInTx: ");
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.updateInTx(noteList);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes a note in one of two ways. A note with a serviceId is only marked with status 4 and
     * a new modifiedDate, so the rows stay in the database. A note without one is deleted
     * completely, along with its drawing paths, image file and background. Notes that were never
     * inserted (id null) are ignored.
     */
    public static void removeNote(final Note note) {
        LogUtils.debug(TAG, "setDeleteStatus: " + note);
        if (note.getId() == null) {
            return;
        }
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        if (note.getServiceId() != null) {
            // already synced: only mark as deleted so the deletion can be synced
            note.setModifiedDate(System.currentTimeMillis());
            // Status 4 is the value that the read queries in this class filter out, so the note
            // disappears from the lists at once.
            note.setStatus(4);
            writeLock.lock();
            try {
                noteDao.update(note);
            } finally {
                writeLock.unlock();
            }
        } else {
            // The drawing paths are read under DrawingPathDbHelper's own read lock, which is
            // released before they are deleted, so that helper's write lock can be taken.
            List result = new ArrayList<>();
            DrawingPathDbHelper.readLock.lock();
            try {
                AbstractDao dao = DrawingPathDbHelper.getDao();
                if (dao != null) {
                    result = dao.queryBuilder().where(DrawingPathDao.Properties
                            .noteUuidProperty.eq(note.getUuid())).list();
                }
            } finally {
                DrawingPathDbHelper.readLock.unlock();
            }
            if (result != null && result.size() > 0) {
                DrawingPathDbHelper.deleteDrawingPaths(result);
            }
            // The files are deleted before the row, so that if deleting the row fails, the row is
            // still there to show which files belonged to it.
            FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getImageFileName()));
            NoteUtils.deleteBackground(note);
            writeLock.lock();
            try {
                noteDao.delete(note);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Deletes the note completely, whatever its sync state. The drawing paths come from the note's
     * own operation array instead of a query, and the image file and background are deleted before
     * the row.
     */
    public static void deleteNoteAndFiles(@NonNull Note note){
        LogUtils.debug(TAG, "delete: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        FileUtils.deleteFile(MediaStoreUtils
                .getRoWritePath(note.getImageFileName()));
        if(note.getOperationArray() != null) {
            DrawingPathDbHelper.deleteDrawingPaths(note.getOperationArray());
        }
        NoteUtils.deleteBackground(note);
        writeLock.lock();
        try {
            noteDao.delete(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Deletes only the rows, in one transaction. Image files, backgrounds and drawing paths are
     * left in place.
     */
    public static void deleteNotesInTx(@NonNull List<Note> noteList) {
        LogUtils.debug(TAG, "deleteInTx: ");
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.deleteInTx(noteList);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Stamps modifiedDate and writes the note with insertOrReplace, so the same call works for new
     * and existing rows.
     */
    public static void upsertNote(Note note) {
        LogUtils.debug(TAG, "setAddOrModifyStatus: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        note.setModifiedDate(System.currentTimeMillis());
        // Only a note that already has an id and a status other than 0 or 1 moves to status 3. A
        // new note (id null) keeps its status, and so does a note at 0 or 1. For example, an
        // existing note at status 2 becomes 3, and one at 1 stays 1.
        if(note.getId() != null &&
                note.getStatus() != 0&&
                note.getStatus() != 1) {
            note.setStatus(3);
        }
        writeLock.lock();
        try {
            noteDao.insertOrReplace(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Same rule as upsertNote but without the id check, and it uses update, so the note must
     * already exist as a row.
     */
    public static void markModified(Note note) {
        LogUtils.debug(TAG, "setModifyStatus: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        note.setModifiedDate(System.currentTimeMillis());
        // A status of 0 or 1 is kept. Any other value, including 4, is set to 3.
        if (note.getStatus() != 0 &&
                note.getStatus() != 1) {
            note.setStatus(3);
        }
        writeLock.lock();
        try {
            noteDao.update(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Runs markModified on the io scheduler and returns at once, before the update has run.
     * subscribe() is given no observer, so nothing reacts when the update finishes.
     */
    @Deprecated
    public static long markModifiedAsync(final Note note) {
        Observable.create(new ObservableOnSubscribe<Note>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Note> e)
                    throws Exception {
                markModified(note);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        // The constant 1 is returned on every call and says nothing about whether the update
        // succeeded.
        return 1;
    }

    /**
     * Runs removeNote on the io scheduler and returns without waiting. No caller is notified when
     * it finishes.
     */
    public static void removeNoteAsync(final Note note) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> e)
                    throws Exception {
                removeNote(note);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Runs removeNote on the io scheduler, then delivers true to the consumer on the main thread.
     */
    public static void removeNoteWithCallback(final Note item, Consumer<Boolean> consumer) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> e)
                    throws Exception {
                removeNote(item);
                // Only onNext is emitted and the stream is never completed, so the consumer gets
                // exactly one value once the removal has returned.
                e.onNext(true);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe
                (consumer);
    }

    /**
     * Removes the note of each gallery item inside one session transaction on the io scheduler,
     * then reports true to the consumer on the main thread. If there is no session, only
     * onComplete fires and the consumer is never called.
     */
    @Deprecated
    public static void deleteNotesAsync(final List<GalleryItem> galleryItems,
                                                      Consumer<Boolean> consumer) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull final ObservableEmitter<Boolean> e)
                    throws Exception {
                AbstractDaoSession session = DbHelper.getInstance().getDaoSession();
                if (session != null) {
                    // Each removeNote takes the note and drawing-path locks inside the
                    // transaction. This is the same order, transaction first and lock second, that
                    // getNotesByIds uses.
                    session.runInTx(new Runnable() {
                        @Override
                        public void run() {
                            for (GalleryItem item : galleryItems) {
                                removeNote(item.getNote());
                            }
                            // true is emitted from inside the transaction body, before runInTx
                            // commits, and onComplete follows once runInTx has returned.
                            e.onNext(true);
                        }
                    });
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe
                (consumer);
    }


    /**
     * Detaches every cached Note entity from greenDAO's identity scope, so later queries build new
     * objects from the database instead of returning cached ones.
     */
    public static void clearDao() {
        LogUtils.debug(TAG, "clearDao: ");
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.detachAll();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Reloads the note's fields from its row, replacing any unsaved changes on the object. A null
     * note or a missing DAO does nothing.
     */
    public static void refreshNote(Note note) {
        LogUtils.debug(TAG, "refresh: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        if (note == null) {
            return;
        }
        noteDao.refresh(note);
    }

    /**
     * Removes just this entity from the identity scope, so the next query for its row returns a
     * new object.
     */
    public static void detachNote(Note note) {
        LogUtils.debug(TAG, "detach: " + note);
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return;
        }
        writeLock.lock();
        try {
            noteDao.detach(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A note counts as unsynced when the note itself is null or its serviceId is null or empty.
     */
    public static boolean isUnsynced(Note note) {
        if (null == note) {
            return true;
        }

        if (TextUtils.isEmpty(note.getServiceId())) {
            return true;
        }
        return false;
    }

    /**
     * Returns a cold Observable, or null if the session or either DAO is missing. On subscription
     * it puts the note into the target category, makes that note the category's cover and
     * background source, adds one to the count and marks the category modified. The Observable
     * emits true once and never completes.
     */
    @Nullable
    public static Observable<Boolean> attachNoteToCategory(final Note note, final Category
            targetCategory) {
        DaoSession session = DbHelper.getInstance().getDaoSession();
        if (session == null) {
            return null;
        }
        final NoteDao noteDao = session.getNoteDao();
        final CategoryDao categoryDao = session.getCategoryDao();
        if (noteDao == null || categoryDao == null) {
            return null;
        }
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull final ObservableEmitter<Boolean>
                                          e)
                    throws Exception {
                // For the default category, parentUuid is left as it is, so a root note stays a
                // root note.
                if (!targetCategory.isDefault()) {
                    note.setParentUuid(targetCategory.getUuid());
                }
                markModified(note);
                // The category is reloaded before it is changed, so the increment below starts
                // from the stored count and not from a possibly stale object.
                CategoryDBHelper.refreshCategory(targetCategory);
                targetCategory.setCoverImageFileName(note.getImageFileName());
                targetCategory.setBgImgType(note.getBgImgType());
                targetCategory.setBgFileName(note.getBgFileName());
                // For example, a stored count of 5 becomes 6 and is written by setModifyStatus.
                targetCategory.setCount(targetCategory.getCount() + 1);
                CategoryDBHelper.setModifyStatus(targetCategory);
                LogUtils.error(TAG, "数据库更新完毕 发送信号");
                e.onNext(true);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns a cold Observable, or null if the session or a DAO is missing. On subscription it
     * moves every note to the target category, or to root when the target is null, in one
     * transaction. It then updates the target's cover and count, and the old category's cover and
     * count, and emits true once.
     */
    @Nullable
    public static Observable<Boolean> moveNotesToCategory(final String oldCategoryUuid,
                                                          final List<Note> notes, final Category
                                                                  targetCategory) {
        final DaoSession session = DbHelper.getInstance().getDaoSession();
        if (session == null) {
            return null;
        }
        final NoteDao noteDao = getNoteDao();
        final CategoryDao categoryDao = session.getCategoryDao();
        if (noteDao == null || categoryDao == null) {
            return null;
        }
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull final ObservableEmitter<Boolean>
                                          e)
                    throws Exception {
                //更改当前移动的笔记的parentUuid
                CategoryDBHelper.refreshCategory(targetCategory);
                // With no target, each note is made a root note by setting an empty parentUuid. No
                // category totals are changed for the destination.
                if (targetCategory == null) {
                    session.runInTx(new Runnable() {
                        @Override
                        public void run() {
                            // Timestamps increase by one per note so the moved notes keep their
                            // list order. For example, three notes moved at time T get T, T+1 and
                            // T+2.
                            long timestamp = System.currentTimeMillis();
                            for (Note item : notes) {
                                item.setParentUuid("");
                                item.setSortTimestamp(timestamp);
                                markModified(item);
                                timestamp++;
                            }
                        }
                    });
                } else {
                    session.runInTx(new Runnable() {
                        @Override
                        public void run() {
                            long timestamp = System.currentTimeMillis();
                            for (Note item : notes) {
                                item.setParentUuid(targetCategory.isDefault() ? "" :
                                        targetCategory.getUuid());
                                item.setSortTimestamp(timestamp);
                                markModified(item);
                                timestamp++;
                            }
                        }
                    });
                    // This read runs after the transaction above, so it sees the new parentUuid
                    // values. The moved notes are then appended to the list once more before
                    // sorting.
                    List<Note> notesInTargetCat = NoteDbHelper.getNotesInCategory(targetCategory);
                    List<Note> allNotes = new ArrayList<>(notesInTargetCat.size() + notes.size());
                    allNotes.addAll(notesInTargetCat);
                    allNotes.addAll(notes);
                    NoteUtils.sortNotes(allNotes, targetCategory.getSortType());
                    // The first element after sorting by the category's sort type becomes the
                    // cover source. This assumes the combined list is not empty.
                    Note latestNote = allNotes.get(0);
                    targetCategory.setCoverImageFileName(latestNote.getImageFileName());
                    targetCategory.setBgImgType(latestNote.getBgImgType());
                    targetCategory.setBgFileName(latestNote.getBgFileName());
                    targetCategory.setCount(targetCategory.getCount() + notes.size());
                    CategoryDBHelper.setModifyStatus(targetCategory);
                }

                // A null oldCategoryUuid skips all bookkeeping for the source category. A uuid
                // that matches no row is also skipped.
                if (oldCategoryUuid != null) {
                    Category oldCategory = categoryDao.queryBuilder()
                            .where(CategoryDao.Properties.Uuid.eq(oldCategoryUuid)).unique();
                    if (oldCategory != null) {
                        List<Note> oldCategoryNoteList = NoteDbHelper.getNotesInCategory
                                (oldCategory);
                        NoteUtils.sortNotes(oldCategoryNoteList, oldCategory.getSortType());
                        if (!ListUtils.isEmpty(oldCategoryNoteList)) {
                            Note latestNote = oldCategoryNoteList.get(0);
                            oldCategory.setCoverImageFileName(latestNote.getImageFileName());
                            oldCategory.setBgImgType(latestNote.getBgImgType());
                            oldCategory.setBgFileName(latestNote.getBgFileName());
                        }
                        // The count drops by the number of notes moved: 10 minus 3 moved gives 7.
                        // The cover changes only if any notes remain.
                        oldCategory.setCount(oldCategory.getCount() - notes.size());
                        CategoryDBHelper.setModifyStatus(oldCategory);
                    }
                }
                e.onNext(true);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Like attachNoteToCategory but without changing the cover. The count is increased before the
     * note is updated, and the method returns null when the session or a DAO is missing.
     */
    public static Observable<Boolean> addNoteToCategory(final Category targetCategory, final
    Note note) {
        DaoSession session = DbHelper.getInstance().getDaoSession();
        if (session == null) {
            return null;
        }
        NoteDao noteDao = session.getNoteDao();
        CategoryDao categoryDao = session.getCategoryDao();
        if (noteDao == null || categoryDao == null) {
            return null;
        }
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull final ObservableEmitter<Boolean>
                                          e)
                    throws Exception {
                // The category is reloaded first, so the +1 applies to the stored count.
                CategoryDBHelper.refreshCategory(targetCategory);
                targetCategory.setCount(targetCategory.getCount() + 1);
                CategoryDBHelper.setModifyStatus(targetCategory);
                if (!targetCategory.isDefault()) {
                    note.setParentUuid(targetCategory.getUuid());
                }
                NoteDbHelper.markModified(note);
                LogUtils.error(TAG, "数据库更新完毕 发送信号");
                e.onNext(true);
            }
        }).subscribeOn(Schedulers.io());

    }

    /**
     * Returns a cold Observable, or null if the session or a DAO is missing. On subscription it
     * writes the given category with srNote as its cover and a count of exactly 2, moves both
     * notes into it unless it is the default category, and emits true.
     */
    @Nullable
    public static Observable<Boolean> combineNotes(final Category category, final Note srNote,
                                                   final Note srNote2) {
        DaoSession session = DbHelper.getInstance().getDaoSession();
        if (session == null) {
            return null;
        }
        final NoteDao noteDao = session.getNoteDao();
        final CategoryDao categoryDao = session.getCategoryDao();
        if (noteDao == null || categoryDao == null) {
            return null;
        }
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull final ObservableEmitter<Boolean>
                                          e)
                    throws Exception {
                category.setCoverImageFileName(srNote.getImageFileName());
                category.setBgImgType(srNote.getBgImgType());
                category.setBgFileName(srNote.getBgFileName());
                // The count is set to 2 outright, not increased, because the category holds just
                // the two combined notes.
                category.setCount(2);
                category.setModifiedDate(System.currentTimeMillis());
                // insertOrReplace writes the category whether or not it already has a row.
                categoryDao.insertOrReplace(category);
                if (!category.isDefault()) {
                    srNote.setParentUuid(category.getUuid());
                    srNote2.setParentUuid(category.getUuid());
                }
                NoteDbHelper.markModified(srNote);
                NoteDbHelper.markModified(srNote2);
                LogUtils.error(TAG, "数据库更新完毕 发送信号");
                e.onNext(true);
                // The analytics event is sent after onNext, so subscribers already hold true by
                // the time the event is recorded.
                MobclickAgent.onEvent(AppGlobals.getAppContext(), "combine_note_note");
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns a cold Observable, or null if the session or a DAO is missing. On subscription it
     * moves every note of the source category into the destination in one transaction, adds the
     * source count to the destination, marks the source category deleted, and emits true once.
     */
    public static Observable<Boolean> mergeCategories(final Category destCategory, final Category
            srcCategory) {
        DaoSession session = DbHelper.getInstance().getDaoSession();
        if (session == null) {
            return null;
        }
        final NoteDao noteDao = session.getNoteDao();
        final CategoryDao categoryDao = session.getCategoryDao();
        if (noteDao == null || categoryDao == null) {
            return null;
        }

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull final ObservableEmitter<Boolean>
                                          e)
                    throws Exception {
                CategoryDBHelper.refreshCategory(destCategory);
                // The default category is stored as an empty parentUuid, so moving notes into it
                // turns them into root notes.
                final String destCategoryUuid = destCategory.isDefault() ? "" : destCategory
                        .getUuid();
                long startTime = System.currentTimeMillis();
                session.runInTx(new Runnable() {
                    @Override
                    public void run() {
                        List<Note> notesInSrcCategory = NoteDbHelper.getNotesInCategory
                                (srcCategory);
                        for (Note item : notesInSrcCategory) {
                            item.setParentUuid(destCategoryUuid);
                            markModified(item);
                        }
                    }
                });
                long endTime = System.currentTimeMillis();
                LogUtils.error(TAG, "diff time = " + (endTime - startTime));
                // The stored source count is added, not the number of notes moved. For example, a
                // destination count of 4 and a source count of 3 give 7.
                destCategory.setCount(destCategory.getCount() + srcCategory.getCount());
                CategoryDBHelper.setModifyStatus(destCategory);
                // The source category is only marked deleted after its notes have been moved and
                // the destination count has been written.
                CategoryDBHelper.setDeleteStatus(srcCategory);
                LogUtils.error(TAG, "数据库更新完毕 发送信号");
                e.onNext(true);
            }
        }).subscribeOn(Schedulers.io());
    }
}
