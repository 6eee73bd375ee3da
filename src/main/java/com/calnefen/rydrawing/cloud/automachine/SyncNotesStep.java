/*
 * Pushes pending note and category changes, recorded as NotesUpdate rows, to the cloud in three
 * passes that syncAll runs in order. The first pass sends top-level notes (type 0 rows with no
 * parent uuid). The second sends each category update (type 1) together with the notes filed under
 * it. The third sends type 0 notes whose parent has no category update. Each pass first resolves
 * update rows to local Note or Category entities inside a DAO transaction and sends rows with no
 * local entity as raw NotesUpdate tasks; the work then runs as NoteSyncTask objects on a
 * TaskExecutor. A pass that fails stores its code with setErrorCode and returns 2, which ends
 * syncAll.
 */
package com.calnefen.rydrawing.cloud.automachine;

import com.calnefen.rydrawing.cloud.task.CategoryTask;
import com.calnefen.rydrawing.cloud.task.NoteSyncTask;
import com.calnefen.rydrawing.cloud.task.TaskExecutor;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.dao.NotesUpdateDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncNotesStep extends CloudStep {
    /**
     * Thread count handed to every TaskExecutor this step creates.
     */
    private static final int THREAD_COUNT = 3;
    /**
     * Replaced by each pass, so cancel() only reaches the executor created most recently.
     */
    private TaskExecutor taskRunner;

    public SyncNotesStep(CloudAutoMachine automachine) {
        super(automachine);
    }

    /**
     * Syncs every category update together with the note updates that belong to it.
     *
     * @return 0 on success, 2 after a failed task, the step state when canceled.
     */
    private int syncCategories(CloudDbManager dbManager) {
        // Type 1 rows stand for categories: their uuid is the category uuid, it keys the two maps
        // below, and their notes are found through parentUuid.
        final List<NotesUpdate> updates = dbManager.getNotesUpdateDao().queryBuilder().where(NotesUpdateDao.Properties.typeProperty.eq(1))
                .build().list();
        final List<Category>          categories        = new ArrayList<>(updates.size());
        // notes maps a category update uuid to the child notes found locally, remainderUpdates
        // maps it to child rows with no local note, and remainderUpdates2 collects category
        // updates whose category is not stored locally.
        final Map<String, List<Note>> notes             = new HashMap<>();
        final Map<String, List<NotesUpdate>> remainderUpdates  = new HashMap<>();
        final List<NotesUpdate>       remainderUpdates2 = new ArrayList<>();

        final NoteDao noteDao = dbManager.getNoteDao();
        final CategoryDao categoryDao = dbManager.getCategoryDao();
        final NotesUpdateDao notesUpdateDao = dbManager.getNotesUpdateDao();

        // All lookups run inside one DaoSession transaction, before any task is created.
        dbManager.getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (NotesUpdate update : updates) {
                    Category category = categoryDao.queryBuilder().where(CategoryDao.Properties.Uuid.eq(update.getUuid())).build().unique();
                    if (category != null) {
                        categories.add(category);
                    } else {
                        remainderUpdates2.add(update);
                    }

                    // Child rows are matched by parent uuid only, without a type filter, and every
                    // category update gets entries in both maps even when its category is missing,
                    // so the second loop below can read them.
                    List<NotesUpdate> subNotesUpdates = notesUpdateDao.queryBuilder().where(NotesUpdateDao.Properties.parentUuidProperty.eq(update.getUuid())).build().list();
                    List<Note> categoryNotes = new ArrayList<>(subNotesUpdates.size());
                    List<NotesUpdate> subNotesUpdate2 = new ArrayList<>();
                    for (NotesUpdate update2 : subNotesUpdates) {
                        Note note = noteDao.queryBuilder().where(NoteDao.Properties.uuidProperty.eq(update2.getUuid())).build().unique();
                        if (note != null) {
                            categoryNotes.add(note);
                        } else {
                            subNotesUpdate2.add(update2);
                        }
                    }

                    // Children are sent in note order, not in the order of the update rows.
                    Collections.sort(categoryNotes, NoteUtils.orderComparator);
                    notes.put(update.getUuid(), categoryNotes);
                    remainderUpdates.put(update.getUuid(), subNotesUpdate2);
                }
            }
        });

        // Categories are sent in their natural Comparable order; the leftover updates in
        // remainderUpdates2 follow after all of them.
        Collections.sort(categories);

        // Created with false; the isShutdownOnEnd check at the end then decides whether this
        // method shuts it down itself.
        taskRunner = new TaskExecutor(THREAD_COUNT, false);
        int errorCode = 0;

        for (Category category : categories) {
            // Cancellation is checked between categories, never in the middle of one, and the
            // executor is shut down before returning.
            if (canceled) {
                taskRunner.shutdownExecutor();
                return state;
            }


            // Not null here, because each category was found by the uuid of an update that keyed
            // both maps in the transaction.
            List<Note> updateNotes = notes.get(category.getUuid());
            List subTasks = new ArrayList<>(updateNotes.size());
            if (updateNotes.size() > 0) {
                for (Note item : updateNotes) {
                    NoteSyncTask task = new NoteSyncTask(taskRunner, item, dbManager);
                    subTasks.add(task);
                }
            }


            List<NotesUpdate> subNotesUpdates1 = remainderUpdates.get(category.getUuid());
            if (subNotesUpdates1 != null && subNotesUpdates1.size() > 0) {
                for (NotesUpdate item : subNotesUpdates1) {
                    NoteSyncTask task = new NoteSyncTask(taskRunner, item, dbManager);
                    subTasks.add(task);
                }
            }

            // The category task is the parent and the note tasks are its subtasks; reset installs
            // both for one runTasks call, so each category is a separate batch whose result is
            // checked before the next starts.
            CategoryTask parentTask = new CategoryTask(taskRunner, category, dbManager);
            taskRunner.reset(subTasks, parentTask);
            errorCode = taskRunner.runTasks();
            // The first failing category stops the pass, and later categories and all leftover
            // updates are not sent.
            if (errorCode != 0) {
                setErrorCode(errorCode);
                taskRunner.shutdownExecutor();
                return 2;
            }
        }

        // Category updates with no local category are sent from the update row itself, with the
        // same child handling as above.
        for (NotesUpdate update : remainderUpdates2) {
            if (canceled) {
                taskRunner.shutdownExecutor();
                return state;
            }

            List<Note> updateNotes = notes.get(update.getUuid());
            List subTasks = new ArrayList<>(updateNotes.size());
            if (updateNotes.size() > 0) {
                for (Note item : updateNotes) {
                    NoteSyncTask task = new NoteSyncTask(taskRunner, item, dbManager);
                    subTasks.add(task);
                }
            }


            List<NotesUpdate> notesUpdates1 = remainderUpdates.get(update.getUuid());
            if (notesUpdates1 != null && notesUpdates1.size() > 0) {
                for (NotesUpdate item : notesUpdates1) {
                    NoteSyncTask task = new NoteSyncTask(taskRunner, item, dbManager);
                    subTasks.add(task);
                }
            }

            CategoryTask parentTask = new CategoryTask(taskRunner, update, dbManager);

            taskRunner.reset(subTasks, parentTask);
            errorCode = taskRunner.runTasks();
            if (errorCode != 0) {
                setErrorCode(errorCode);
                taskRunner.shutdownExecutor();
                return 2;
            }
        }

        // Reached only with errorCode 0, because every failure has already returned 2.
        if (!taskRunner.isShutdownOnEnd()) {
            taskRunner.shutdownExecutor();
        }

        if (canceled)
            return state;
        else
            return errorCode;
    }

    /**
     * Syncs note updates that have no parent uuid.
     *
     * @return 0 on success, 2 after a failed task, the step state when canceled.
     */
    private int syncRootNotes(CloudDbManager dbManager) {
        // Root notes are type 0 rows whose parentUuid is null or empty; the whereOr group is
        // combined with the type condition.
        List<NotesUpdate> updates = dbManager.getNotesUpdateDao().queryBuilder()
                .whereOr(
                        NotesUpdateDao.Properties.parentUuidProperty.isNull(),
                        NotesUpdateDao.Properties.parentUuidProperty.eq("")
                ).where(NotesUpdateDao.Properties.typeProperty.eq(0)).build().list();
        LogUtils.debug("CloudStep", "updateData: notesUpdates" + updates.size());
        final List<Note> notes = new ArrayList<>(updates.size());
        final List<NotesUpdate> remainderUpdates = new ArrayList<>();
        dbManager.getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (NotesUpdate update : updates) {
                    // Rows whose note no longer exists locally are still sent as raw update rows,
                    // after all the notes that were found.
                    Note note = dbManager.getNote(update.getUuid());
                    if (note != null) {
                        notes.add(note);
                    } else {
                        remainderUpdates.add(update);
                    }
                }
            }
        });

        Collections.sort(notes, NoteUtils.orderComparator);

        if (notes.size() > 0 || (remainderUpdates.size() > 0)) {

            List tasks = new ArrayList<>();
            // The list is handed to the executor while still empty and filled afterwards, because
            // each NoteSyncTask needs the executor in its constructor. Unlike syncCategories, all
            // root notes run as one flat batch with no parent task.
            taskRunner = new TaskExecutor(tasks, THREAD_COUNT, true);

            int errorCode = 0;

            for (Note item : notes) {
                tasks.add(new NoteSyncTask(taskRunner, item, dbManager));
            }

            for (NotesUpdate item : remainderUpdates) {
                tasks.add(new NoteSyncTask(taskRunner, item, dbManager));
            }


            // Checked after the tasks are built but before any runs, so a cancel during the
            // lookups sends nothing.
            if (canceled)
                return state;

            errorCode = taskRunner.runTasks();
            if (errorCode != 0) {
                setErrorCode(errorCode);
                return 2;
            }
        }

        if (canceled)
            return state;
        else
            return 0;
    }

    /**
     * Syncs note updates whose parent uuid is set but matches no category update.
     *
     * @return 0 on success, 2 after a failed task, the step state when canceled.
     */
    private int syncOrphanNotes(CloudDbManager dbManager) {
        // Type 0 rows that name a parent; the loop below keeps only those whose parent uuid
        // matches no type 1 row, since syncCategories already sent the children of those.
        List<NotesUpdate> updates = dbManager.getNotesUpdateDao().queryBuilder()
                .where(NotesUpdateDao.Properties.typeProperty.eq(0), NotesUpdateDao.Properties.parentUuidProperty.notEq("")
                        , NotesUpdateDao.Properties.parentUuidProperty.isNotNull()
                )
                .build().list();
        List<NotesUpdate> categoryUpdates = dbManager.getNotesUpdateDao().queryBuilder().where(NotesUpdateDao.Properties.typeProperty.eq(1))
                .build().list();

        final List<NotesUpdate> updates2 = new ArrayList<>();

        LogUtils.debug("CloudStep", "updateData: otherNotesUpdate" + updates.size());
        // Scans every category update for each row, so the cost grows with the number of rows
        // times the number of category updates.
        for (NotesUpdate item : updates) {
            boolean hasCat = false;
            for (NotesUpdate update1 : categoryUpdates) {
                if (update1.getUuid().equals(item.getParentUuid())) {
                    hasCat = true;
                    break;
                }
            }

            if (!hasCat) {
                updates2.add(item);
            }
        }

        if (updates2.size() > 0) {
            LogUtils.debug("CloudStep", "updateData: otherList" + updates2.size());
            final List<Note> notes = new ArrayList<>(updates.size());
            final List<NotesUpdate> remainderUpdates = new ArrayList<>();
            final NoteDao noteDao = dbManager.getNoteDao();
            dbManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (NotesUpdate update : updates2) {
                        Note note = noteDao.queryBuilder().where(NoteDao.Properties.uuidProperty.eq(update.getUuid())).build().unique();
                        if (note != null) {
                            notes.add(note);
                        } else {
                            remainderUpdates.add(update);
                        }
                    }
                }
            });

            Collections.sort(notes, NoteUtils.orderComparator);

            if (notes.size() > 0 || (remainderUpdates.size() > 0)) {

                List tasks = new ArrayList<>();
                taskRunner = new TaskExecutor(tasks, THREAD_COUNT, true);
                int errorCode = 0;

                for (Note item : notes) {
                    NoteSyncTask task = new NoteSyncTask(taskRunner, item, dbManager);
                    // Tasks in this pass are flagged for orphan cleanup, which the other two
                    // passes never set.
                    task.setOrphanCleanup(true);
                    tasks.add(task);
                }

                for (NotesUpdate item : remainderUpdates) {
                    NoteSyncTask task = new NoteSyncTask(taskRunner, item, dbManager);
                    task.setOrphanCleanup(true);
                    tasks.add(task);
                }

                if (canceled)
                    return state;

                errorCode = taskRunner.runTasks();
                if (errorCode != 0) {
                    setErrorCode(errorCode);
                    return 2;
                }
            }
        }

        return 0;
    }

    /**
     * Returns the first nonzero pass result, so if syncCategories returns 2, syncOrphanNotes never
     * runs; on full success it returns the step state.
     */
    private int syncAll() {
        CloudDbManager dbManager = getOwner().getSyncManager();

        int errorCode = syncRootNotes(dbManager);
        if (errorCode != 0) {
            return errorCode;
        }

        LogUtils.debug("task", "-----------------------------------------------------");
        errorCode = syncCategories(dbManager);
        if (errorCode != 0) {
            return errorCode;
        }

        LogUtils.debug("task", "has pUUID, not in list---------------------------");
        errorCode = syncOrphanNotes(dbManager);
        if (errorCode != 0) {
            return errorCode;
        }

        return state;
    }

    @Override
    public void cancel() {
        super.cancel();

        if (taskRunner != null) {
            // super.cancel() runs first; then the executor of the latest pass, if one was created,
            // is canceled with code 2 and shut down.
            taskRunner.cancel(2);
            taskRunner.shutdownExecutor();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public int doWork() {
        // Returns the state at once if the step was canceled before syncing began.
        super.doWork();
        if (canceled)
            return state;
        return syncAll();
    }
}
