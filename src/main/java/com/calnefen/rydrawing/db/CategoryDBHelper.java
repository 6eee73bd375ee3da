/*
 * Static helpers that keep category rows in a greenDAO database and the notes that point at them
 * by parent uuid consistent with a status-based sync scheme. A status of 1 marks a row never
 * pushed to the server, 3 a synced row changed locally, and 4 a row marked deleted; almost every
 * query filters out 4. Each DAO access takes one class-wide read or write lock. Note rows are
 * guarded by NoteDbHelper's own locks. Favorite handling (setDefaultFavorite, getTopFavorite,
 * trimFavorites) re-flags favorites and caps their number, and insert and removeCategory call it
 * after changing a default category.
 */
package com.calnefen.rydrawing.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.text.TextUtils;
import android.util.Log;

import app.db.DbHelper;

import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Only static members; the DAOs are looked up from DbHelper's session on every call, so any method
 * returns early when no session is available.
 */
public class CategoryDBHelper {

    /**
     * Cap applied by trimFavorites: favorites past this many positions in getFavorites order lose
     * their flag.
     */
    public static final int MAX_FAVORITE_COUNT = 3;
    private static final String TAG = "CategoryDBHelper";

    /**
     * One lock shared by all category reads and writes in this class. Because it is reentrant and
     * a write-lock holder may also take the read lock, insert can call trimFavorites and
     * getFavorites while it holds writeLock, and removeCategory can call setModifyStatus, which
     * locks again.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();

    public static final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Private so the class is used only through its static methods.
     */
    private CategoryDBHelper() {
    }

    /**
     * Looks the row up by primary key without filtering on status, so a row already marked 4 is
     * still handed to setDeleteStatus. A missing key does nothing.
     */
    public static void setDeleteStatusByKey(final long key) {
        LogUtils.debug(TAG, "setDeleteStatusByKey: " + key);
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return;
        }
        // The read lock is released before setDeleteStatus runs, because that method takes its own
        // locks inside a transaction.
        Category category;

        readLock.lock();
        try {
            category = dao.queryBuilder()
                    .where(CategoryDao.Properties.Id.eq(key))
                    .build().unique();
        } finally {
            readLock.unlock();
        }

        if (category != null) {
            setDeleteStatus(category);
        }
    }

    /**
     * 更新后，为 updateCategory 设置相应的状态
     */
    public static void setModifyStatus(final Category category) {
        // Persists the category immediately with dao.update and stamps the current time as its
        // modified date, under writeLock.
        LogUtils.debug(TAG, "setModifyStatus: " + category);
        if (category == null) {
            return;
        }
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return;
        }

        // Unsynced categories stay new (1), synced ones are marked modified (3)
        if (isLocalOnly(category)) {
            category.setStatus(1);
        } else {
            category.setStatus(3);
        }
        category.setModifiedDate(System.currentTimeMillis());
        writeLock.lock();
        try {
            dao.update(category);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Commits only when every step passes. Each early return false leaves the transaction
     * unmarked, so endTransaction rolls back anything written inside it.
     */
    public static boolean removeCategory(Category category) {
        final CategoryDao dao = getCategoryDao();
        final NoteDao noteDao = getNoteDao();
        final DaoSession daoSession = getDaoSession();
        if (dao == null
                || daoSession == null || daoSession.getDatabase() == null
                || category == null
                || noteDao == null) {
            return false;
        }
        daoSession.getDatabase().beginTransaction();
        boolean bSuccess = false;
        try {
            // Detaching drops the cached instance so getCategoryById builds a fresh object from
            // the stored row. The type and status checks then see the database values, not the
            // caller's edits.
            dao.detach(category);
            final Category tempCategory = getCategoryById(category.getId());
            final int categoryType;
            // A missing row or one already marked deleted (4) cannot be updated.
            if (tempCategory == null || tempCategory.getStatus() == 4) {
                return false;
            }
            categoryType = tempCategory.getCategoryType();
            // A stored category of type 1 is accepted only if the caller's copy is still flagged
            // default.
            if (categoryType == 1) {
                if (!category.isDefault()) {
                    return false;
                }
            }
            // The category becomes the default one: its notes lose their parent
            if (1 != categoryType && category.isDefault()) {
                // Runs first, so notes without a parent move to the newest favorite before this
                // category's own notes are given an empty parent.
                setDefaultFavorite(true);

                final List<Note> notes;

                notes = noteDao.queryBuilder()
                        .where(NoteDao.Properties.parentUuidProperty.eq(category.getUuid()),
                                NoteDao.Properties.statusProperty.notEq(4))
                        .list();

                if (!ListUtils.isEmpty(notes)) {
                    NoteDbHelper.writeLock.lock();
                    try {
                        noteDao.getSession().runInTx(new Runnable() {
                            @Override
                            public void run() {
                                for (Note note : notes) {
                                    note.setParentUuid("");
                                    // A note still at status 1 keeps it; any other status becomes
                                    // 3 so the change is synced.
                                    if (note.getStatus() != 1) {
                                        note.setStatus(3);
                                    }
                                    note.setModifiedDate(System.currentTimeMillis());
                                    noteDao.update(note);
                                }
                            }
                        });
                    } finally {
                        NoteDbHelper.writeLock.unlock();
                    }
                }
            }

            // The caller's copy, with its edits, is what gets written; setModifyStatus takes
            // writeLock again, which the reentrant lock allows.
            writeLock.lock();
            try {
                setModifyStatus(category);
            } finally {
                writeLock.unlock();
            }

            // Trimming runs inside the same transaction, so a rollback undoes the favorite changes
            // as well.
            trimFavorites();

            daoSession.getDatabase().setTransactionSuccessful();
            bSuccess = true;
        } finally {
            daoSession.getDatabase().endTransaction();
        }

        return bSuccess;
    }

    /**
     * Updates every category in one transaction through setModifyStatus. Example: with three
     * categories where the second has a null id, the first is written and then the method returns
     * false, so the transaction rolls back. The first object in memory still carries its new
     * status and date.
     */
    public static boolean updateCategories(Collection<Category> categories) {
        final CategoryDao dao = getCategoryDao();
        final DaoSession daoSession = getDaoSession();
        if (dao == null
                || daoSession == null || daoSession.getDatabase() == null
                || categories == null || categories.isEmpty()) {
            return false;
        }
        daoSession.getDatabase().beginTransaction();
        boolean bSuccess = false;
        try {
            for (Category category : categories) {
                if (category.getId() == null) {
                    return false;
                }
                setModifyStatus(category);
            }
            daoSession.getDatabase().setTransactionSuccessful();
            bSuccess = true;
        } finally {
            daoSession.getDatabase().endTransaction();
        }

        return bSuccess;
    }

    /**
     * Unlike setModifyStatus, this returns right away and writes on a background thread.
     */
    public static boolean updateCategory(@NonNull final Category category) {
        LogUtils.debug(TAG, "updateCategory: " + category);
        if (category == null) {
            return false;
        }
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return false;
        }

        // The write runs on the scheduler from Schedulers.io(), so true means only that it was
        // scheduled, not that it succeeded. The emitter never emits or completes.
        Observable.create(new ObservableOnSubscribe<Note>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Note> e)
                    throws Exception {
                setModifyStatus(category);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        return true;
    }

    /**
     * Updates the category's cover, background and note count from its notes.
     *
     * @param uuid Category uuid
     */
    public static void updateCategoryCreateDate(@NonNull final String uuid) {
        // Returns without doing anything for a null uuid or when a DAO is missing. Otherwise the
        // whole lookup and update run asynchronously on the io scheduler.
        LogUtils.debug(TAG, "updateCategoryCreateDate: " + uuid);
        if (uuid == null) {
            return;
        }
        final CategoryDao dao = getCategoryDao();
        final NoteDao noteDao = getNoteDao();
        if (dao == null || noteDao == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<Note>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Note> e)
                    throws Exception {
                Category category = null;
                long count = 0;
                Note note = null;

                // The category is read by uuid with no status filter, so a category marked deleted
                // is also updated.
                readLock.lock();
                try {
                    category = dao.queryBuilder()
                            .where(CategoryDao.Properties.Uuid.eq(uuid))
                            .unique();
                } finally {
                    readLock.unlock();
                }

                NoteDbHelper.readLock.lock();
                try {
                    List<Note> list = noteDao.queryBuilder()
                            .where(NoteDao.Properties.parentUuidProperty.eq(uuid),
                                    NoteDao.Properties.statusProperty.notEq(4))
                            .list();
                    // The count is the number of child notes whose status is not 4, for example 5
                    // live notes giving count 5. The first note after sorting with
                    // NoteUtils.orderComparator supplies the cover and background.
                    count = list.size();
                    if (!ListUtils.isEmpty(list)) {
                        Collections.sort(list, NoteUtils.orderComparator);
                        note = list.get(0);
                    }
                } finally {
                    NoteDbHelper.readLock.unlock();
                }

                // When the category has no live notes, its cover and background file are cleared
                // and its count is reset to zero.
                if (category == null) {
                    return;
                }

                // With no notes only the cover and background file names are cleared; bgImgType
                // keeps its previous value.
                if (note == null) {
                    category.setCoverImageFileName(null);
                    category.setBgFileName(null);
                } else {
                    category.setCoverImageFileName(note.getImageFileName());
                    category.setBgImgType(note.getBgImgType());
                    category.setBgFileName(note.getBgFileName());
                }
                category.setCount((int) count);
                // Goes through updateCategory, so the write is scheduled again on the io scheduler
                // instead of running in this subscription.
                updateCategory(category);
            }
        }).subscribeOn(Schedulers.io()).subscribe();

    }

    /**
     * Clears the DAO's cached Category instances under writeLock, so later queries build new
     * objects from the rows.
     */
    public static void detachAll() {
        writeLock.lock();
        try {
            CategoryDao dao = getCategoryDao();
            if (dao != null) {
                dao.detachAll();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Physically deletes the row without touching its notes or status, unlike setDeleteStatus.
     */
    public static void deleteFromDb(Category category) {
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return;
        }

        writeLock.lock();
        try {
            dao.delete(category);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Looks the row up by primary key, ignoring status, and hard-deletes it through deleteFromDb.
     * An unknown key does nothing.
     */
    public static void deleteFromDbByKey(final long key) {
        LogUtils.debug(TAG, "deleteFromDbByKey: " + key);
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return;
        }

        Category category;

        readLock.lock();
        try {
            category = dao.queryBuilder()
                    .where(CategoryDao.Properties.Id.eq(key))
                    .build().unique();
        } finally {
            readLock.unlock();
        }

        if (category != null) {
            deleteFromDb(category);
        }
    }

    /**
     * Returns the category with this uuid only if it is not marked deleted. A null uuid or a
     * missing DAO gives null.
     */
    public static Category getByUuid(final String uuid) {
        LogUtils.debug(TAG, "getByUuid: " + uuid);
        if (uuid == null) {
            return null;
        }

        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return null;
        }

        Category category;
        readLock.lock();
        try {
            category = dao.queryBuilder()
                    .where(CategoryDao.Properties.Uuid.eq(uuid),
                            CategoryDao.Properties.Status.notEq(4))
                    .unique();
        } finally {
            readLock.unlock();
        }

        return category;
    }

    /**
     * Returns an empty list when either DAO is missing, even though only the category DAO is
     * queried. The create-date range uses SQL BETWEEN, so both ends are inclusive.
     */
    public static List<Category> getCategoriesByDateRange(long startTime, long endTime) {
        List<Category> categories = new ArrayList<>();
        final NoteDao noteDao = getNoteDao();
        final CategoryDao dao = getCategoryDao();
        if (dao == null || noteDao == null) {
            return categories;
        }
        readLock.lock();
        try {
            return dao.queryBuilder()
                    .where(CategoryDao.Properties.Status.notEq(4),
                            CategoryDao.Properties.CreateDate.between(startTime, endTime))
                    .build()
                    .list();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns non-deleted categories whose name contains the keyword, newest first.
     */
    public static List<Category> searchCategories(String likeKeyWord) {
        // The keyword is inserted between % signs, so any % or _ in it also act as LIKE wildcards.
        List<Category> categories = new ArrayList<>();
        final NoteDao noteDao = getNoteDao();
        final CategoryDao dao = getCategoryDao();
        if (dao == null || noteDao == null) {
            return categories;
        }
        readLock.lock();
        try {
            return dao.queryBuilder()
                    .where(CategoryDao.Properties.Status.notEq(4),
                            CategoryDao.Properties.Name.like("%" + likeKeyWord + "%"))
                    .orderDesc(CategoryDao.Properties.CreateDate)
                    .build()
                    .list();
        } finally {
            readLock.unlock();
        }
    }


    /**
     * Returns null, not an empty list, for a null uuid or a missing DAO. Results exclude rows
     * marked 4 and are sorted by Category's natural order.
     */
    public static List<Category> getCategoriesExceptUuid(@NonNull String uuid) {
        LogUtils.debug(TAG, "getCategoriesExceptUuid: " + uuid);
        if (uuid == null) {
            return null;
        }
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return null;
        }

        List<Category> categories = null;
        readLock.lock();
        try {
            categories = dao.queryBuilder()
                    .where(CategoryDao.Properties.Uuid.notEq(uuid),
                            CategoryDao.Properties.Status.notEq(4))
                    .list();
        } finally {
            readLock.unlock();
        }
        if (!ListUtils.isEmpty(categories)) {
            Collections.sort(categories);
        }
        return categories;
    }

    /**
     * No status filter, so rows marked deleted are returned too.
     */
    public static Category getCategoryById(long id) {
        LogUtils.debug(TAG, "getCategoryById: " + id);
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return null;
        }
        Category category;
        readLock.lock();
        try {
            category = dao.queryBuilder()
                    .where(CategoryDao.Properties.Id.eq(id))
                    .unique();
        } finally {
            readLock.unlock();
        }

        return category;
    }

    /**
     * Unlike getByUuid, this does not skip rows marked deleted.
     */
    public static Category getCategoryByUuid(@NonNull String uuid) {
        LogUtils.debug(TAG, "getCategoryByUuid: " + uuid);
        if (uuid == null) {
            return null;
        }

        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return null;
        }

        Category category;

        readLock.lock();
        try {
            category = dao.queryBuilder()
                    .where(CategoryDao.Properties.Uuid.eq(uuid))
                    .unique();
        } finally {
            readLock.unlock();
        }

        return category;
    }

    /**
     * Counts only rows not marked 4, and returns -1 when the DAO is missing.
     */
    public static long getCategoryCount() {
        LogUtils.debug(TAG, "getCategoryCount: ");
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return -1;
        }
        readLock.lock();
        try {
            return dao.queryBuilder().where(CategoryDao.Properties.Status.notEq(4)).count();
        } finally {
            readLock.unlock();
        }
    }

    @Nullable
    private static CategoryDao getCategoryDao() {
        DaoSession daoSession = getDaoSession();
        return daoSession != null ? daoSession.getCategoryDao() : null;
    }

    /**
     * Returns all non-deleted categories, unsorted.
     */
    public static List<Category> getAllCategories() {
        List<Category> categories = new ArrayList<>();
        final NoteDao noteDao = getNoteDao();
        final CategoryDao dao = getCategoryDao();
        if (dao == null || noteDao == null) return categories;
        readLock.lock();
        try {
            return dao.queryBuilder()
                    .where(CategoryDao.Properties.Status.notEq(4))
                    .build()
                    .list();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Counts every row, deleted ones included, and gives 0 without a DAO. Example: 4 rows of which
     * 1 has status 4 give 4 here and 3 from getCategoryCount.
     */
    public static long getCount() {
        LogUtils.debug(TAG, "getCount: ");
        final CategoryDao dao = getCategoryDao();
        long count = 0;
        readLock.lock();
        try {
            count = (dao == null ? 0 : dao.queryBuilder().count());
        } finally {
            readLock.unlock();
        }
        return count;
    }

    @Nullable
    private static DaoSession getDaoSession() {
        return DbHelper.getInstance().getDaoSession();
    }

    /**
     * Among type-1 favorites that are not deleted, the newest by create date wins and every older
     * one has its favorite flag cleared and saved. Example: create dates 30, 20 and 10 return the
     * 30 category and clear the other two.
     */
    @Nullable
    public static Category getTopFavorite() {
        Category topFavorite = null;
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return null;
        }

        List<Category> list;

        readLock.lock();
        try {
            list = dao.queryBuilder()
                    .where(CategoryDao.Properties.FavoriteType.eq(1),
                            CategoryDao.Properties.Status.notEq(4))
                    .orderDesc(CategoryDao.Properties.CreateDate)
                    .list();
        } finally {
            readLock.unlock();
        }

        final int n = ListUtils.sizeOf(list);
        if (n == 1) {
            topFavorite = list.get(0);
        } else if (n > 1) {
            // Only the newest favorite keeps the flag
            topFavorite = list.get(0);
            // Index i + 1 walks positions 1 to n - 1, so position 0, the returned favorite, is
            // never cleared.
            for (int i = 0; i < n - 1; ++i) {
                Category temp = list.get(i + 1);
                temp.setFavorite(false);
                setModifyStatus(temp);
            }
        }
        return topFavorite;
    }

    /**
     * Returns favorites of type 1 or 2 that are not deleted, highest sort order first. This order
     * decides which ones trimFavorites keeps. Returns null without a DAO.
     */
    public static List<Category> getFavorites() {
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return null;
        }
        List<Category> categories = null;
        readLock.lock();
        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            categories = queryBuilder
                    .where(queryBuilder.or(CategoryDao.Properties.FavoriteType.eq(1),
                            CategoryDao.Properties.FavoriteType.eq(2)),
                            CategoryDao.Properties.Status.notEq(4))
                    .orderDesc(CategoryDao.Properties.SortOrder)
                    .list();
        } finally {
            readLock.unlock();
        }

        return categories;
    }

    @Nullable
    private static NoteDao getNoteDao() {
        DaoSession daoSession = getDaoSession();
        return daoSession != null ? daoSession.getNoteDao() : null;
    }

    /**
     * For the default category it returns NoteDbHelper.countVisibleNotes instead of counting by
     * parent uuid. Otherwise it counts child notes not marked 4. Either count is narrowed from
     * long to int.
     */
    public static int getNotesCountByCategory(Category category) {
        LogUtils.debug(TAG, "getNotesCountByCategory: " + category);
        if (category == null) {
            return 0;
        }
        final NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return 0;
        }
        if (category.isDefault()) {
            return (int) NoteDbHelper.countVisibleNotes();
        } else {
            NoteDbHelper.readLock.lock();
            try {
                return (int) getNoteDao().queryBuilder()
                        .where(NoteDao.Properties.parentUuidProperty.eq(category.getUuid()),
                                NoteDao.Properties.statusProperty.notEq(4))
                        .count();
            } finally {
                NoteDbHelper.readLock.unlock();
            }
        }
    }

    /**
     * Same as insert with note reassignment turned on for a default category.
     */
    public static long insertCategory(@NonNull Category category) {
        return insert(category, true);
    }

    /**
     * Always stores the category as new (status 1) and returns its row id, or -1 when no session
     * is available.
     */
    public static long insert(@NonNull Category category, boolean setFavoriteForDefault) {
        final CategoryDao dao = getCategoryDao();
        final DaoSession daoSession = getDaoSession();
        if (dao == null || daoSession == null) {
            return -1;
        }

        long id = -1;
        category.setStatus(1);
        // Runs before the insert, so the new category is not yet among the favorites being
        // re-flagged.
        if (category.isDefault()) {
            setDefaultFavorite(setFavoriteForDefault);
        }

        writeLock.lock();
        try {
            id = dao.insert(category);
            // Trimming follows the insert while writeLock is still held, so the new row is counted
            // against MAX_FAVORITE_COUNT.
            trimFavorites();
        } finally {
            writeLock.unlock();
        }
        return id;
    }

    /**
     * A null category counts as local-only, which makes setModifyStatus and setDeleteStatus take
     * their never-synced branch.
     */
    public static boolean isLocalOnly(Category category) {
        if (category == null) {
            return true;
        }
        // Without a service id the category has never been synced
        if (TextUtils.isEmpty(category.getServiceId())) {
            return true;
        }
        return false;
    }

    /**
     * Reloads the given instance's fields from its row, dropping unsaved edits on that object.
     */
    public static void refreshCategory(Category category) {
        LogUtils.debug(TAG, "refresh: " + category);
        if (category == null) {
            return;
        }
        final CategoryDao dao = getCategoryDao();

        if (dao == null) {
            return;
        }
        readLock.lock();
        try {
            dao.refresh(category);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Marks the current favorites again; optionally moves notes without a parent to the newest favorite.
     */
    public static void setDefaultFavorite(boolean modifyStatusForNotes) {
        // Does nothing when there are no non-deleted type-1 favorites; otherwise every one of them
        // is re-flagged and saved with a new modified date.
        final CategoryDao dao = getCategoryDao();
        final NoteDao noteDao = getNoteDao();
        if (dao == null || noteDao == null) {
            return;
        }

        List<Category> categories;

        readLock.lock();
        try {
            categories = dao.queryBuilder()
                    .where(CategoryDao.Properties.FavoriteType.eq(1),
                            CategoryDao.Properties.Status.notEq(4))
                    .orderDesc(CategoryDao.Properties.CreateDate)
                    .list();
        } finally {
            readLock.unlock();
        }

        if (ListUtils.isEmpty(categories)) {
            return;
        }

        if (modifyStatusForNotes) {
            // The list is ordered newest first, so the first entry is the newest favorite.
            final String topUuid = categories.get(0).getUuid();
            final List<Note> notes;

            // Selects notes whose parent uuid is null or empty and that are not marked deleted.
            notes = noteDao.queryBuilder()
                    .whereOr(NoteDao.Properties.parentUuidProperty.isNull(),
                            NoteDao.Properties.parentUuidProperty.eq(""))
                    .where(NoteDao.Properties.statusProperty.notEq(4))
                    .list();

            if (!ListUtils.isEmpty(notes)) {
                NoteDbHelper.writeLock.lock();
                try {
                    noteDao.getSession().runInTx(new Runnable() {
                        @Override
                        public void run() {
                            for (Note note : notes) {
                                note.setParentUuid(topUuid);
                                if (note.getStatus() != 1) {
                                    note.setStatus(3);
                                }
                                note.setModifiedDate(System.currentTimeMillis());
                                noteDao.update(note);
                            }
                        }
                    });
                } finally {
                    NoteDbHelper.writeLock.unlock();
                }
            }
        }

        writeLock.lock();
        try {
            for (Category category : categories) {
                category.setFavorite(true);
                setModifyStatus(category);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Example: with 5 favorites in getFavorites order, positions 3 and 4 are cleared and saved,
     * and positions 0 to 2 keep the flag. Three or fewer favorites change nothing.
     */
    public static void trimFavorites() {
        final CategoryDao dao = getCategoryDao();
        if (dao == null) {
            return;
        }
        List<Category> categories = getFavorites();

        // Only the first MAX_FAVORITE_COUNT favorites keep the flag
        Category temp;
        if (ListUtils.sizeOf(categories) > MAX_FAVORITE_COUNT) {
            for (int i = MAX_FAVORITE_COUNT; i < ListUtils.sizeOf(categories); ++i) {
                temp = categories.get(i);
                temp.setFavorite(false);
                setModifyStatus(temp);
            }
        }
    }

    /**
     * greenDAO save inserts the entity when it has no key and updates it otherwise. Its status and
     * modified date are left as the caller set them.
     */
    public static void saveCategory(@NonNull Category category) {
        Log.d(TAG, "save: " + category);
        writeLock.lock();
        try {
            getCategoryDao().save(category);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Default categories are never deleted. For any other category the note cleanup and the
     * category change run in one session transaction.
     */
    public static void setDeleteStatus(final Category category) {
        LogUtils.debug(TAG, "setDeleteStatus: " + category);
        if (category == null) {
            return;
        }
        final CategoryDao dao = getCategoryDao();
        final NoteDao noteDao = getNoteDao();
        final DaoSession daoSession = getDaoSession();
        if (dao == null || noteDao == null || daoSession == null || category.isDefault()) {
            return;
        }
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                List<Note> notes;

                NoteDbHelper.readLock.lock();
                try {
                    // No status filter, so notes already marked 4 are processed again.
                    notes = noteDao.queryBuilder()
                            .where(NoteDao.Properties.parentUuidProperty.eq(category.getUuid()))
                            .build()
                            .list();
                } finally {
                    NoteDbHelper.readLock.unlock();
                }

                if (!ListUtils.isEmpty(notes)) {
                    for (Note note : notes) {
                        // Unsynced notes lose their background file and their row. Synced ones go
                        // through NoteDbHelper.removeNote instead.
                        if (NoteDbHelper.isUnsynced(note)) {
                            NoteUtils.deleteBackground(note);
                            NoteDbHelper.writeLock.lock();
                            try {
                                noteDao.delete(note);
                            } finally {
                                NoteDbHelper.writeLock.unlock();
                            }
                        } else {
                            NoteDbHelper.removeNote(note);
                        }
                    }
                }

                // Local-only categories are deleted, synced ones are marked deleted (4)
                writeLock.lock();
                try {
                    // Refreshing first means the local-only check and the update use the stored
                    // service id and fields, not unsaved edits on the caller's object.
                    refreshCategory(category);
                    if (isLocalOnly(category)) {
                        dao.delete(category);
                    } else {
                        category.setStatus(4);
                        category.setModifiedDate(System.currentTimeMillis());
                        dao.update(category);
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

}
