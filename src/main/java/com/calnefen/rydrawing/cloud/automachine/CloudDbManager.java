/*
 * Wraps one greenDAO DaoSession and offers insert, update, delete, detach and lookup calls for
 * notes, NotesUpdate rows, categories and drawing paths, plus stamp list access through
 * StampDbHelper. DAO queries and writes run under their table helper's read or write lock. No
 * method holds two of these locks at once, even one that touches notes and paths or notes and
 * categories. Some reads also write: getNote deletes duplicate rows for a uuid, and
 * getPrimaryCategory unfavorites all but its newest match. Deleting a note or a category also
 * removes note image files and backgrounds. Several lookups skip rows whose status is 4.
 */
package com.calnefen.rydrawing.cloud.automachine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

import android.text.TextUtils;
import android.util.Log;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.dao.NotesUpdateDao;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.db.NotesUpdateDbHelper;
import com.calnefen.rydrawing.db.StampDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Manager for data operations
 */
public class CloudDbManager {
    private static final String TAG = "CloudDbManager";

    /**
     * Each DAO call below runs under the lock of its table's helper: NoteDbHelper for notes,
     * NotesUpdateDbHelper for NotesUpdate, CategoryDBHelper for categories and
     * DrawingPathDbHelper for paths. New methods should keep this pairing so each table goes
     * through one lock.
     */
    private final DaoSession daoSession;

    public CloudDbManager(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * Returns the row id greenDAO assigns to the inserted note; the annotation lets callers ignore
     * it.
     */
    @SuppressWarnings("UnusedReturnValue")
    public long insertNote(@NonNull Note note) {
        LogUtils.debug(TAG, "insertNote: " + note);
        NoteDbHelper.writeLock.lock();
        try {
            return getNoteDao().insert(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    /**
     * Writes the whole collection in one transaction; a row whose key already exists is replaced
     * rather than added a second time.
     */
    public void insertOrReplaceInTxNotesUpdate(Collection<NotesUpdate> notesUpdates) {
        Log.d(TAG, "insertOrReplaceInTxNotesUpdate: " + notesUpdates);
        NotesUpdateDbHelper.writeLock.lock();
        try {
            getNotesUpdateDao().insertOrReplaceInTx(notesUpdates);
        } finally {
            NotesUpdateDbHelper.writeLock.unlock();
        }
    }

    /**
     * Loads every NotesUpdate row under the read lock, so no writer on that table runs during the
     * load.
     */
    public List<NotesUpdate> loadAllNotesUpdate() {
        LogUtils.debug(TAG, "loadAllNotesUpdate: ");
        NotesUpdateDbHelper.readLock.lock();
        try {
            return getNotesUpdateDao().loadAll();
        } finally {
            NotesUpdateDbHelper.readLock.unlock();
        }
    }

    /**
     * Keeps the first three categories from getCategories, which sorts by SortOrder descending,
     * and unfavorites the rest through updateModifyStatus, which also restamps their status and
     * modified date. With five categories, indices 3 and 4 are changed. A null DAO, or three or
     * fewer categories, changes nothing.
     */
    public void trimFavoriteCategories() {
        if (getCategoryDao() == null)
            return;

        List<Category> categories = getCategories();

        int count = ListUtils.sizeOf(categories);
        if (count > 3) {
            for (int i = 3; i < ListUtils.sizeOf(categories); i++) {
                Category category = categories.get(i);
                category.setFavorite(false);
                updateModifyStatus(category);
            }
        }
    }

    /**
     * greenDAO's save updates the row when the category already has a key and inserts it
     * otherwise.
     */
    public void saveCategory(@NonNull Category category) {
        LogUtils.debug(TAG, "save: " + category);
        CategoryDBHelper.writeLock.lock();
        try {
            getCategoryDao().save(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * Marks a category as modified on the client and updates it in the database.
     *
     * @param category the category that user modified with
     */
    public void updateModifyStatus(Category category) {
        LogUtils.debug(TAG, "setModifyStatus: " + category);
        if (category == null)
            return;

        AbstractDao<Category, ?> categoryDao = getCategoryDao();
        // A local-only category not yet at status 1 is set to 1; every other category, including a
        // local-only one already at 1, is set to 3. updateCategory keeps the first rule but never
        // sets 3.
        if (CategoryDBHelper.isLocalOnly(category) && category.getStatus() != 1) {
            category.setStatus(1);
        } else {
            category.setStatus(3);
        }
        // Stamping the current time puts this category among the newest by ModifiedDate, the order
        // getPrimaryCategory uses.
        category.setModifiedDate(System.currentTimeMillis());
        CategoryDBHelper.writeLock.lock();
        try {
            categoryDao.update(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * Unlike updateModifyStatus, this returns early when the DAO is null and leaves the status
     * alone unless the category is local-only and not yet at 1.
     */
    public void updateCategory(Category category) {
        LogUtils.debug(TAG, "updateCategory: " + category);
        if (category == null)
            return;

        AbstractDao<Category, ?> categoryDao = getCategoryDao();
        if (categoryDao == null)
            return;

        if (CategoryDBHelper.isLocalOnly(category) && category.getStatus() != 1) {
            category.setStatus(1);
        }

        category.setModifiedDate(System.currentTimeMillis());
        CategoryDBHelper.writeLock.lock();
        try {
            categoryDao.update(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * paths must be non-null, because its size is read for the log before the lock is taken; all
     * rows are updated in one transaction.
     */
    public void updateDrawingPathInTx(@NonNull List<DrawingPath> paths) {
        LogUtils.debug(TAG, "updateDrawingPathInTx: " + paths.size());
        DrawingPathDbHelper.writeLock.lock();
        try {
            getDrawingPathDao().updateInTx(paths);
        } finally {
            DrawingPathDbHelper.writeLock.unlock();
        }
    }

    /**
     * Writes the note's current fields over its row by key; unlike the category updates, it sets
     * no status or date.
     */
    public void updateNote(Note note) {
        LogUtils.debug(TAG, "updateNote: " + note);
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().update(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    /**
     * Returns early when the session has no stamp list DAO; otherwise it passes both infos to
     * StampDbHelper.mergeStampListInfo.
     */
    public void updateStampList(StampListInfo oldInfo, StampListInfo newInfo) {
        if (daoSession.getStampListInfoDao() == null)
            return;

        StampDbHelper.mergeStampListInfo(oldInfo, newInfo);
    }

    /**
     * Empties the category identity scope, so later queries build fresh objects from the database
     * instead of returning cached ones; the other detachAll methods do the same for their own
     * tables.
     */
    public void detachAllCategories() {
        CategoryDBHelper.writeLock.lock();
        try {
            getCategoryDao().detachAll();
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    public void detachAllDrawingPaths() {
        DrawingPathDbHelper.writeLock.lock();
        try {
            getDrawingPathDao().detachAll();
        } finally {
            DrawingPathDbHelper.writeLock.unlock();
        }
    }

    public void detachAllNotes() {
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().detachAll();
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    public void detachAllNotesUpdate() {
        NotesUpdateDbHelper.writeLock.lock();
        try {
            getNotesUpdateDao().detachAll();
        } finally {
            NotesUpdateDbHelper.writeLock.unlock();
        }
    }

    /**
     * Removes every NotesUpdate row under the write lock; greenDAO's deleteAll also clears that
     * DAO's identity scope.
     */
    public void deleteAllNotesUpdate() {
        LogUtils.debug(TAG, "deleteAllNotesUpdate: ");
        NotesUpdateDbHelper.writeLock.lock();
        try {
            getNotesUpdateDao().deleteAll();
        } finally {
            NotesUpdateDbHelper.writeLock.unlock();
        }
    }

    /**
     * Deletes the given category from database, also deletes all of its notes.
     *
     * @param category the category be deleted
     */
    public void deleteCategory(Category category) {
        LogUtils.debug(TAG, "handleDelete: " + category);
        if (category == null)
            return;
        AbstractDao<Category, ?> categoryDao = getCategoryDao();
        AbstractDao<Note, ?> noteDao = getNoteDao();
        //delete notes
        List<Note> notes;
        // Every note whose parent uuid matches is selected, whatever its status.
        NoteDbHelper.readLock.lock();
        try {
            notes = noteDao.queryBuilder().where(NoteDao.Properties.parentUuidProperty.eq(category.getUuid())).build().list();
        } finally {
            NoteDbHelper.readLock.unlock();
        }
        // The image file and background of each note are removed before any rows, and then all
        // matched rows go in one transaction.
        if (notes != null && notes.size() > 0) {
            for (Note note : notes) {
                FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getImageFileName()));
                NoteUtils.deleteBackground(note);
            }
            // The note read lock is released before the note write lock is taken, and the category
            // lock is taken only after both, so the method never holds two locks at once.
            NoteDbHelper.writeLock.lock();
            try {
                noteDao.deleteInTx(notes);
            } finally {
                NoteDbHelper.writeLock.unlock();
            }
        }
        // delete category
        CategoryDBHelper.writeLock.lock();
        try {
            categoryDao.delete(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * paths must be non-null, because its size is logged first; all rows are deleted in one
     * transaction.
     */
    public void deleteDrawingPathInTx(@NonNull List<DrawingPath> paths) {
        LogUtils.debug(TAG, "deleteDrawingPathInTx: " + paths.size());
        DrawingPathDbHelper.writeLock.lock();
        try {
            getDrawingPathDao().deleteInTx(paths);
        } finally {
            DrawingPathDbHelper.writeLock.unlock();
        }
    }

    /**
     * Removes, in order, the image file, the drawing paths in the note's operation array when that
     * array is non-null, the background, and finally the note row. Each table's write lock is
     * taken and released in turn.
     */
    public void deleteNote(@NonNull Note note) {
        LogUtils.debug(TAG, "deleteNote: " + note);
        FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getImageFileName()));
        //delete the drawing_path inside note
        if (note.getOperationArray() != null) {
            DrawingPathDbHelper.writeLock.lock();
            try {
                getDrawingPathDao().deleteInTx(note.getOperationArray());
            } finally {
                DrawingPathDbHelper.writeLock.unlock();
            }
        }

        NoteUtils.deleteBackground(note);
        // delete this note
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().delete(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    /**
     * Delete the notesUpdate entries with the given uuid
     *
     * @param uuid uuid of the notesUpdate
     */
    public synchronized void deleteNotesUpdate(String uuid) {
        LogUtils.debug(TAG, "deleteNotesUpdate: " + uuid);
        NotesUpdateDbHelper.writeLock.lock();
        try {
            // Deletes by one SQL statement. Entities already loaded for this uuid stay in the
            // identity scope and can be dropped with detachNotesUpdate or detachAllNotesUpdate.
            // The method is also synchronized on this manager, on top of the write lock.
            getNotesUpdateDao().queryBuilder().where(NotesUpdateDao.Properties.uuidProperty.eq(uuid)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        } finally {
            NotesUpdateDbHelper.writeLock.unlock();
        }
    }

    /**
     * Drops only this category from the identity scope; its row stays in the database.
     */
    public void detachCategory(Category category) {
        CategoryDBHelper.writeLock.lock();
        try {
            getCategoryDao().detach(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    public void detachNote(Note note) {
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().detach(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    public void detachNotesUpdate(NotesUpdate notesUpdate) {
        NotesUpdateDbHelper.writeLock.lock();
        try {
            getNotesUpdateDao().detach(notesUpdate);
        } finally {
            NotesUpdateDbHelper.writeLock.unlock();
        }
    }

    /**
     * Returns the category with the given uuid, <br>
     * returns null if the uuid is empty or the category with given uuid doesn't exist.
     *
     * @param uuid uuid of the category
     * @return result {@link Category}
     */
    public Category getCategory(@NonNull String uuid) {
        LogUtils.debug(TAG, "getCategory: " + uuid);
        // An empty or null uuid returns null without querying.
        if (TextUtils.isEmpty(uuid))
            return null;
        // The builder is made outside the lock and only unique() runs under it. greenDAO's
        // unique() returns null when nothing matches and throws when more than one row matches.
        QueryBuilder<Category> builder = getCategoryDao().queryBuilder().where(CategoryDao.Properties.Uuid.eq(uuid));
        CategoryDBHelper.readLock.lock();
        try {
            return builder.unique();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }
    }

    /**
     * Read from the session on every call rather than kept in a field.
     */
    public CategoryDao getCategoryDao() {
        return daoSession.getCategoryDao();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Returns the primary category
     *
     * @return the primary {@link Category}
     */
    @Nullable
    public Category getPrimaryCategory() {
        AbstractDao<Category, ?> categoryDao = getCategoryDao();
        if (categoryDao == null)
            return null;

        List<Category> primaryCategory;
        CategoryDBHelper.readLock.lock();
        try {
            // Matches categories with FavoriteType 1 and a status other than 4, newest
            // ModifiedDate first.
            primaryCategory = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.FavoriteType.eq(1), CategoryDao.Properties.Status.notEq(4))
                    .orderDesc(CategoryDao.Properties.ModifiedDate).list();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }
        Category desiredPrimary = null;
        int count = ListUtils.sizeOf(primaryCategory);
        // The newest match is returned, and every older match is unfavorited through
        // updateModifyStatus, so this read can write. With three matches, index 0 is returned and
        // indices 1 and 2 are changed. No match returns null.
        if (count == 1) {
            desiredPrimary = primaryCategory.get(0);
        } else if (count > 1) {
            desiredPrimary = primaryCategory.get(0);
            for (int i = 0; i < count - 1; i++) {
                Category category = primaryCategory.get(i + 1);
                category.setFavorite(false);
                updateModifyStatus(category);
            }
        }

        return desiredPrimary;
    }

    public DrawingPathDao getDrawingPathDao() {
        return daoSession.getDrawingPathDao();
    }

    /**
     * Returns null when the DAO is null. Otherwise it returns categories with FavoriteType 1 or 2
     * and a status other than 4, highest SortOrder first, with both building and listing under the
     * read lock.
     */
    public List<Category> getCategories() {
        AbstractDao<Category, ?> categoryDao = getCategoryDao();
        if (categoryDao == null)
            return null;
        CategoryDBHelper.readLock.lock();
        try {
            QueryBuilder<Category> builder = categoryDao.queryBuilder();
            Property favorite = CategoryDao.Properties.FavoriteType;
            return builder.where(builder.or(favorite.eq(1), favorite.eq(2)), CategoryDao.Properties.Status.notEq(4))
                    .orderDesc(CategoryDao.Properties.SortOrder).list();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }
    }

    /**
     * Returns the last note of specified category, or of the notes without category
     * when the uuid is empty. Notes of a category are sorted by {@link NoteUtils#noteSortComparator}
     *
     * @param categoryUuid uuid of the parent category
     * @return result {@link Note}
     */
    public Note getLastNote(String categoryUuid) {
        // With an empty uuid, the query selects root notes, whose parent is null or "". The
        // database sorts that branch by CreateDate. The category branch loads all matching notes
        // and sorts them in memory with noteSortComparator, so "last" means whatever that
        // comparator puts first.
        LogUtils.debug(TAG, "getLastNote: " + categoryUuid);
        if (TextUtils.isEmpty(categoryUuid)) {
            // limit(1) keeps unique() from ever seeing more than one row in this branch.
            QueryBuilder<Note> builder = getNoteDao().queryBuilder()
                    .where(NoteDao.Properties.statusProperty.notEq(4))
                    .whereOr(NoteDao.Properties.parentUuidProperty.isNull(), NoteDao.Properties.parentUuidProperty.eq(""))
                    .orderDesc(NoteDao.Properties.createDateProperty).limit(1);
            NoteDbHelper.readLock.lock();
            try {
                return builder.unique();
            } finally {
                NoteDbHelper.readLock.unlock();
            }
        } else {
            NoteDbHelper.readLock.lock();
            try {
                List<Note> notes = getNoteDao().queryBuilder()
                        .where(NoteDao.Properties.parentUuidProperty.eq(categoryUuid), NoteDao.Properties.statusProperty.notEq(4))
                        .list();
                if (!ListUtils.isEmpty(notes)) {
                    // The sort and the pick of the first note both happen while the read lock is
                    // still held.
                    Collections.sort(notes, NoteUtils.noteSortComparator);
                    return notes.get(0);
                }
                return null;
            } finally {
                NoteDbHelper.readLock.unlock();
            }
        }
    }

    public Note getNote(String noteUuid) {
        LogUtils.debug(TAG, "getNote: " + noteUuid);
        if (TextUtils.isEmpty(noteUuid))
            return null;
        // Rows sharing the uuid come back newest ModifiedDate first; an empty or null uuid has
        // already returned null.
        QueryBuilder<Note> builder = getNoteDao().queryBuilder().where(NoteDao.Properties.uuidProperty.eq(noteUuid))
                .orderDesc(NoteDao.Properties.modifiedDateProperty);
        List<Note> notes;
        NoteDbHelper.readLock.lock();
        try {
            notes = builder.list();
        } finally {
            NoteDbHelper.readLock.unlock();
        }
        if (notes.size() == 0)
            return null;
        if (notes.size() == 1)
            return notes.get(0);
        // keep the first note and delete the duplicates
        Note note = notes.remove(0);
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().deleteInTx(notes);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
        return note;
    }

    public NoteDao getNoteDao() {
        return daoSession.getNoteDao();
    }

    /**
     * Counts the category's notes whose status is not 4; an empty uuid gives 0, and the long count
     * is narrowed to int.
     */
    public int getNotesCountByCategoryUuid(String categoryUuid) {
        LogUtils.debug(TAG, "getNotesCountByCategoryUuid: " + categoryUuid);
        if (TextUtils.isEmpty(categoryUuid))
            return 0;
        QueryBuilder<Note> builder = getNoteDao().queryBuilder()
                .where(NoteDao.Properties.parentUuidProperty.eq(categoryUuid), NoteDao.Properties.statusProperty.notEq(4));
        long count;
        NoteDbHelper.readLock.lock();
        try {
            count = builder.count();
        } finally {
            NoteDbHelper.readLock.unlock();
        }
        return (int) count;
    }

    public NotesUpdateDao getNotesUpdateDao() {
        return daoSession.getNotesUpdateDao();
    }

    /**
     * Looks up stamps by the note's uuid through StampDbHelper, so note must be non-null.
     */
    public StampListInfo getStampListInfo(Note note) {
        return StampDbHelper.getStampListInfo(note.getUuid());
    }

    /**
     * Like getCategory, except that a category with status 4 counts as absent.
     */
    public Category getVisibleCategory(String uuid) {
        LogUtils.debug(TAG, "getVisibleCategory: " + uuid);
        if (TextUtils.isEmpty(uuid))
            return null;
        QueryBuilder<Category> builder = getCategoryDao().queryBuilder()
                .where(CategoryDao.Properties.Uuid.eq(uuid), CategoryDao.Properties.Status.notEq(4));
        CategoryDBHelper.readLock.lock();
        try {
            return builder.unique();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }
    }

    /**
     * Inserts all paths in one transaction; drawingPaths must be non-null because its size is
     * logged first.
     */
    public void insertDrawingPathInTx(List<DrawingPath> drawingPaths) {
        LogUtils.debug(TAG, "insertDrawingPathInTx: " + drawingPaths.size());
        DrawingPathDbHelper.writeLock.lock();
        try {
            getDrawingPathDao().insertInTx(drawingPaths);
        } finally {
            DrawingPathDbHelper.writeLock.unlock();
        }
    }
}
