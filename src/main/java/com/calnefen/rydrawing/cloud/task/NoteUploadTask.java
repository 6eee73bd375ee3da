/*
 * Uploads one locally changed note to the cloud service and records the outcome in the local
 * database. execute passes notes with status 0, 1 or 3 to uploadNote. uploadNote fills a protobuf
 * Note from the record, uploads a modified background file through CosManager, appends the drawing
 * operations the server has not yet acknowledged, and sends the note with CloudConnectClient. The
 * server's error code then picks the follow-up: advance serverOprNo to curOprNo, adopt the uuid
 * and note id the server returns, or resend the whole note as a new one. Most outcomes end in
 * clearPendingBackground, which resets the background-change flags.
 */
package com.calnefen.rydrawing.cloud.task;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.cloud.CosManager;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import java.util.ArrayList;
import java.util.List;

import com.calnefen.rydrawing.component.LoginService;

import org.greenrobot.greendao.AbstractDao;

/**
 * task to upload a modified note
 */
public class NoteUploadTask<T> extends BaseTask<T> {

    /**
     * The executor passed in must be the one running this task, since run reports completion
     * to callback.onTaskEnd.
     */
    public NoteUploadTask(TaskExecutor executor, T task) {
        super(executor, task);
    }

    /**
     * Handles server code 1611. Every local operation is re-keyed to the uuid the server returned,
     * and the note takes the server's note id and uuid, with all operations counted as sent. A
     * modified background was already uploaded by uploadNote before the request, so only an
     * unchanged one is uploaded again here.
     */
    private void applyMergeResult(Note note, ResultData<NoteProto.NoteResp> result) {
        NoteProto.Note returnedNoteProto = result.getData().getNote();
        List<DrawingPath> serverOperations = note.getOperationArray();
        for (int i = 0; i < serverOperations.size(); i++) {
            DrawingPath operation = serverOperations.get(i);
            operation.setNoteUuid(returnedNoteProto.getUuid());
        }

        // upload the unchanged background again
        boolean uploadBgSuccess = true;
        if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            CosManager cosManager = CosManager.getInstance();
            uploadBgSuccess = cosManager.uploadFile(cosManager.getBackgroundCosPath(note.getBgFileName()),
                    MediaStoreUtils.getRoWritePath(note.getBgFileName()));
        }

        note.setServiceId(returnedNoteProto.getNoteId());
        note.setUuid(returnedNoteProto.getUuid());
        note.setServerOprNo(note.getCurOprNo());
        clearPendingBackground(note);

        // Runs after clearPendingBackground, which sets isBgModified to false; setting it back to
        // true, with status 3, makes the next uploadNote upload the background again.
        if (!uploadBgSuccess) {
            note.setStatus(3);
            note.setIsBgModified(true);
        }

        NoteDbHelper.updateNote(note);
        DrawingPathDbHelper.updateDrawingPaths(serverOperations);
        NoteDbHelper.clearDao();
    }

    /**
     * retry as upload a brand new note
     *
     * @return resultCode
     */
    private int retryUploadAsNew(Note note, NoteProto.Note.Builder builder, ResultData<NoteProto.NoteResp> result) {
        // Handles codes 1612 and 1614 by turning the note into a new one: status 1, no service id
        // and serverOprNo 0, so appendDraws re-queries every path numbered above 0. The builder
        // still holds the draws of the first request, hence clearDraws. For example, with curOprNo
        // 5 and serverOprNo 3, the first request carried paths 4 and 5, and this one sends 1 to 5.
        note.setStatus(1);
        note.setServiceId("");
        builder.setNoteId("");
        note.setServerOprNo(0); // no uploaded ok operation. need upload all operations
        builder.setServerOprNo(0);
        builder.clearDraws();
        // With the service id now empty, appendDraws returns false when the note has no stored
        // paths (or throws in debug mode); the reset state is saved and 0 is returned without a
        // request.
        if (!appendDraws(note, builder)) {
            NoteDbHelper.updateNote(note);
            return 0;
        }

        // review bg, need to upload bg
        boolean uploadBgReqSuccess = true;
        if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            String localBgPath = MediaStoreUtils.getRoWritePath(note.getBgFileName());
            if (FileUtils.isExists(localBgPath)) {
                CosManager cosManager = CosManager.getInstance();
                uploadBgReqSuccess = cosManager.uploadFile(
                        cosManager.getBackgroundCosPath(note.getBgFileName()), localBgPath);
            }
            else {
                // Without the local file the background cannot be uploaded, so the note is
                // switched to background type 5 with an empty custom background.
                note.updateBackgroundType(5);
                note.updateCustomBackground("");
            }
        }
        clearPendingBackground(note);

        // re-upload
        CloudConnectClient client = CloudConnectClient.getInstance();
        ResultData<NoteProto.NoteResp> resultRetry = client.updateNote(builder.build());

        //  success. even bg upload failed
        if (resultRetry.getErrorCode() == 200 && resultRetry.getData() != null) {
            // uploaded. update state
            if (resultRetry.getData().getErrorCode() == 0) {
                // The note counts as uploaded even when the background failed; status 3 and
                // isBgModified make a later run upload the background again.
                if (!uploadBgReqSuccess) {
                    note.setStatus(3);
                    note.setIsBgModified(true);
                }

                note.setServiceId(resultRetry.getData().getNote().getNoteId());
                note.setServerOprNo(note.getCurOprNo());

                NoteDbHelper.updateNote(note);
                NoteDbHelper.clearDao();
            }

            // The note is saved in this branch only when this code is 0; any other server code is
            // returned as is.
            return resultRetry.getData().getErrorCode();
        }

        // Transport failure: the reset state (status 1, empty service id, serverOprNo 0) is saved,
        // so the next upload again sends every operation.
        NoteDbHelper.updateNote(note);
        NoteDbHelper.clearDao();
        return resultRetry.getErrorCode();
    }

    /**
     * Handles server code 1610 like applyMergeResult, adopting the returned uuid and note id and
     * counting every operation as sent. It clears the background flags directly instead of through
     * clearPendingBackground, so no old background file is deleted and nothing is uploaded.
     */
    private void applyFullSync(Note note, ResultData<NoteProto.NoteResp> result) {
        NoteProto.Note responseNote = result.getData().getNote();
        List<DrawingPath> serverOperations = note.getOperationArray();
        int operationSize = serverOperations.size();

        for (int i = 0; i < operationSize; i++) {
            DrawingPath operation = serverOperations.get(i);
            operation.setNoteUuid(responseNote.getUuid());
        }

        note.setUuid(responseNote.getUuid());
        note.setServiceId(responseNote.getNoteId());
        note.setServerOprNo(note.getCurOprNo());
        note.setIsBgModified(false);
        note.setLastBgFileName("");

        NoteDbHelper.updateNote(note);
        DrawingPathDbHelper.updateDrawingPaths(serverOperations);
        NoteDbHelper.clearDao();
        DrawingPathDbHelper.clearDao();
    }

    /**
     * Adds to builder this note's drawing paths numbered above serverOprNo, the ones the server
     * has not acknowledged; with no dao the list stays empty. Returns false only when there is
     * nothing to send and the note has no service id. A note already known to the server is still
     * sent with no draws, so its other fields update.
     */
    private boolean appendDraws(Note note, NoteProto.Note.Builder builder) {
        List<DrawingPath> paths = new ArrayList<DrawingPath>();
        AbstractDao<DrawingPath, Long> dao = DrawingPathDbHelper.getDao();
        if (dao != null) {
            paths = dao.queryBuilder().where(
                    DrawingPathDao.Properties.noteUuidProperty.eq(note.getUuid()),
                    DrawingPathDao.Properties.numberProperty.gt(note.getServerOprNo())
            ).build().list();
        }

        // One Pen is reused for every path; each draw stores a JSON copy of its values at that
        // moment, so earlier draws are not affected.
        Pen paint = new Pen();
        int number = note.getServerOprNo() + 1;
        if (paths.size() == 0 && TextUtils.isEmpty(note.getServiceId())) {
            if (AppConfig.isDebugMode())
                throw new RuntimeException("paths = 0! note uuid -> " + note.getUuid() + "  serviceId -> " + note.getServiceId() + "size -> " + note.getSize() + " curOprNo -> " + note.getCurOprNo());
            else
                return false;
        }

        boolean needRectify = false;
        // renumber all paths when the first one does not follow the server operation number
        if (paths.size() > 0 && paths.get(0).getNumber() != number) needRectify = true;

        // Only the first number is checked. With serverOprNo 3, paths numbered 6, 7, 9 become 4,
        // 5, 6, and the new numbers are saved after the loop; paths 4, 6 keep their numbers.
        for (DrawingPath path : paths) {
            if (needRectify) {
                path.setNumber(number);
                number++;
            }

            NoteProto.Draw.Builder draw = NoteProto.Draw.newBuilder();
            draw.setNumber(path.getNumber());
            draw.setType(path.getOperationType());
            paint.setAlpha(path.getPaintAlpha());
            paint.setLineColor(path.getPaintColor());
            paint.setLineWidth(path.getPaintWidth());
            paint.setType(path.getPaintType());
            draw.setPen(new Gson().toJson(paint));
            if (path.getTransform() != null) {
                draw.setTransform(path.getTransform());
            }
            if (path.getImgPath() != null) {
                draw.setImageKey(path.getImgPath());
            }
            draw.setPointsData(ByteString.copyFrom(path.getPointBytes()));
            builder.addDraws(draw.build());
        }

        if (needRectify) {
            DrawingPathDbHelper.updateDrawingPaths(paths);
            DrawingPathDbHelper.clearDao();
        }

        return true;
    }

    /**
     * Copies the note's metadata into builder and repairs two values on the way, saving them. A
     * size of 0 is replaced by the summed operation size, and a curOprNo of 0 by the count of
     * operations. An importance of 0 is sent as 2, an empty memo as the fixed label "@#", and
     * status 4 as the delete flag.
     */
    private void fillNoteProto(Note note, NoteProto.Note.Builder builder) {
        String noteId = note.getId() + "|" + note.getNoteName();
        if (note.getServiceId() != null) {
            builder.setNoteId(note.getServiceId());
        }
        builder.setUuid(note.getUuid());
        builder.setName(note.getNoteName());
        builder.setWidth(note.getWidth());
        builder.setHeight(note.getHeight());

        builder.setVersion(note.getVersionCode());
        int importanceType = note.getImportanceType();
        builder.setImportant(importanceType == 0 ? 2 : importanceType);
        if (TextUtils.isEmpty(note.getMemo())) {
            builder.setLabel("@#");
        }
        else {
            builder.setLabel(note.getMemo());
        }
        builder.setSortTimestamp(note.getSortTimestamp());

        if (note.getSize() == 0) {
            long size = NoteUtils.sumOperationSize(note.getOperationArray());
            note.setSize(size);
            NoteDbHelper.updateNote(note);
            NoteDbHelper.clearDao();
        }
        builder.setSize(note.getSize());
        LogUtils.debug("BaseTask", "setNoteProto:note -> " + noteId + ", note size ：" + note.getSize());

        if (note.getCurOprNo() == 0) {
            note.setCurOprNo(note.getOperationArray().size());
            NoteDbHelper.updateNote(note);
            NoteDbHelper.clearDao();
        }
        LogUtils.debug("BaseTask", "setNoteProto:note -> " + noteId + ", curOprNo = " + note.getCurOprNo() + ", serverOprNo = " + note.getServerOprNo());
        builder.setCurOprNo(note.getCurOprNo());
        builder.setServerOprNo(note.getServerOprNo());

        if (note.getParentUuid() != null) {
            builder.setParentUuid(note.getParentUuid());
        }
        if (note.getPenArray() != null) {
            builder.setPenArray(note.getPenArray());
        }
        builder.setCurrentPenType(note.getCurrentPenType());
        if (!TextUtils.isEmpty(note.getBgFileName())) {
            builder.setBgImgKey(NoteUtils.getBackgroundPath(note));
        }
        builder.setBgImgType(note.getBgImgType());
        if (note.getThumbnailFileName() != null) {
            builder.setThumbnailKey(note.getThumbnailFileName());
        }
        builder.setDelFlag(note.getStatus() == 4);
        builder.setTopDate(note.getTopDate());
        builder.setCreateDate(note.getCreateDate());
        builder.setSyncDate(note.getSyncDate());
        builder.setModifyDate(note.getModifiedDate());
        builder.setBgUpdateTime(note.getBgUpdateTime());

        // The category is always attached. Its id is set only when the parent category exists
        // locally and has a service id; otherwise an empty category is sent.
        NoteProto.SimpleCategory.Builder categoryBuilder = NoteProto.SimpleCategory.newBuilder();
        Category category = CategoryDBHelper.getByUuid(note.getParentUuid());
        if (category != null && category.getServiceId() != null) {
            categoryBuilder.setCateId(category.getServiceId());
        }
        builder.setSc(categoryBuilder.build());
    }

    /**
     * When the background was replaced, the previous file named by lastBgFileName is deleted
     * remotely through CosManager (asynchronously) and from local storage; the flags are reset in
     * every case. Every call comes after uploadNote's background step succeeded, since a failed
     * upload returns 2000 first and leaves the flags set for the next run.
     */
    private void clearPendingBackground(Note note) {
        // delete from cos if bg is modified
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
            CosManager cosManager = CosManager.getInstance();
            cosManager.deleteObjectAsync(cosManager.getBackgroundCosPath(note.getLastBgFileName()));
            FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getLastBgFileName()));
        }
        note.setIsBgModified(false);
        note.setLastBgFileName("");
    }

    private int uploadNote(Note note) {
        String noteId = note.getId() + "|" + note.getNoteName();

        NoteProto.Note.Builder builder = NoteProto.Note.newBuilder();
        fillNoteProto(note, builder);

        // upload background to cos service
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            CosManager cosManager = CosManager.getInstance();
            String bgPath = MediaStoreUtils.getRoWritePath(note.getBgFileName());
            boolean bgUploadResult = cosManager.uploadFile(
                    cosManager.getBackgroundCosPath(note.getBgFileName()),
                    bgPath);
            // Code 2000 is returned before any request and nothing is saved, so isBgModified stays
            // set and the next run tries the upload again.
            if (!bgUploadResult) return 2000;
        }

        // 1600 means a note without a service id has no paths to send.
        if (!appendDraws(note, builder)) return 1600;

        // upload to remote server
        CloudConnectClient client = CloudConnectClient.getInstance();
        ResultData<NoteProto.NoteResp> result = client.updateNote(builder.build());

        int resultCode = 0;
        // Transport-level failure: the client's code is returned and the note is left as it was.
        if (result.getErrorCode() != 200 || result.getData() == null) {
            LogUtils.debug("BaseTask", "upload: " + noteId + " error");
            return result.getErrorCode();
        }

        LogUtils.debug("BaseTask", "upload: " + noteId + ", result code is " + result.getData().getErrorCode());
        switch (result.getData().getErrorCode()) {
            // A note in status 1 also stores the note id the server assigned; in every case all
            // operations up to curOprNo now count as sent.
            case 0:
                // if was sharing, change status to modified
                if (note.getStatus() == 1) {
                    note.setServiceId(result.getData().getNote().getNoteId());
                    LogUtils.info("BaseTask", "share note " + note.getId() + " set status modified");
                    note.setStatus(3);
                }
                note.setServerOprNo(note.getCurOprNo());
                clearPendingBackground(note);
                NoteDbHelper.updateNote(note);
                NoteDbHelper.clearDao();
                break;

            // The note keeps its serverOprNo. The login service is looked up by route and asked to
            // handle the kick, and the code is returned.
            case 401:
            case 1401:
            case 1500:
                clearPendingBackground(note);
                NoteDbHelper.updateNote(note);
                NoteDbHelper.clearDao();
                resultCode = result.getData().getErrorCode();

                // do logout
                LoginService userService = (LoginService) ARouter.getInstance().build("/login/service").navigation();
                if (userService != null) {
                    userService.handleKick(null);
                }
                break;

            // These codes, like the default case, save only the background cleanup. serverOprNo is
            // not advanced, so the same operations are sent again next time, and 0 is returned.
            case 1620:
            case 1650:
            case 1700:
                clearPendingBackground(note);
                NoteDbHelper.updateNote(note);
                NoteDbHelper.clearDao();
                break;

            case 1610:
                applyFullSync(note, result);
                break;

            case 1611:
                applyMergeResult(note, result);
                break;

            case 1612:
            case 1614:
                resultCode = retryUploadAsNew(note, builder, result);
                break;

            case 1613:
            case 1615:
            case 1616:
                note.setServerOprNo(note.getCurOprNo()); // ignore update
                clearPendingBackground(note);
                NoteDbHelper.updateNote(note);
                NoteDbHelper.clearDao();
                break;

            default:
                clearPendingBackground(note);
                NoteDbHelper.updateNote(note);
                NoteDbHelper.clearDao();
                break;
        }

        // Non-zero only for 401, 1401, 1500 and the result of retryUploadAsNew; every other server
        // code yields 0.
        return resultCode;
    }

    /**
     * Only status 0, 1 and 3 are uploaded; any other status returns 0.
     */
    @Override
    protected int execute(T task) {
        // The cast requires the task to be a Note; any other type throws ClassCastException.
        Note note = (Note) task;
        int curState = note.getStatus();
        int resultCode = 0;

        if (curState == 0 || curState == 1 || curState == 3) {
            resultCode = uploadNote(note);
        }

        return resultCode;
    }
}
