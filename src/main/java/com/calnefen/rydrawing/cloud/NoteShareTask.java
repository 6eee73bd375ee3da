/*
 * Renders selected notes into images, uploads them to cloud storage and asks a share service for a
 * link. share drives every step on the calling thread: it checks the network, pauses a running
 * sync and reads the remaining cloud space. Then, for each note, it lays the note layers over the
 * gallery background, saves the image locally and uploads it as the note's thumbnail. It then runs
 * upload tasks, builds a small preview of the first note and requests the link, restarting sync if
 * it paused it. Every outcome lands in one ShareResult whose errorCode names the step that failed.
 */
package com.calnefen.rydrawing.cloud;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.cloud.model.ShareUrlData;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.network.H5ShareService;
import com.calnefen.rydrawing.cloud.task.NoteUploadTask;
import com.calnefen.rydrawing.cloud.task.TaskExecutor;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.UrlUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Uploads notes and requests a share link for them.
 */
public class NoteShareTask {

    /**
     * A single instance is returned by every path of share. errorCode stays CODE_OK unless a step
     * fails. A non-200 HTTP code from the capacity query, such as 401, is stored as-is.
     */
    public static final class ShareResult {
        /**
         * Values written to errorCode by share; CODE_OK has the same value as
         * CloudConstants.STATUS_SUCCESS, and share compares against that constant.
         */
        public static final int CODE_OK = 0;
        public static final int CODE_NETWORK_UNAVAILABLE = 1;
        public static final int CODE_CAPACITY_LOW = 2;
        public static final int CODE_IMAGE_SAVE_FAILED = 3;
        public static final int CODE_UPLOAD_ABORTED = 4;
        public static final int CODE_TASK_FAILED = 5;
        public static final int CODE_THUMBNAIL_UPLOAD_FAILED = 6;
        public static final int CODE_SHARE_FAILED = 7;
        public static final int CODE_SHARE_REQUEST_FAILED = 8;
        public static final int CODE_RESERVED = 9;
        /**
         * Matches the HTTP 401 that fetchRemainingSpace copies into errorCode, which lets share
         * keep it apart from low capacity.
         */
        public static final int CODE_UNAUTHORIZED = 401;

        public int errorCode = CODE_OK;
        public String url;
        /**
         * Set together with url only when the share request succeeds; it holds the first note's
         * 150 by 150 preview on white.
         */
        public Bitmap image;

    }

    private static final String TAG = "n";
    private static final int THUMBNAIL_SIZE = 150;
    private static final int MIN_THUMBNAIL_WIDTH = 400;
    private static final int MIN_THUMBNAIL_HEIGHT = 572;


    private Context context;
    private List<Note> notes;
    private ShareResult result;
    /**
     * Sent to the share service as 1 for true and 0 for false.
     */
    private boolean saveFlag;
    private Paint paint;
    /**
     * Filled by fetchRemainingSpace from the capacity response and left at 0 if that call fails.
     */
    private long serverTimestamp;
    /**
     * Written by the share request callbacks and read as soon as subscribe returns.
     */
    private boolean shareSucceeded;


    public NoteShareTask(Context context, List<GalleryItem> items){
        this(context, items, false);
    }

    /**
     * A null or empty item list leaves notes empty; otherwise each item adds its note in list
     * order, and the first of those later supplies the share preview.
     */
    public NoteShareTask(Context context, List<GalleryItem> items, boolean saveFlag) {

        this.context = context;
        this.notes = new ArrayList<>();

        if (items != null && items.size() != 0) {
            for (GalleryItem item : items) {
                notes.add(item.getNote());
            }
        }

        this.result = new ShareResult();
        this.saveFlag = saveFlag;
        this.paint = BitmapUtils.createPaint();
    }

    /**
     * Builds the request id list as serviceId-curOprNo pairs joined by commas; for example, ids a
     * and b with operation numbers 3 and 5 give "a-3,b-5". The list must be non-empty, because
     * deleteCharAt drops the trailing comma and would get index -1 on an empty builder.
     */
    private String joinServiceIds(List<? extends Note> notes) {
        StringBuilder sb = new StringBuilder();
        for (Note note : notes) {
            sb.append(note.getServiceId());
            sb.append("-");
            sb.append(note.getCurOprNo());
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private String computeSignature(Note note) {
        return CommonUtils.md5Hex(new StringBuilder(200)
            .append(LoginHelper.getUid())
            .append(note.getServiceId())
            .append(note.getCurOprNo())
            .append(serverTimestamp)
            .toString()).toUpperCase();
    }

    /**
     * Draws the note's background file, then its trail image, both unscaled from the top-left
     * corner, onto a new 1080 by 1512 bitmap. A layer that fails to decode is skipped, so the
     * result is never null but may be blank.
     */
    @NonNull
    private Bitmap drawNoteBitmap(Note note) {
        Matrix matrix = new Matrix();
        String fileName = note.getBgFileName();
        Bitmap nativeBitmap = NoteUtils.decodeBitmapSimple(fileName);
        Bitmap trailBitmap = BitmapFactory.decodeFile(MediaStoreUtils.getRoWritePath(note.getImageFileName()));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (nativeBitmap != null) {
            canvas.drawBitmap(nativeBitmap, matrix, paint);
        }
        if (trailBitmap != null) {
            canvas.drawBitmap(trailBitmap, matrix, paint);
        }
        return bitmap;
    }

    /**
     * Returns total minus used cloud space, or 0 when the query throws, gets a non-200 code,
     * reports a non-success status or has no capacity data. On a non-200 reply it also copies that
     * code into result.errorCode, which is how a 401 reaches share.
     */
    private long fetchRemainingSpace() {
        long ret = 0;
        try {
            ResultData data = CloudConnectClient.getInstance().getCloudCapacity();

            if (data.getErrorCode() == CloudConstants.HTTP_OK) {
                Gson gson = new Gson();
                CommonResponseBody cb = gson.fromJson((String) data.getData(),
                        CommonResponseBody.class);
                // The capacity JSON sits as a second layer inside the body data and is parsed only
                // when the outer status is STATUS_SUCCESS.
                if (cb.getErrorCode() == CloudConstants.STATUS_SUCCESS) {

                    serverTimestamp = cb.getTimestamp();
                    //解析出需要的云空间信息
                    UserCloudCapacity cloudCapacity = gson.fromJson(cb.getData(), UserCloudCapacity.class);
                    if (cloudCapacity != null) {
                        // Example: total 1000 and used 1000 give 0, which share reports as
                        // CODE_CAPACITY_LOW.
                        ret = cloudCapacity.getTotalSpace() - cloudCapacity.getUsedSpace();
                    }
                }
            } else {
                result.errorCode = data.getErrorCode();
                LogUtils.error(TAG, "getCloudCapacityRemain:errorCode = " + data.getErrorCode());
            }
        } catch (Exception e) {
            // Any exception, including a JSON parse failure, falls through to return 0, which
            // share treats as no space.
            e.printStackTrace();
        }
        return ret;
    }

    private String getServerUrl() {
        return (AppConfig.isCrashReportEnabled())
            ? "https://dev.notes.example/"
            : "https://www.notes.example/";
    }

    /**
     * Builds "<uid>/screenshot/<part>", the user's folder for uploaded share images.
     */
    private String buildUserPath(String part) {
        return new StringBuilder(LoginHelper.getUid())
            .append("/screenshot/")
            .append(part).toString();
    }

    private String buildScreenshotPath(Note note) {
        return buildUserPath(LoginHelper.getUid() + serverTimestamp + ".png");
    }

    /**
     * Cloud key under the user's min folder with a random UUID, so each share uploads under a new
     * object name.
     */
    private String buildRandomThumbnailPath(Note note) {
        return buildUserPath("min/" + UUID.randomUUID().toString() + "400x572.png");
    }

    /**
     * Returns a local path from MediaStoreUtils.getRoWritePath, keyed by the note's UUID; share
     * renders the image into it and uploads from it.
     */
    private String buildThumbnailCloudPath(Note note) {
        return MediaStoreUtils.getRoWritePath("min/" + note.getUuid() + "400x572.png");
    }

    /**
     * Fill background with a color
     * @param source bitmap drawn over the color
     * @return new bitmap with the color and source overlayed
     */
    private Bitmap fillBackground(Bitmap source, int background) {
        Matrix matrix = new Matrix();
        Bitmap bm = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // The output has the source's size, and transparent source pixels show the color.
        canvas.drawColor(background);
        canvas.drawBitmap(source, matrix, paint);
        return bm;
    }

    /**
     * Draws lower, then upper, at the origin without scaling onto a width by height canvas, so
     * upper covers lower and anything past the bounds is cut off.
     */
    private Bitmap composeLayers(int width, int height, Bitmap upper, Bitmap lower) {
        Matrix matrix = new Matrix();
        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        canvas.drawBitmap(lower, matrix, paint);
        canvas.drawBitmap(upper, matrix, paint);
        return ret;
    }

    /**
     * fitBitmapCenter does the fitting; its result is then copied at the origin into a bitmap of
     * exactly width by height.
     */
    private Bitmap scaleBitmap(int width, int height, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        Bitmap fit = BitmapUtils.fitBitmapCenter(width, height, bitmap);
        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(ret).drawBitmap(fit, matrix, paint);
        return ret;
    }

    private boolean saveAsPng(Bitmap bitmap, String fileName) {
        return saveBitmap(bitmap, fileName, 80);
    }

    /**
     * An existing file is deleted first; otherwise the parent directories are created. Returns
     * false only when writing throws an IOException.
     */
    private boolean saveBitmap(Bitmap bitmap, String fileName, int quality) {
        File f = new File(fileName);
        if(f.isFile() && f.exists()){
            f.delete();
        } else{
            f.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality /*ignored for PNG*/, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the same ShareResult on every path. notes must hold at least one note, since the
     * last step reads notes.get(0) and joinServiceIds needs a non-empty list.
     */
    public ShareResult share() {

        CosManager cosManager = CosManager.getInstance();
        CloudManager manager = CloudManager.getInstance();

        if (!NetworkUtils.isNetworkAvailable(context)) {
            result.errorCode = ShareResult.CODE_NETWORK_UNAVAILABLE;
            return result;
        }

        // Records whether this call paused a running sync, so every later exit can restart it.
        boolean resumeSync = false;
        if (manager.getSyncState() == CloudSyncStatus.STATE_SYNCING) {
            manager.stopSync(true);
            resumeSync = true;
        }

        long remaining = fetchRemainingSpace();

        // Example: a 401 from the capacity query leaves remaining at 0 and errorCode at 401, which
        // is kept. A 500 or a full quota ends as CODE_CAPACITY_LOW instead.
        if (remaining <= 0) {
            if (result.errorCode == ShareResult.CODE_UNAUTHORIZED) {
                result.errorCode = ShareResult.CODE_UNAUTHORIZED;
            } else {
                result.errorCode = ShareResult.CODE_CAPACITY_LOW;
            }
            // Restarts sync only if this call paused it and nothing has restarted it since; the
            // same check guards each later exit.
            if (resumeSync && manager.getSyncState() != CloudSyncStatus.STATE_SYNCING) {
                manager.startSyncIfIdle();
            }
            return result;
        }

        List<Note> toShare = new ArrayList<>();

        // For each note, the note layers are fitted to the gallery background's size, laid over
        // it, flattened onto white, saved locally and uploaded as the thumbnail.
        for (Note note : notes) {
            Bitmap bitmap = NoteUtils.getGalleryBitmap(note.getBgImgType());
            Bitmap fg = drawNoteBitmap(note);

            String tmpFilePath = buildThumbnailCloudPath(note);
            Bitmap squarePic = scaleBitmap(bitmap.getWidth(), bitmap.getHeight(), fg);
            squarePic = composeLayers(bitmap.getWidth(), bitmap.getHeight(), squarePic, bitmap);
            squarePic = fillBackground(squarePic, Color.WHITE);

            // Quality 100 has no effect on PNG. A failed save or upload breaks out and leaves
            // later notes unprocessed, and the check after the loop then returns.
            if (!saveBitmap(squarePic, tmpFilePath, 100)) {
                result.errorCode = ShareResult.CODE_IMAGE_SAVE_FAILED;
                break;
            }

            LogUtils.info(TAG, "share() fileSize = " + FileUtils.getFileByPath(tmpFilePath).length());

            String cloudPath = buildRandomThumbnailPath(note);
            if (!cosManager.uploadFile(cloudPath, tmpFilePath)) {
                result.errorCode = ShareResult.CODE_THUMBNAIL_UPLOAD_FAILED;
                break;
            }
            // The uploaded key is recorded on the note, and the note is flagged through
            // NoteDbHelper.markModified before the upload tasks run.
            note.setThumbnailFileName(cloudPath);
            NoteDbHelper.markModified(note);

            note.getSize();
            LogUtils.info(TAG, "note not sync:" + note.getServiceId() + " sync state: " + note.getStatus());
            toShare.add(note);
        }
        // Only the loop can have set errorCode at this point, because any capacity error has
        // already returned above.
        if (result.errorCode != 0) {
            if (resumeSync && manager.getSyncState() != CloudSyncStatus.STATE_SYNCING) {
                manager.startSyncIfIdle();
            }
            return result;
        }

        // NoteUploadTask takes the executor in its constructor, so the executor is built over the
        // list first and the tasks are added afterwards.
        List tasks = new ArrayList<>(toShare.size());
        TaskExecutor executor = new TaskExecutor(tasks, 3, true);
        for (Note note : toShare) {
            tasks.add(new NoteUploadTask(executor, note));
        }

        int errorCode = executor.runTasks();

        // Executor code 2000 maps to CODE_TASK_FAILED, and any other non-zero code maps to
        // CODE_SHARE_FAILED.
        if (errorCode == 2000) {
            result.errorCode = ShareResult.CODE_TASK_FAILED;
        } else if (errorCode != 0) {
            result.errorCode = ShareResult.CODE_SHARE_FAILED;
        } else {
            // Even after a clean run, every note must have a service id, because those ids are
            // what the share request sends.
            for (Note note : notes) {
                if (TextUtils.isEmpty(note.getServiceId())) {
                    LogUtils.error(TAG, "share: ServiceId isEmpty" + note);
                    result.errorCode = ShareResult.CODE_SHARE_FAILED;
                    break;
                }
            }

            if (CloudConstants.STATUS_SUCCESS == result.errorCode) {

                // Only the first note supplies the preview: its layers go over its loaded
                // background at the note bitmap's 1080 by 1512 size, are fitted into 150 by 150
                // and are then put on white.
                Note note = notes.get(0);

                Bitmap bitmap = drawNoteBitmap(note);
                Bitmap background = NoteUtils.loadBackgroundBitmap(note.getBgImgType());
                Bitmap final_bitmap = composeLayers(bitmap.getWidth(), bitmap.getHeight(), bitmap, background);
                final Bitmap thumbnail = scaleBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, final_bitmap);
                final Bitmap thumbnail2 = fillBackground(thumbnail, Color.WHITE);

                H5ShareService service = RyHttpClient.getInstance().getService(H5ShareService.class);
                String uid = LoginHelper.getUid();
                String token = LoginHelper.getToken();
                String ids = joinServiceIds(notes);
                int sf = saveFlag?1:0;
                LogUtils.debug(TAG, "share request " + ids  + "\n user id:" + uid + "\n saveFlag:" + sf);

                // subscribeOn with the immediate scheduler subscribes on this thread.
                // shareSucceeded is read as soon as subscribe returns, so only a callback that has
                // already run counts, and any other outcome ends as CODE_SHARE_REQUEST_FAILED.
                service.requestShare(uid, token, ids, sf).subscribeOn(io.reactivex.internal.schedulers.ImmediateThinScheduler.INSTANCE)
                        .subscribe(new Consumer<ResultData<ShareUrlData>>() {
                    @Override
                    public void accept(ResultData<ShareUrlData> data) throws Exception {
                        // Success needs a non-null reply with error code 0; in that case the link
                        // gets region and language appended and the preview is attached.
                        if (data != null && data.getErrorCode() == 0) {
                            result.image = thumbnail2;
                            result.url = UrlUtils.appendRegionLanguage(data.getData().url);
                            shareSucceeded = true;
                        } else {
                            shareSucceeded = false;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        shareSucceeded = false;
                    }
                });
                if (!shareSucceeded) {
                    result.errorCode = ShareResult.CODE_SHARE_REQUEST_FAILED;
                }

            }

        }

        if (resumeSync && manager.getSyncState() != CloudSyncStatus.STATE_SYNCING) {
            manager.startSyncIfIdle();
        }
        return result;
    }


}
