/*
 * Syncs one Category with the cloud. For a Category payload, execute pushes pending local edits,
 * or pulls when status 2 shows nothing is pending. For a NotesUpdate payload, it pulls the
 * category by its server id. Both directions copy fields between the local record and
 * CategoryProto, save through CloudDbManager and, after a 0 result, remove the pending NotesUpdate
 * row. The uuid is listed in SyncingNotes from onPrepare until onComplete.
 */
package com.calnefen.rydrawing.cloud.task;

import android.text.TextUtils;
import android.util.Pair;

import com.calnefen.rydrawing.cloud.SyncingNotes;
import com.calnefen.rydrawing.cloud.automachine.CloudDbManager;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.LogUtils;

import app.data.model.EmptyData;
import app.data.model.LegacyRxBus;

public class CategoryTask<T> extends BaseTask<T> {

    private final CloudDbManager dao;

    public CategoryTask(TaskExecutor callback,T category,CloudDbManager manager) {
        super(callback, category);
        this.dao = manager;
    }

    /**
     * Merges the server copy into category. Returns 0 when there is no service id or on success,
     * the HTTP status on a transport failure, and otherwise the server's error code. A reply with
     * neither a category nor an error code gives -10000.
     */
    private int pullCategory(Category category) {
        if (category.getServiceId() == null) {
            return 0;
        }
        int lastType = category.getCategoryType();
        ResultData<CategoryProto.CategoryResp> result = CloudConnectClient.getInstance()
                .pullCategory(category.getServiceId());

        if (result.getErrorCode() != 200 || result.getData() == null) {
            return result.getErrorCode();
        }
        // Example: the reply has no category and carries 1631. The local row is deleted if the
        // record has one (id not 0), and 0 is returned, so execute removes the pending update.
        if (!result.getData().hasCategory()) {
            // the category no longer exists on the server
            if (result.getData().getErrorCode() == 1631) {
                LogUtils.info(TAG, "pullCategory: category not exist");
                if (category.getId() != 0) {
                    dao.deleteCategory(category);
                }
                return 0;
            }
            if (result.getData().getErrorCode() != 0) {
                return result.getData().getErrorCode();
            }
            return -10000;
        } else {
            if (result.getData().getErrorCode() != 0) {
                return result.getData().getErrorCode();
            }

            // False means the record is not saved. This happens when a category with no local uuid
            // is flagged deleted on the server.
            if (applyServerCategory(category, result)) {
                applyServerSyncInfo(category, result);
                dao.saveCategory(category);
                dao.detachAllCategories();
            }

            // lastType was read before the merge, so the favorites are trimmed only when the
            // server moves the category into type 2, for example from 3 to 2.
            int newType = category.getCategoryType();
            if (lastType != newType && newType == 2) {
                dao.trimFavoriteCategories();
            }

            return result.getData().getErrorCode();
        }
    }

    /**
     * Copies the server fields and marks the category synced (status 2). Server type 0 is stored
     * as 3, and a zero sort timestamp becomes the current time. Count and cover are then rebuilt
     * from local notes.
     */
    private boolean applyServerCategory(Category category, ResultData<CategoryProto.CategoryResp> result) {
        CategoryProto.Category serverEntity = result.getData().getCategory();
        if (TextUtils.isEmpty(category.getUuid()) && serverEntity.getDelFlag()) {
            return false;
        }

        category.setServiceId(serverEntity.getCateId());
        category.setUuid(serverEntity.getUuid());
        category.setName(serverEntity.getName());
        category.setParentUuid(serverEntity.getParentUuid());
        category.setTopDate(serverEntity.getTopDate());
        category.setCreateDate(serverEntity.getCreateDate());
        category.setModifiedDate(serverEntity.getModifyDate());
        category.setSyncDate(serverEntity.getSyncDate());
        category.setCoverId(serverEntity.getCoverId());
        int serverType = serverEntity.getCategoryType();
        category.setCategoryType(serverType == 0 ? 3 : serverType);
        category.setSortTimeStamp(serverEntity.getSortTimestamp());
        if (category.getSortTimeStamp() == 0) {
            category.setSortTimeStamp(System.currentTimeMillis());
        }
        category.setStatus(2);
        fillLocalInfo(category);
        return true;
    }

    /**
     * Sets the note count for the uuid. The cover and background come from the note getLastNote
     * returns, and when there is no such note the old values stay.
     */
    private void fillLocalInfo(Category category) {
        category.setCount(dao.getNotesCountByCategoryUuid(category.getUuid()));
        Note note = dao.getLastNote(category.getUuid());
        if (note != null) {
            category.setCoverImageFileName(note.getImageFileName());
            category.setBgImgType(note.getBgImgType());
            category.setBgFileName(note.getBgFileName());
        }
    }

    /**
     * Protobuf setters reject null, so the service id and parent uuid are set only when present.
     * Status 4 is sent as delFlag, and type 0 maps to 3 as it does on pull.
     */
    private void fillProtoBuilder(Category category, CategoryProto.Category.Builder builder) {
        if (category.getServiceId() != null) {
            builder.setCateId(category.getServiceId());
        }
        builder.setUuid(category.getUuid());
        builder.setName(category.getName());
        if (category.getParentUuid() != null) {
            builder.setParentUuid(category.getParentUuid());
        }
        builder.setModifyDate(category.getModifiedDate());
        builder.setDelFlag(category.getStatus() == 4);
        builder.setTopDate(category.getTopDate());
        builder.setCreateDate(category.getCreateDate());
        builder.setSyncDate(category.getSyncDate());
        builder.setCoverId(category.getCoverId());
        int localType = category.getCategoryType();
        builder.setCategoryType(localType == 0 ? 3 : localType);
        builder.setSortTimestamp(category.getSortTimeStamp());
    }

    /**
     * Uses the reply timestamp as syncDate. The service id is copied only when the reply's cateId
     * is non-empty, so a blank id never clears a known one.
     */
    private void applyServerSyncInfo(Category category, ResultData<CategoryProto.CategoryResp> result) {
        category.setSyncDate(result.getData().getTimestamp());
        category.setStatus(2);
        if (result.getData() != null && !TextUtils.isEmpty(result.getData().getCategory().getCateId())) {
            category.setServiceId(result.getData().getCategory().getCateId());
        }
    }

    private int pushCategory(Category category) {
        // Status 2 means there is nothing to push, so the server copy is pulled instead.
        if (category.getStatus() == 2) {
            return pullCategory(category);
        }

        CategoryProto.Category.Builder builder = CategoryProto.Category
                .newBuilder();

        fillProtoBuilder(category, builder);

        ResultData<CategoryProto.CategoryResp> result = CloudConnectClient
                .getInstance()
                .updateCategory(builder.build());

        // Only transport failures, such as HTTP 503, come back as codes. Every server-level code
        // below ends in 0, so it never cancels the executor.
        if (result.getErrorCode() != 200 || result.getData() == null) {
            return result.getErrorCode();
        }

        LogUtils.debug(TAG, "updateCategory error = " + result.getData().getErrorCode());
        switch (result.getData().getErrorCode()) {
            case 0:
                // When the server accepts a local delete (status 4), the row is removed. Any other
                // accepted change is saved with the server's sync data and a rebuilt count and
                // cover.
                if (category.getStatus() == 4) {
                    dao.deleteCategory(category);
                } else {
                    fillLocalInfo(category);
                    applyServerSyncInfo(category, result);
                    dao.updateCategory(category);
                    dao.detachCategory(category);
                }
                break;
            // The server refused the change because the parent is gone, so the local category is
            // deleted as well.
            case 1630:
                LogUtils.info(TAG, "updateCategory: CloudErrorCode.NOTE_PARENT_DELETED --> " + category.getName());
                dao.deleteCategory(category);
                break;
            // the server rejected the change: take over its copy
            case 1633:
            case 1634: {
                applyServerCategory(category, result);
                dao.updateCategory(category);
                dao.detachCategory(category);
            }
            break;
            default:
                break;
        }
        return 0;
    }

    @Override
    protected void onComplete(T task) {
        // Runs after execute whatever code it returned, and ends the SyncingNotes entry that
        // onPrepare opened.
        if (task instanceof Category)
            SyncingNotes.removeSyncing(((Category) task).getUuid());
        else if (task instanceof NotesUpdate)
            SyncingNotes.removeSyncing(((NotesUpdate) task).getUuid());
    }

    @Override
    protected void onPrepare(T task) {
        // Records the uuid with its parent uuid in SyncingNotes while the task runs. Other payload
        // types are ignored.
        if (task instanceof Category) {
            Category category = (Category) task;
            SyncingNotes.addSyncing(new Pair<>(category.getUuid(), category.getParentUuid()));
        }else if (task instanceof NotesUpdate){
            NotesUpdate notes = (NotesUpdate)task;
            SyncingNotes.addSyncing(new Pair<>(notes.getUuid(), notes.getParentUuid()));
        }
    }

    @Override
    protected int execute(T task) {
        int errorCode = 0;
        String uuidToDelete = null;
        LogUtils.debug("CategoryTask","note task");
        boolean skipDeleting = false;
        if (task instanceof Category) {
            Category category = (Category) task;
            uuidToDelete = category.getUuid();
            // When the uuid equals NoteUtils.getLastSavedPath(), no push happens and the pending
            // update is kept, while 0 is still returned.
            skipDeleting = category.getUuid().equals(NoteUtils.getLastSavedPath());
            if (!skipDeleting) {
                errorCode = pushCategory(category);
            }
        } else if (task instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) task;
            String serverId = notesUpdate.getServerId();
            // A blank Category that carries only the service id, which pullCategory fills from the
            // server and saves.
            Category category = new Category();
            category.setServiceId(serverId);
            errorCode = pullCategory(category);

            uuidToDelete = notesUpdate.getUuid();
        }
        // The pending row is removed only after a 0 result, so a failed sync leaves it in place.
        if (uuidToDelete != null && errorCode == 0 && !skipDeleting) {
            dao.deleteNotesUpdate(uuidToDelete);
        }
        // The event fires on every outcome; BaseTask then acts on the returned code and reports
        // the end.
        LegacyRxBus.getInstance().post(new EmptyData());
        return errorCode;
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
