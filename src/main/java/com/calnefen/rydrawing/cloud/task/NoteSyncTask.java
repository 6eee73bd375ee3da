/*
 * Synchronizes one note with the cloud service. The task data is either a local Note or a
 * NotesUpdate. syncNote pushes a Note whose status is not 2 and pulls newer operations for one
 * whose status is 2; fetchNoteUpdate downloads a server note named by a NotesUpdate and stores it
 * as a new local note. A push builds a NoteProto with buildNoteProto and appendUnsyncedDraws,
 * uploads background and stamp images through CosManager, sends the request, then branches on the
 * server's result code into handlers that merge, adopt, split or delete local data through the
 * shared CloudDbManager. Any handler that writes local data sets changed, which execute turns into
 * a FlaggedData post on LegacyRxBus.
 */
package com.calnefen.rydrawing.cloud.task;

import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.cloud.CosManager;
import com.calnefen.rydrawing.cloud.SyncingNotes;
import com.calnefen.rydrawing.cloud.automachine.CloudDbManager;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.db.StampDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import app.db.DbHelper;
import app.data.model.FlaggedData;
import app.data.model.LegacyRxBus;
import com.calnefen.rydrawing.component.LoginService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;

/**
 * T is expected to be a Note or a NotesUpdate; any other data runs through execute with no network
 * call and returns 0.
 */
public class NoteSyncTask<T> extends BaseTask<T> {
    // Label sent to the server in place of an empty memo
    public static final String emptyLabelMarker = "@#";
    private static final boolean loggingEnabled = true;
    /**
     * Only ever set to true here, by handlers that wrote note data; execute reads it once at the
     * end to decide whether to post a FlaggedData event.
     */
    private boolean changed;
    /**
     * When true, execute afterwards either recounts the parent category or detaches the note from
     * a parent category that is missing locally.
     */
    private boolean orphanCleanup;
    /**
     * Every note, category, drawing path and stamp read or write in this task goes through this
     * one instance.
     */
    protected final CloudDbManager noteStateMachine;

    public NoteSyncTask(TaskExecutor taskExecutor, T data, CloudDbManager noteStateMachine) {
        super(taskExecutor, data);
        this.noteStateMachine = noteStateMachine;
    }

    /**
     * Stores a server-only note locally with its drawing paths, rendered image, background file
     * and stamps. Returns 0 when the update has no server id or when the server answers 1600
     * without a note. It returns the transport code when the request fails, and the server's
     * result code otherwise. execute only clears the pending NotesUpdate on 0.
     */
    private int fetchNoteUpdate(NotesUpdate notesUpdate) {
        if (TextUtils.isEmpty(notesUpdate.getServerId())) {
            return 0;
        }
        // Passes 0 as the operation number, where syncNote passes the note's serverOprNo, together
        // with the server id.
        ResultData<NoteProto.NoteResp> pullResult = CloudConnectClient.getInstance().pullNote(0, notesUpdate.getServerId());
        if (pullResult.getErrorCode() != 200 || pullResult.getData() == null) {
            LogUtils.error("BaseTask", "updateNote: notesUpdate " + notesUpdate.getServerId() + ",  error " + pullResult
                    .getErrorCode());
            return pullResult.getErrorCode();
        }
        LogUtils.debug("BaseTask", "updateNote: notesUpdate " + notesUpdate.getServerId() + ", resultCode = " +
                pullResult.getData().getErrorCode());
        if (!pullResult.getData().hasNote()) {
            // A 1600 answer without a note counts as finished: changed is set and 0 returned,
            // which is one of execute's conditions for deleting the pending NotesUpdate.
            if (pullResult.getData().getErrorCode() == 1600) {
                this.changed = true;
                return 0;
            }
            return pullResult.getData().getErrorCode();
        }
        Note updatedNote = new Note();
        copyNoteFields(updatedNote, pullResult.getData().getNote());
        // The background is downloaded into the read/write media directory before rendering, using
        // the cloud path built from the file name copyNoteFields extracted from the server key.
        if (!TextUtils.isEmpty(updatedNote.getBgFileName())) {
            CosManager manager = CosManager.getInstance();
            manager.download(manager.getBackgroundCosPath(updatedNote.getBgFileName()), MediaStoreUtils.getRoWriteDir());
        }
        List<DrawingPath> drawingPaths = parseDrawingPaths(updatedNote.getUuid(), pullResult.getData().getNote());
        // keepImage false passes null to renderPathsToFile instead of the current image file name;
        // the name it returns becomes the note's image file name.
        renderNoteImage(updatedNote, drawingPaths, false);
        // The duplicate check comes after the downloads and the render, so those files are already
        // written when the insert is skipped and the server code returned.
        if (this.noteStateMachine.getNote(updatedNote.getUuid()) != null) {
            DbHelper.getInstance().reportDbError("NoteTask", "load new note duplicate");
            return pullResult.getData().getErrorCode();
        }
        this.noteStateMachine.insertNote(updatedNote);
        this.noteStateMachine.insertDrawingPathInTx(drawingPaths);
        // Stamps are handled after the insert because updateStampListInfo compares against the
        // stamp info the state machine holds for this note.
        updateStampListInfo(updatedNote);
        this.changed = true;
        return pullResult.getData().getErrorCode();
    }

    /**
     * Sets the category's count from the notes stored under its uuid. It copies cover image,
     * background type and background file from the note getLastNote returns. Without such a note,
     * only the count changes and the cover fields keep their old values. The category is then
     * saved through updateModifyStatus.
     */
    private void updateCategoryCount(Category category) {
        category.setCount(this.noteStateMachine.getNotesCountByCategoryUuid(category.getUuid()));
        Note lastNote = this.noteStateMachine.getLastNote(category.getUuid());
        if (lastNote != null) {
            category.setCoverImageFileName(lastNote.getImageFileName());
            category.setBgImgType(lastNote.getBgImgType());
            category.setBgFileName(lastNote.getBgFileName());
        }
        this.noteStateMachine.updateModifyStatus(category);
        this.noteStateMachine.detachAllCategories();
    }

    /**
     * Parses the note's stamp list JSON, downloads every stamp image, and replaces the local stamp
     * list when it is newer. A JSONException leaves newInfo null, so nothing is downloaded or
     * stored and null is returned.
     */
    private StampListInfo updateStampListInfo(Note updateNote) {
        StampListInfo newInfo = null;
        String info = updateNote.getStampListInfo();
        try {
            newInfo = StampListInfo.newInstance(updateNote.getUuid(), info);
        } catch (JSONException e) {
            LogUtils.error("BaseTask", "updateStampListInfo: error = " + e.getMessage());
        }
        LogUtils.info("BaseTask", "updateStampListInfo:" + updateNote.getNoteName() + ", " + info);
        if (newInfo != null) {
            LogUtils.info("BaseTask", "updateStampListInfo: uuid = " + updateNote.getUuid());
            List<Stamp> stampList = newInfo.getStamps();
            LogUtils.info("BaseTask", "updateStampListInfo: stampList.size() = " + stampList.size());
            for (int position = 0; position < stampList.size(); position++) {
                Stamp stamp = stampList.get(position);
                File file = new File(stamp.getAbsoluteImgPath(AppGlobals.getAppContext()));
                // Each image is fetched by its cloud key into the parent directory of the stamp's
                // local absolute path, so the file lands where getAbsoluteImgPath expects it.
                CosManager.getInstance().download(stamp.getImgPath(), file.getParent());
            }
            StampListInfo localStampListInfo = this.noteStateMachine.getStampListInfo(updateNote);
            // The server list wins when no local list exists or the local bgUpdateTime is older
            // than either the server list's or the note's. Example: local 100 and server 200
            // replace the list. Local 200, server 200 and note 150 keep it.
            if (localStampListInfo == null || localStampListInfo.getBgUpdateTime() < newInfo.getBgUpdateTime() ||
                    localStampListInfo.getBgUpdateTime() < updateNote.getBgUpdateTime()) {
                updateNote.setStampListInfo(newInfo.toJsonObject().toString());
                this.noteStateMachine.updateStampList(localStampListInfo, newInfo);
            }
        }
        return newInfo;
    }

    /**
     * Acts only when the note's background is flagged modified. Each stamp image is uploaded under
     * its imgPath key. The stamp list JSON and its bgUpdateTime are then written into the request
     * and copied back into the note.
     */
    private void uploadStampImages(Note note, NoteProto.Note.Builder noteProtoBuilder) {
        if (note.getIsBgModified()) {
            StampListInfo newInfo;
            StampListInfo info = this.noteStateMachine.getStampListInfo(note);
            if (info != null) {
                note.setBgUpdateTime(info.getBgUpdateTime());
                newInfo = info;
                List<Stamp> stampList = info.getStamps();
                for (int position = 0; position < stampList.size(); position++) {
                    Stamp stamp = stampList.get(position);
                    CosManager.getInstance().uploadFile(stamp.getImgPath(), stamp.getAbsoluteImgPath(AppGlobals.getAppContext
                            ()));
                }
            } else {
                // Without a local stamp list, a StampListInfo built from an empty string and
                // stamped with the current time is sent instead.
                newInfo = new StampListInfo(null, note.getUuid(), "", System.currentTimeMillis());
            }
            LogUtils.info("BaseTask", "uploadStampImages: uuid = " + note.getUuid() + ", " + note.getNoteName());
            noteProtoBuilder.setMountedImages(newInfo.toJsonObject().toString());
            noteProtoBuilder.setBgUpdateTime(newInfo.getBgUpdateTime());
            note.setBgUpdateTime(newInfo.getBgUpdateTime());
        }
    }

    /**
     * execute reads this only after the sync step, so it has to be set before the task runs.
     */
    public void setOrphanCleanup(boolean orphanCleanup) {
        this.orphanCleanup = orphanCleanup;
    }

    /**
     * Renders the given paths to an image file and stores the returned name in the note. keepImage
     * passes the note's current image file name to renderPathsToFile, otherwise null. The logged
     * path count is curOprNo, not paths.size().
     */
    private void renderNoteImage(Note note, List<DrawingPath> paths, boolean keepImage) {
        long startTime = System.currentTimeMillis();
        String imageName = NoteUtils.renderPathsToFile(paths, keepImage ? note.getImageFileName() : null);
        LogUtils.debug("BaseTask", "drawNote name = " + note.getNoteName() + "note path count = " +
                note.getCurOprNo() + " , cost ：" + (System.currentTimeMillis() - startTime));
        note.setImageFileName(imageName);
    }

    /**
     * Removes the note and its drawing paths locally and marks the task changed. The cloud
     * background object is deleted asynchronously only when the background is flagged modified and
     * named; otherwise the cloud object stays.
     */
    private void deleteLocalNote(Note note) {
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            CosManager manager = CosManager.getInstance();
            manager.deleteObjectAsync(manager.getBackgroundCosPath(note.getBgFileName()));
        }
        this.noteStateMachine.deleteDrawingPathInTx(note.getOperationArray());
        this.noteStateMachine.deleteNote(note);
        this.changed = true;
    }

    /**
     * Remote operations replace local ones from the first downloaded path's number onward, and
     * local numbers start at 1, one above list index. Example: 10 local paths and the first
     * downloaded number is 6, so indices 0 to 4 are kept, 5 to 9 are deleted and the downloaded
     * paths are appended. With
     * no downloaded paths every local path is kept.
     */
    private void mergeRemoteNote(Note note, NoteProto.Note protoNote) {
        // The remote background key is reduced to a file name with NoteUtils.getFileName before
        // being compared with the note's lastBgFileName.
        String remoteBg = protoNote.getBgImgKey();
        String remoteBgFileName = NoteUtils.getFileName(remoteBg);
        // A remote file equal to lastBgFileName drops the local change flag and makes the note use
        // the server's file again. Any other remote key is downloaded. With no remote key, only a
        // differing background type is applied.
        if (!TextUtils.isEmpty(remoteBg)) {
            if (remoteBgFileName.equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setBgFileName(remoteBgFileName);
                note.setLastBgFileName("");
            } else {
                CosManager.getInstance().download(remoteBg, MediaStoreUtils.getRoWriteDir());
            }
        } else if (protoNote.getBgImgType() != note.getBgImgType()) {
            note.updateBackground(protoNote.getBgImgType(), remoteBgFileName);
        }
        // copyNoteFields overwrites bgFileName, status and both operation counters with server
        // values when the server note has a uuid. It leaves isBgModified and lastBgFileName alone,
        // and the next step still reads them.
        copyNoteFields(note, protoNote);
        // A background still flagged modified has its previous file, named by lastBgFileName,
        // removed both from cloud storage and from disk.
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
            CosManager manager2 = CosManager.getInstance();
            manager2.deleteObjectAsync(manager2.getBackgroundCosPath(note.getLastBgFileName()));
            FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getLastBgFileName()));
        }
        // Parsed with the note's uuid as it is after copyNoteFields, so the downloaded paths
        // belong to the server's uuid when one was sent.
        List<DrawingPath> downloadDrawingPaths = parseDrawingPaths(note.getUuid(), protoNote);
        List<DrawingPath> localPaths = note.getOperationArray();
        List<DrawingPath> newPaths = new ArrayList();
        List<DrawingPath> extraPaths = new ArrayList();
        int max = localPaths.size();
        int min = localPaths.size();
        if (downloadDrawingPaths.size() > 0) {
            min = downloadDrawingPaths.get(0).getNumber() - 1;
        }
        for (int index = 0; index < max; index++) {
            if (index < min) {
                newPaths.add(localPaths.get(index));
            } else {
                extraPaths.add(localPaths.get(index));
            }
        }
        // The image is rendered from the kept local paths followed by the downloaded ones before
        // anything is written.
        newPaths.addAll(downloadDrawingPaths);
        renderNoteImage(note, newPaths, false);
        this.noteStateMachine.updateNote(note);
        this.noteStateMachine.detachAllNotes();
        // The cut-off local paths are deleted before the downloaded paths are inserted; the
        // downloaded paths take over the numbers the deleted ones had.
        this.noteStateMachine.deleteDrawingPathInTx(extraPaths);
        this.noteStateMachine.insertDrawingPathInTx(downloadDrawingPaths);
        this.changed = true;
    }

    /**
     * Handles result 1611. Every local path is moved to the server's uuid, and the note takes the
     * server's note id, uuid and parent uuid before markSynced. If the background upload fails,
     * the note is left at status 3 with isBgModified set, so the next syncNote call takes the push
     * path and uploads the background again.
     */
    private void applyCreatedNote(Note note, ResultData<NoteProto.NoteResp> updateResult) {
        boolean bgContinue = true;
        NoteProto.Note remoteNote = updateResult.getData().getNote();
        List<DrawingPath> localPaths = note.getOperationArray();
        for (DrawingPath drawingPath : localPaths) {
            drawingPath.setNoteUuid(remoteNote.getUuid());
        }
        // Only a background that is not flagged modified is uploaded here, because syncNote
        // already uploads a modified one before sending the request.
        if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            CosManager manager = CosManager.getInstance();
            bgContinue = manager.uploadFile(manager.getBackgroundCosPath(note.getBgFileName()), MediaStoreUtils
                    .getRoWritePath(note.getBgFileName()));
        }
        note.setServiceId(remoteNote.getNoteId());
        note.setUuid(remoteNote.getUuid());
        note.setParentUuid(remoteNote.getParentUuid());
        // markSynced clears isBgModified and lastBgFileName, so the failure branch below has to
        // set the flag again afterwards.
        markSynced(note, updateResult);
        if (!bgContinue) {
            note.setStatus(3);
            note.setIsBgModified(true);
        }
        this.noteStateMachine.updateNote(note);
        this.noteStateMachine.updateDrawingPathInTx(localPaths);
        this.noteStateMachine.detachAllNotes();
        this.noteStateMachine.detachAllDrawingPaths();
        this.changed = true;
    }

    /**
     * Handles result 1612 by sending the note again as a brand-new server note. It clears the
     * service id and serverOprNo in both note and request, rebuilds the draws from the first
     * operation and uploads a background that is not flagged modified. It returns 0 when
     * appendUnsyncedDraws reports nothing to send. Otherwise it returns the transport code on
     * failure or the server's code for the second request.
     */
    private int resendNoteAsNew(Note note, NoteProto.Note.Builder noteProtoBuilder, ResultData<NoteProto.NoteResp> updateResult) {
        boolean bgOk = true;
        // Status 1 makes handleUpdateSuccess adopt the server's new note id and parent uuid when
        // the second request succeeds.
        note.setStatus(1);
        note.setServiceId("");
        noteProtoBuilder.setNoteId("");
        note.setServerOprNo(0);
        noteProtoBuilder.setServerOprNo(0);
        // The draws from the first request started after the old serverOprNo; they are dropped so
        // appendUnsyncedDraws can add every path from number 1.
        noteProtoBuilder.clearDraws();
        if (!appendUnsyncedDraws(note, noteProtoBuilder)) {
            this.noteStateMachine.updateNote(note);
            return 0;
        }
        // A background file missing on disk is not uploaded; the note falls back to background
        // type 5 with no file name instead.
        if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            String bgPath = MediaStoreUtils.getRoWritePath(note.getBgFileName());
            if (FileUtils.isExists(bgPath)) {
                CosManager manager = CosManager.getInstance();
                bgOk = manager.uploadFile(manager.getBackgroundCosPath(note.getBgFileName()), bgPath);
            } else {
                note.setBgImgType(5);
                note.setBgFileName("");
            }
        }
        ResultData<NoteProto.NoteResp> createResult = CloudConnectClient.getInstance().updateNote(noteProtoBuilder.build());
        if (createResult.getErrorCode() != 200 || createResult.getData() == null) {
            this.noteStateMachine.updateNote(note);
            this.noteStateMachine.detachAllNotes();
            return createResult.getErrorCode();
        }
        // handleUpdateSuccess clears the background flag through markSynced, so a failed upload is
        // recorded afterwards by setting status 3 and the flag again and saving.
        if (createResult.getData().getErrorCode() == 0) {
            handleUpdateSuccess(note, createResult);
            if (!bgOk) {
                note.setStatus(3);
                note.setIsBgModified(true);
                this.noteStateMachine.updateNote(note);
                this.noteStateMachine.detachAllNotes();
            }
        } else {
            this.noteStateMachine.detachAllNotes();
        }
        return createResult.getData().getErrorCode();
    }

    /**
     * Handles result 1613 by taking the server's version. Background handling is the same as in
     * mergeRemoteNote. Server fields are copied, and markSynced then sets serverOprNo to the
     * server's curOprNo and status to 2.
     */
    private void applyRemoteNoteUpdate(Note note, ResultData<NoteProto.NoteResp> updateResult) {
        NoteProto.Note remoteNote = updateResult.getData().getNote();
        String remoteBg = remoteNote.getBgImgKey();
        String remoteBgFileName = NoteUtils.getFileName(remoteBg);
        if (!TextUtils.isEmpty(remoteBg)) {
            if (remoteBgFileName.equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setBgFileName(remoteBgFileName);
                note.setLastBgFileName("");
            } else {
                CosManager.getInstance().download(remoteBg, MediaStoreUtils.getRoWriteDir());
            }
        } else if (remoteNote.getBgImgType() != note.getBgImgType()) {
            note.updateBackground(remoteNote.getBgImgType(), remoteBgFileName);
        }
        // The server's draws are parsed under the uuid the note has after copyNoteFields.
        copyNoteFields(note, remoteNote);
        List<DrawingPath> remotePaths = parseDrawingPaths(note.getUuid(), remoteNote);
        markSynced(note, updateResult);
        // Rendered from the returned draws only, with keepImage true so the current image file
        // name is passed to renderPathsToFile.
        renderNoteImage(note, remotePaths, true);
        this.noteStateMachine.updateNote(note);
        // The returned draws are inserted without deleting any local path.
        this.noteStateMachine.insertDrawingPathInTx(remotePaths);
        this.noteStateMachine.detachAllNotes();
        this.changed = true;
    }

    /**
     * Splits a conflicting note in two. conflictNote receives the server's content, and the local
     * note's content moves to a new identity. Drawing paths the server already had are duplicated
     * for conflictNote. Handles result 1610, and 1615 when the local background differs.
     */
    private void resolveConflict(Note note, ResultData<NoteProto.NoteResp> updateResult) {
        Note conflictNote = new Note();
        NoteProto.Note remoteNote = updateResult.getData().getNote();
        // createDuplicate is true when the server answered under a different uuid. The local
        // content then takes that note's id and uuid; otherwise it gets a fresh random uuid and no
        // service id.
        boolean createDuplicate = !remoteNote.getUuid().equals(note.getUuid());
        String conflictServiceId = createDuplicate ? remoteNote.getNoteId() : null;
        String conflictUuid = createDuplicate ? remoteNote.getUuid() : UUID.randomUUID().toString();
        String conflictParentUuid = remoteNote.getSc().getNewPid();
        // After the copy, conflictNote keeps the local note's service id, uuid and parent, so the
        // server content takes the local note's place.
        copyNoteFields(conflictNote, remoteNote);
        conflictNote.setServiceId(note.getServiceId());
        conflictNote.setUuid(note.getUuid());
        conflictNote.setParentUuid(note.getParentUuid());
        boolean bgOk = true;
        // Background cases are decided on conflictNote's file name, which came from the server
        // key.
        if (!TextUtils.isEmpty(conflictNote.getBgFileName())) {
            if (conflictNote.getBgFileName().equals(note.getBgFileName())) {
                // Both notes share the background file: give the local note its own copy
                bgOk = false;
                // Example: a background named x.png is copied to a random uuid followed by .png.
                // bgOk false keeps finishSync from clearing isBgModified on the local note.
                String newLocalBgName = UUID.randomUUID() + note.getBgFileName().substring(note.getBgFileName().lastIndexOf("."
                ));
                FileUtils.copyFile(MediaStoreUtils.getRoWritePath(note.getBgFileName()), MediaStoreUtils.getRoWritePath
                        (newLocalBgName));
                note.updateCustomBackground(newLocalBgName);
                note.setIsBgModified(true);
                note.setLastBgFileName("");
                note.setStatus(3);
                note.setModifiedDate(System.currentTimeMillis());
            } else if (conflictNote.getBgFileName().equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setLastBgFileName("");
            } else {
                // Any other server background is downloaded for conflictNote.
                CosManager manager = CosManager.getInstance();
                manager.download(manager.getBackgroundCosPath(conflictNote.getBgFileName()), MediaStoreUtils.getRoWriteDir
                        ());
            }
        }
        List<DrawingPath> localPaths = note.getOperationArray();
        List<DrawingPath> remotePaths = new ArrayList();
        int max = localPaths.size();
        // Example: serverOprNo 4 and 7 local paths. Indices 0 to 3 are copied to conflictNote, and
        // all 7 originals move to conflictUuid.
        int min = note.getServerOprNo();
        for (int index = 0; index < max; index++) {
            DrawingPath drawingPath = localPaths.get(index);
            if (index < min) {
                // The copies are made for conflictNote's uuid, which is the local note's original
                // uuid; the originals are then re-pointed at conflictUuid.
                DrawingPath changed = NoteUtils.copyPath(drawingPath, conflictNote.getUuid(), true);
                remotePaths.add(changed);
            }
            drawingPath.setNoteUuid(conflictUuid);
        }
        note.setServiceId(conflictServiceId);
        // Stamp records are moved from the old uuid to conflictUuid before the note's uuid
        // changes, because changeUuid needs both values.
        StampDbHelper.changeUuid(note.getUuid(), conflictUuid);
        note.setUuid(conflictUuid);
        note.setParentUuid(conflictParentUuid);
        remotePaths.addAll(parseDrawingPaths(conflictNote.getUuid(), remoteNote));
        LogUtils.debug("BaseTask", "noteUpdateConflict: note name" + note.getNoteName() + " size " + remotePaths.size() +
                "localPid ->" + conflictParentUuid);
        renderNoteImage(conflictNote, remotePaths, false);
        // Equal names are told apart by a suffix, for example Sketch becomes Sketch(1).
        if (note.getNoteName().equals(conflictNote.getNoteName())) {
            note.setNoteName(note.getNoteName() + "(1)");
        }
        // finishSync sets status 2, whatever the background branch set before.
        finishSync(note, updateResult, bgOk);
        // Without a server duplicate, the local copy goes back to status 1 with serverOprNo 0, so
        // the next syncNote pushes it with every path from number 1.
        if (!createDuplicate) {
            note.setStatus(1);
            note.setServerOprNo(0);
        }
        this.noteStateMachine.updateNote(note);
        this.noteStateMachine.insertNote(conflictNote);
        this.noteStateMachine.updateDrawingPathInTx(localPaths);
        this.noteStateMachine.insertDrawingPathInTx(remotePaths);
        this.noteStateMachine.detachAllNotes();
        this.noteStateMachine.detachAllDrawingPaths();
        this.changed = true;
    }

    /**
     * Handles result 1615 when the local note has no background file or the same bgUpdateTime as
     * the server. Server fields and background type are copied, the previous background file is
     * removed if flagged, and the flags are cleared without touching serverOprNo or syncDate.
     */
    private void applyBackgroundChange(Note note, NoteProto.Note remoteNote) {
        String remoteBg = remoteNote.getBgImgKey();
        String remoteBgFileName = NoteUtils.getFileName(remoteBg);
        // The remote background is adopted or downloaded only when both sides name a file and
        // their bgUpdateTime values differ.
        if (!(TextUtils.isEmpty(remoteBg) || TextUtils.isEmpty(note.getBgFileName()) || note.getBgUpdateTime() == remoteNote
                .getBgUpdateTime())) {
            if (remoteBgFileName.equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setBgFileName(remoteBgFileName);
                note.setLastBgFileName("");
            } else {
                CosManager.getInstance().download(remoteBg, MediaStoreUtils.getRoWriteDir());
            }
        }
        // Only the type is changed here, through updateBackgroundType rather than
        // updateBackground.
        if (remoteNote.getBgImgType() != note.getBgImgType()) {
            note.updateBackgroundType(remoteNote.getBgImgType());
        }
        copyNoteFields(note, remoteNote);
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
            CosManager manager = CosManager.getInstance();
            manager.deleteObjectAsync(manager.getBackgroundCosPath(note.getLastBgFileName()));
            FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getLastBgFileName()));
        }
        // Unlike finishSync, the flags are cleared whether or not any file was removed.
        note.setIsBgModified(false);
        note.setLastBgFileName("");
        this.noteStateMachine.updateNote(note);
        this.noteStateMachine.detachAllNotes();
        this.changed = true;
    }

    /**
     * Turns each server draw into a DrawingPath for the given note uuid. It copies number, type,
     * point bytes, transform and image key, and fills the paint fields from the draw's pen JSON.
     */
    private List<DrawingPath> parseDrawingPaths(String noteUuid, NoteProto.Note protoNote) {
        List<DrawingPath> drawingPaths = new ArrayList();
        List<NoteProto.Draw> draws = protoNote.getDrawsList();
        // pen is declared outside the loop. A draw whose pen JSON throws reuses the previous
        // draw's pen, while a parse that yields null falls back to the default pen.
        Pen pen = null;
        for (NoteProto.Draw draw : draws) {
            DrawingPath drawingPath = new DrawingPath();
            drawingPath.setNoteUuid(noteUuid);
            drawingPath.setNumber(draw.getNumber());
            drawingPath.setOperationType(draw.getType());
            drawingPath.setPointBytes(draw.getPointsData().toByteArray());
            drawingPath.setTransform(draw.getTransform());
            drawingPath.setImgPath(draw.getImageKey());
            String penJson = draw.getPen();
            try {
                pen = (Pen) new Gson().fromJson(penJson, new TypeToken<Pen>() {
                }.getType());
            } catch (Exception e) {
                LogUtils.error("BaseTask", "setDrawingPaths: penJson = " + penJson + ", error = " + e.getMessage());
            }
            if (pen == null) {
                pen = DefaultPenUtils.getDefaultPen();
            }
            drawingPath.setPaintAlpha(pen.getAlpha());
            drawingPath.setPaintColor(pen.getLineColor());
            drawingPath.setPaintWidth(pen.getLineWidth());
            drawingPath.setPaintType(pen.getType());
            drawingPaths.add(drawingPath);
            if (drawingPath.isPointListNull()) {
                LogUtils.error("BaseTask", "setDrawingPaths: path is empty!!!");
            } else if (drawingPath.getFirstPoint().p == 60000) {
                drawingPath.getLastPoint().p = 60000;
            }
        }
        return drawingPaths;
    }

    /**
     * Adds to the request every local path whose number is above serverOprNo, in the order the
     * query returns them. It returns false without adding anything when there are no such paths
     * and the service id is null; in debug mode it throws instead. A note with a service id
     * returns true even with no paths.
     */
    private boolean appendUnsyncedDraws(Note note, NoteProto.Note.Builder noteProtoBuilder) {
        boolean isConflict = false;
        QueryBuilder<DrawingPath> paths = this.noteStateMachine.getDrawingPathDao().queryBuilder();
        List<DrawingPath> unsyncPaths = paths.where(DrawingPathDao.Properties.noteUuidProperty.eq(note.getUuid()),
                DrawingPathDao.Properties.numberProperty.gt(Integer.valueOf(note.getServerOprNo()))).build().list();
        // One Pen is reused for every path; all four fields are overwritten before each
        // serialization.
        Pen localPen = new Pen();
        // Example: serverOprNo 5 gives nextSerial 6. If the first unsynced path is numbered 8, the
        // paths are renumbered 6, 7, 8 and so on before being sent.
        int nextSerial = note.getServerOprNo() + 1;
        if (unsyncPaths.size() == 0 && note.getServiceId() == null) {
            if (AppConfig.isDebugMode()) {
                throw new RuntimeException("paths = 0! note uuid -> " + note.getUuid() + "  serviceId -> " + note.getServiceId
                        () + " size -> " + note.getSize() + " curOprNo -> " + note.getCurOprNo());
            }
            return false;
        } else {
            // Renumber the paths when they don't continue right after the server's last operation
            if (unsyncPaths.size() > 0 && unsyncPaths.get(0).getNumber() != nextSerial) {
                // Once renumbering starts, every following path is renumbered too, so the sent
                // numbers stay consecutive.
                isConflict = true;
            }
            for (DrawingPath unsyncPath : unsyncPaths) {
                if (isConflict) {
                    unsyncPath.setNumber(nextSerial);
                    nextSerial++;
                }
                NoteProto.Draw.Builder drawBuilder = NoteProto.Draw.newBuilder();
                drawBuilder.setNumber(unsyncPath.getNumber());
                drawBuilder.setType(unsyncPath.getOperationType());
                localPen.setAlpha(unsyncPath.getPaintAlpha());
                localPen.setLineColor(unsyncPath.getPaintColor());
                localPen.setLineWidth(unsyncPath.getPaintWidth());
                localPen.setType(unsyncPath.getPaintType());
                drawBuilder.setPen(new Gson().toJson(localPen));
                if (unsyncPath.getTransform() != null) {
                    drawBuilder.setTransform(unsyncPath.getTransform());
                }
                if (unsyncPath.getImgPath() != null) {
                    drawBuilder.setImageKey(unsyncPath.getImgPath());
                }
                drawBuilder.setPointsData(ByteString.copyFrom(unsyncPath.getPointBytes()));
                noteProtoBuilder.addDraws(drawBuilder.build());
            }
            // The new numbers are saved so the local paths match what the server received.
            if (isConflict) {
                this.noteStateMachine.updateDrawingPathInTx(unsyncPaths);
                this.noteStateMachine.detachAllDrawingPaths();
            }
            return true;
        }
    }

    /**
     * Overwrites the note with the server note's fields and sets status 2. It does nothing when
     * the server note has an empty uuid. The image file name, isBgModified and lastBgFileName are
     * never touched here.
     */
    private void copyNoteFields(Note note, NoteProto.Note protoNote) {
        LogUtils.debug("NoteTask setNote", "result note : uuid = " + protoNote.getUuid() + ", pUuid = " + protoNote
                .getParentUuid() + ", newPid = " + protoNote.getSc().getNewPid());
        if (!TextUtils.isEmpty(protoNote.getUuid())) {
            note.setServiceId(protoNote.getNoteId());
            note.setUuid(protoNote.getUuid());
            note.setNoteName(protoNote.getName());
            note.setWidth(protoNote.getWidth());
            note.setHeight(protoNote.getHeight());
            note.setVersionCode(protoNote.getVersion());
            note.setSize(protoNote.getSize());
            note.setCurOprNo(protoNote.getCurOprNo());
            note.setServerOprNo(protoNote.getServerOprNo());
            // The parent uuid comes from the category's newPid, not from the server note's own
            // parentUuid field.
            note.setParentUuid(protoNote.getSc().getNewPid());
            note.setPenArray(protoNote.getPenArray());
            note.setCurrentPenType(protoNote.getCurrentPenType());
            // Only the file name part of the server's background key is stored.
            note.setBgFileName(NoteUtils.getFileName(protoNote.getBgImgKey()));
            note.setBgImgType(protoNote.getBgImgType());
            note.setThumbnailFileName(protoNote.getThumbnailKey());
            note.setTopDate(protoNote.getTopDate());
            note.setCreateDate(protoNote.getCreateDate());
            note.setModifiedDate(protoNote.getModifyDate());
            note.setSyncDate(protoNote.getSyncDate());
            note.setStatus(2);
            note.setBgUpdateTime(protoNote.getBgUpdateTime());
            // The empty-label marker sent by buildNoteProto is turned back into an empty memo.
            if (emptyLabelMarker.equals(protoNote.getLabel())) {
                note.setMemo("");
            } else {
                note.setMemo(protoNote.getLabel());
            }
            note.setSortTimestamp(protoNote.getSortTimestamp());
            note.setStampListInfo(protoNote.getMountedImages());
            // Importance 0 is stored as 2, matching the same mapping in buildNoteProto.
            int tagType = protoNote.getImportant();
            if (tagType == 0) {
                tagType = 2;
            }
            note.setImportanceType(tagType);
        }
    }

    /**
     * Fills the request from the local note. A size or curOprNo of 0 is first recomputed from the
     * operation array and saved locally. The category id is sent only when getVisibleCategory
     * returns a category with a service id, and delFlag is set for status 4.
     */
    private void buildNoteProto(Note note, NoteProto.Note.Builder noteProtoBuilder) {
        // Used only in log messages.
        String noteName = note.getId() + "|" + note.getNoteName();
        if (note.getServiceId() != null) {
            noteProtoBuilder.setNoteId(note.getServiceId());
        }
        noteProtoBuilder.setUuid(note.getUuid());
        noteProtoBuilder.setName(note.getNoteName());
        noteProtoBuilder.setWidth(note.getWidth());
        noteProtoBuilder.setHeight(note.getHeight());
        noteProtoBuilder.setVersion(note.getVersionCode());
        int importanceType = note.getImportanceType();
        if (importanceType == 0) {
            importanceType = 2;
        }
        noteProtoBuilder.setImportant(importanceType);
        if (TextUtils.isEmpty(note.getMemo())) {
            noteProtoBuilder.setLabel(emptyLabelMarker);
        } else {
            noteProtoBuilder.setLabel(note.getMemo());
        }
        noteProtoBuilder.setSortTimestamp(note.getSortTimestamp());
        // Example: size 0 is replaced by the summed sizes of the note's operations before sending.
        if (note.getSize() == 0) {
            note.setSize(NoteUtils.sumOperationSize(note.getOperationArray()));
            this.noteStateMachine.updateNote(note);
            this.noteStateMachine.detachAllNotes();
        }
        noteProtoBuilder.setSize(note.getSize());
        LogUtils.debug("BaseTask", "setNoteProto:note -> " + noteName + ", note size ：" + note.getSize());
        // Example: curOprNo 0 with 12 stored paths becomes 12.
        if (note.getCurOprNo() == 0) {
            note.setCurOprNo(note.getOperationArray().size());
            this.noteStateMachine.updateNote(note);
            this.noteStateMachine.detachAllNotes();
        }
        LogUtils.debug("BaseTask", "setNoteProto:note -> " + noteName + ", curOprNo = " + note.getCurOprNo() +
                ", serverOprNo = " + note.getServerOprNo());
        noteProtoBuilder.setCurOprNo(note.getCurOprNo());
        noteProtoBuilder.setServerOprNo(note.getServerOprNo());
        if (note.getParentUuid() != null) {
            noteProtoBuilder.setParentUuid(note.getParentUuid());
        }
        if (note.getPenArray() != null) {
            noteProtoBuilder.setPenArray(note.getPenArray());
        }
        noteProtoBuilder.setCurrentPenType(note.getCurrentPenType());
        if (!TextUtils.isEmpty(note.getBgFileName())) {
            noteProtoBuilder.setBgImgKey(NoteUtils.getBackgroundPath(note));
        }
        noteProtoBuilder.setBgImgType(note.getBgImgType());
        if (note.getThumbnailFileName() != null) {
            noteProtoBuilder.setThumbnailKey(note.getThumbnailFileName());
        }
        noteProtoBuilder.setDelFlag(note.getStatus() == 4);
        noteProtoBuilder.setTopDate(note.getTopDate());
        noteProtoBuilder.setCreateDate(note.getCreateDate());
        noteProtoBuilder.setSyncDate(note.getSyncDate());
        noteProtoBuilder.setModifyDate(note.getModifiedDate());
        noteProtoBuilder.setBgUpdateTime(note.getBgUpdateTime());
        NoteProto.SimpleCategory.Builder simpleCategoryBuilder = NoteProto.SimpleCategory.newBuilder();
        // The category is looked up by the note's parent uuid; an empty SimpleCategory is still
        // sent when none qualifies.
        Category category = this.noteStateMachine.getVisibleCategory(note.getParentUuid());
        if (!(category == null || TextUtils.isEmpty(category.getServiceId()))) {
            simpleCategoryBuilder.setCateId(category.getServiceId());
        }
        noteProtoBuilder.setSc(simpleCategoryBuilder.build());
    }

    /**
     * Applies a code-0 response. Status 1 or 0, or a missing service id, adopts the server's note
     * id and parent before markSynced; status 3 only marks the note synced. A note still at status
     * 4 after those branches is deleted with its paths; any other note is saved.
     */
    private void handleUpdateSuccess(Note note, ResultData<NoteProto.NoteResp> updateResult) {
        if (note.getStatus() == 1 || note.getStatus() == 0 || TextUtils.isEmpty(note.getServiceId())) {
            NoteProto.Note protoNote = updateResult.getData().getNote();
            note.setServiceId(protoNote.getNoteId());
            note.setParentUuid(protoNote.getSc().getNewPid());
            markSynced(note, updateResult);
        } else if (note.getStatus() == 3) {
            markSynced(note, updateResult);
        }
        if (note.getStatus() == 4) {
            this.noteStateMachine.deleteDrawingPathInTx(note.getOperationArray());
            this.noteStateMachine.deleteNote(note);
        } else {
            this.noteStateMachine.updateNote(note);
        }
        this.noteStateMachine.detachAllNotes();
    }

    /**
     * Same as finishSync with the background treated as uploaded.
     */
    private void markSynced(Note note, ResultData<NoteProto.NoteResp> updateResult) {
        finishSync(note, updateResult, true);
    }

    /**
     * Records a finished sync: serverOprNo catches up to curOprNo, syncDate takes the response
     * timestamp and status becomes 2. With bgOk, the previous background named by lastBgFileName
     * is removed from cloud and disk when the flag is set, and both flags are cleared. Without
     * bgOk they stay as they are.
     */
    private void finishSync(Note note, ResultData<NoteProto.NoteResp> updateResult, boolean bgOk) {
        note.setServerOprNo(note.getCurOprNo());
        note.setSyncDate(updateResult.getData().getTimestamp());
        note.setStatus(2);
        if (bgOk) {
            if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
                CosManager manager = CosManager.getInstance();
                manager.deleteObjectAsync(manager.getBackgroundCosPath(note.getLastBgFileName()));
                FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getLastBgFileName()));
            }
            note.setIsBgModified(false);
            note.setLastBgFileName("");
        }
    }

    /**
     * Used after error responses. When flagged, it removes the previous background file from cloud
     * storage and disk, then clears isBgModified and lastBgFileName and saves. Status and
     * operation counters are left unchanged.
     */
    private void discardBackgroundChange(Note note) {
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
            CosManager manager = CosManager.getInstance();
            manager.deleteObjectAsync(manager.getBackgroundCosPath(note.getLastBgFileName()));
            FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getLastBgFileName()));
        }
        note.setIsBgModified(false);
        note.setLastBgFileName("");
        this.noteStateMachine.updateNote(note);
        this.noteStateMachine.detachAllNotes();
    }

    /**
     * Pushes the note when its status is not 2, otherwise pulls newer server operations. It
     * returns 0, a transport error code, or the server's result code, and execute clears the
     * pending update only on 0.
     */
    private int syncNote(Note curNote) {
        String noteName = curNote.getId() + "|" + curNote.getNoteName();
        LogUtils.debug("BaseTask", "updateNote: " + noteName + ", status = " + curNote.getStatus() + ", curOprNo = " + curNote
                .getCurOprNo() + ", serverOprNo = " + curNote.getServerOprNo());
        if (curNote.getStatus() != 2) {
            NoteProto.Note.Builder protoBuilder = NoteProto.Note.newBuilder();
            buildNoteProto(curNote, protoBuilder);
            // A status-4 note sends only metadata with delFlag set: no background upload and no
            // draws.
            if (curNote.getStatus() != 4) {
                if (curNote.getIsBgModified() && !TextUtils.isEmpty(curNote.getBgFileName())) {
                    CosManager manager = CosManager.getInstance();
                    boolean bgOk = manager.uploadFile(manager.getBackgroundCosPath(curNote.getBgFileName()), MediaStoreUtils
                            .getRoWritePath(curNote.getBgFileName()));
                    // A failed background upload ends the push before any request. The return
                    // value is 0, the same as success, and the note's status is left unchanged.
                    if (!bgOk) {
                        return 0;
                    }
                }
                // Returning 0 when appendUnsyncedDraws has nothing to send skips the request
                // entirely.
                if (!appendUnsyncedDraws(curNote, protoBuilder)) {
                    return 0;
                }
            }
            uploadStampImages(curNote, protoBuilder);
            ResultData<NoteProto.NoteResp> updateResult = CloudConnectClient.getInstance().updateNote(protoBuilder.build());
            if (updateResult.getErrorCode() == 200 && updateResult.getData() != null) {
                NoteProto.Note protoNote = updateResult.getData().getNote();
                int resultCode = updateResult.getData().getErrorCode();
                LogUtils.debug("BaseTask", "updateNote: " + noteName + ", result code is " + resultCode);
                // Codes 0, 401, 1401, 1500, 1700 and 1616 reach the final return and give back
                // their own value. The other handled codes and unknown codes return 0 themselves,
                // and 1612 returns the result of the second request.
                switch (resultCode) {
                    case 0:
                        handleUpdateSuccess(curNote, updateResult);
                        break;
                    // The background flag is dropped, and handleKick runs on the login service
                    // when ARouter resolves one. The non-zero code keeps execute from deleting the
                    // pending update.
                    case 401:
                    case 1401:
                        discardBackgroundChange(curNote);
                        LoginService service = (LoginService) ARouter.getInstance().build("/login/service").navigation();
                        if (service != null) {
                            service.handleKick(null);
                            break;
                        }
                        break;
                    case 1500:
                    case 1700:
                        discardBackgroundChange(curNote);
                        break;
                    // 1610 splits the note with resolveConflict and 1611 adopts the server's
                    // identity through applyCreatedNote.
                    case 1610:
                        resolveConflict(curNote, updateResult);
                        return 0;
                    case 1611:
                        applyCreatedNote(curNote, updateResult);
                        return 0;
                    case 1612:
                        return resendNoteAsNew(curNote, protoBuilder, updateResult);
                    case 1613:
                        applyRemoteNoteUpdate(curNote, updateResult);
                        return 0;
                    case 1614:
                        deleteLocalNote(curNote);
                        return 0;
                    // With no local background file or an equal bgUpdateTime, only fields and the
                    // background type are taken from the server; otherwise the note is split as a
                    // conflict.
                    case 1615:
                        if (TextUtils.isEmpty(curNote.getBgFileName()) || curNote.getBgUpdateTime() == protoNote.getBgUpdateTime
                                ()) {
                            applyBackgroundChange(curNote, protoNote);
                            return 0;
                        }
                        resolveConflict(curNote, updateResult);
                        return 0;
                    // Setting enabled false keeps execute from deleting the pending update, even
                    // for 1650, which returns 0.
                    case 1616:
                        discardBackgroundChange(curNote);
                        enabled = false;
                        break;
                    case 1620:
                        mergeRemoteNote(curNote, protoNote);
                        return 0;
                    case 1650:
                        discardBackgroundChange(curNote);
                        enabled = false;
                        return 0;
                    // Unknown codes only clear the background flag and return 0.
                    default:
                        discardBackgroundChange(curNote);
                        return 0;
                }
                return resultCode;
            }
            LogUtils.debug("BaseTask", "updateNote: " + noteName + " error, exit2");
            return updateResult.getErrorCode();
        } else {
            // Passes serverOprNo together with the service id.
            ResultData<NoteProto.NoteResp> pullResult = CloudConnectClient.getInstance().pullNote(curNote.getServerOprNo(), curNote
                    .getServiceId());
            if (pullResult.getErrorCode() != 200 || pullResult.getData() == null) {
                LogUtils.debug("BaseTask", "updateNote: " + noteName + " error, exit1");
                return pullResult.getErrorCode();
            }
            LogUtils.debug("BaseTask", "updateNote: " + noteName + ", result code = " + pullResult
                    .getData().getErrorCode());
            // With no note, 1600 deletes the local note and 0 falls through. getNote() then
            // returns the protobuf default instance, whose empty uuid makes copyNoteFields skip it
            // and whose draw list is empty.
            if (!pullResult.getData().hasNote()) {
                switch (pullResult.getData().getErrorCode()) {
                    case 1600:
                        deleteLocalNote(curNote);
                        return 0;
                    case 0:
                        break;
                    default:
                        return pullResult.getData().getErrorCode();
                }
            }
            NoteProto.Note protoNote2 = pullResult.getData().getNote();
            // A server key that is empty or equals this note's own background path needs no
            // download; otherwise the file is fetched first, and both branches then do the same
            // work.
            if (TextUtils.isEmpty(protoNote2.getBgImgKey()) || protoNote2.getBgImgKey().equals(NoteUtils.getBackgroundPath
                    (curNote))) {
                copyNoteFields(curNote, protoNote2);
                List<DrawingPath> drawingPaths = parseDrawingPaths(curNote.getUuid(), protoNote2);
                // Rendering and the path insert are skipped when the pull brought no draws.
                if (drawingPaths.size() > 0) {
                    renderNoteImage(curNote, drawingPaths, true);
                }
                this.noteStateMachine.updateNote(curNote);
                if (drawingPaths.size() > 0) {
                    this.noteStateMachine.insertDrawingPathInTx(drawingPaths);
                }
                this.noteStateMachine.detachAllNotes();
                // Stamps are reconciled after the note is saved, since updateStampListInfo reads
                // the stored stamp info.
                updateStampListInfo(curNote);
                this.changed = true;
                return pullResult.getData().getErrorCode();
            }
            CosManager.getInstance().download(protoNote2.getBgImgKey(), MediaStoreUtils.getRoWriteDir());
            copyNoteFields(curNote, protoNote2);
            List<DrawingPath> drawingPaths2 = parseDrawingPaths(curNote.getUuid(), protoNote2);
            if (drawingPaths2.size() > 0) {
                renderNoteImage(curNote, drawingPaths2, true);
            }
            this.noteStateMachine.updateNote(curNote);
            if (drawingPaths2.size() > 0) {
                this.noteStateMachine.insertDrawingPathInTx(drawingPaths2);
            }
            this.noteStateMachine.detachAllNotes();
            updateStampListInfo(curNote);
            this.changed = true;
            return pullResult.getData().getErrorCode();
        }
    }

    /**
     * Runs the sync for the task data, then the optional category step. The pending NotesUpdate is
     * deleted only when noteUuid is known, errorCode is 0 and enabled is still true. A FlaggedData
     * event is posted last when any handler changed local data.
     */
    @Override
    protected int execute(T data) {
        NotesUpdate update;
        String noteUuid = null;
        String parentUuid = null;
        LogUtils.debug("NoteTask", "note task");
        int errorCode = 0;
        if (data instanceof Note) {
            Note note = (Note) data;
            noteUuid = note.getUuid();
            // A note whose uuid equals NoteUtils.getLastSavedName() is not synced, and enabled is
            // set false so its pending update is kept.
            boolean deleted = noteUuid.equals(NoteUtils.getLastSavedName());
            this.enabled = !deleted;
            if (!deleted) {
                errorCode = syncNote(note);
            }
            parentUuid = note.getParentUuid();
        } else if (data instanceof NotesUpdate) {
            update = (NotesUpdate) data;
            noteUuid = update.getUuid();
            errorCode = fetchNoteUpdate(update);
            parentUuid = update.getParentUuid();
        }
        // The category is looked up by the parent uuid captured before or during sync.
        if (this.orphanCleanup && !TextUtils.isEmpty(parentUuid)) {
            Category category = this.noteStateMachine.getCategory(parentUuid);
            if (category != null) {
                updateCategoryCount(category);
            } else {
                // The note is read again from the database. When the category is gone, its parent
                // is cleared and status set to 3, so the next syncNote takes the push path.
                Note note2 = this.noteStateMachine.getNote(noteUuid);
                if (note2 != null) {
                    note2.setParentUuid("");
                    note2.setModifiedDate(System.currentTimeMillis());
                    note2.setStatus(3);
                    this.noteStateMachine.updateNote(note2);
                }
            }
        }
        if (!(noteUuid == null || errorCode != 0 || !this.enabled)) {
            this.noteStateMachine.deleteNotesUpdate(noteUuid);
        }
        if (this.changed) {
            FlaggedData flaggedData = new FlaggedData();
            // Only a MoveNoteTask handling a NotesUpdate puts the server id into the event's name;
            // every other event is posted with name unset.
            if ((this instanceof MoveNoteTask) && (data instanceof NotesUpdate)) {
                flaggedData.name = ((NotesUpdate) data).getServerId();
            }
            LegacyRxBus.getInstance().post(flaggedData);
        }
        return errorCode;
    }

    @Override
    protected int getPriority() {
        return 1;
    }

    /**
     * Records the note's uuid and parent uuid in SyncingNotes. onComplete removes the entry by
     * uuid, and data of any other type is not recorded.
     */
    @Override
    protected void onPrepare(T data) {
        if (data instanceof Note) {
            Note note = (Note) data;
            SyncingNotes.addSyncing(new Pair(note.getUuid(), note.getParentUuid()));
        } else if (data instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) data;
            SyncingNotes.addSyncing(new Pair(notesUpdate.getUuid(), notesUpdate.getParentUuid()));
        }
    }

    /**
     * Removes the SyncingNotes entry using the uuid the data object holds at this point.
     */
    @Override
    protected void onComplete(T data) {
        if (data instanceof Note) {
            SyncingNotes.removeSyncing(((Note) data).getUuid());
        } else if (data instanceof NotesUpdate) {
            SyncingNotes.removeSyncing(((NotesUpdate) data).getUuid());
        }
    }
}
