/*
 * Moves one note to another parent, such as a folder or the trash bin. After the inherited sync
 * step in execute, the locally stored note is looked up by uuid. It is then given the parent set
 * through setParentUuid, stamped with the current time, and marked status 3, which the upload task
 * treats as modified. afterExecute posts the server id of a NotesUpdate task on the RxBus.
 */
package com.calnefen.rydrawing.cloud.task;

import com.calnefen.rydrawing.cloud.automachine.CloudDbManager;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;

import app.data.model.RxBus;
import app.data.model.StringHolder;

/**
 * move a single note to folder/trash bin
 */
public class MoveNoteTask<T> extends NoteSyncTask<T> {

    /**
     * Must be set before the task runs; if it never is, execute writes null as the note's parent.
     */
    private String parentUuid;

    public MoveNoteTask(TaskExecutor executor, T task, CloudDbManager cloudDbManager) {
        super(executor, task, cloudDbManager);
    }

    private String getUuidOf(T task) {
        if (task instanceof Note) {
            return ((Note) task).getUuid();

        }
        else if (task instanceof NotesUpdate) {
            return ((NotesUpdate) task).getUuid();
        }
        else {
            return null;
        }
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    @Override
    protected void afterExecute(T task) {
        super.afterExecute(task);

        if (task instanceof NotesUpdate) {
            NotesUpdate update = (NotesUpdate)task;
            RxBus.getInstance().post(new StringHolder(update.getServerId()));
        }
    }

    @Override
    protected int execute(T task) {
        int result = super.execute(task);

        // A task that is neither a Note nor a NotesUpdate yields a null uuid here.
        String uuid = getUuidOf(task);
        Note note = noteStateMachine.getNote(uuid);
        if (note != null) {
            note.setParentUuid(parentUuid);
            note.setModifiedDate(System.currentTimeMillis());
            note.setStatus(3);
            noteStateMachine.updateNote(note);
        }

        return result;
    }
}
