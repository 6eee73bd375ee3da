/*
 * Replays a note's recorded strokes as an animation and feeds the frames to an encoder thread,
 * after checking or requesting media or storage permission. requestExport, or
 * onRequestPermissionsResult, leads to startExport, which shows a progress dialog, decodes the
 * finished image and subscribes to an observable that does its work on the io scheduler while its
 * observer runs on the main thread. The observable builds background, image and stroke layers and
 * first shows the finished image for three frames. It then walks every point, drawing onto the
 * layers and calling emitFrame every initialRateStep points. Each frame is scaled and put into a
 * one-slot queue, so drawing waits for the encoder. Progress reaches the listener through onNext,
 * and onExportFinished handles both completion and cancellation, using the cancelled flag that the
 * dialog's cancel listener sets.
 */
package com.calnefen.videokit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.UriUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.SaveVideoDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoGenerateHelper {

    /**
     * Passed to ActivityCompat.requestPermissions on Android 13 and later;
     * onRequestPermissionsResult acts only on results that carry this code.
     */
    public static final int PERMISSION_REQUEST_CODE = 10002;
    private static final String TAG = "VideoGenerateHelper";

    /**
     * Every frame is scaled to BASE_WIDTH x BASE_HEIGHT (720 wide, 1080 high) before its pixels
     * are read, and VideoEncoder is built with the same size.
     */
    private static final int BASE_HEIGHT = 1080;
    private static final int BASE_WIDTH = 720;

    /**
     * Its alpha is set to a path's alpha for a single draw and put back to 255 right after, so
     * each use starts opaque.
     */
    private final Paint alphaPaint;
    private BleBaseActivity activity;
    private Note note;
    /**
     * Composed frame of videoWidth x videoHeight, drawn through frameCanvas and scaled down in
     * enqueueFrame.
     */
    private Bitmap canvasBitmap;
    private Canvas frameCanvas;
    /**
     * Note background, inside the watermark image when watermarking is on; it is redrawn at the
     * start of every frame.
     */
    private Bitmap backgroundBitmap;
    private Paint paint;
    /**
     * Shared by the frame draws: it is reset and, with the watermark on, translated by (20, 20),
     * so the layers sit inside the watermark border.
     */
    private Matrix matrix;
    /**
     * Holds every finished path. Paint-type-4 paths are drawn straight onto it. It holds the
     * finished image only for the opening frames.
     */
    private Bitmap imageLayer;
    /**
     * Holds the path being drawn. It is cleared when a path starts and merged into imageLayer when
     * the path ends.
     */
    private Bitmap strokeLayer;
    /**
     * One 720*1080 buffer, refilled for every frame; each FrameChunk created here is given this
     * same array.
     */
    private int[] pixels;

    private boolean watermarkEnabled;
    private int videoWidth;
    private int videoHeight;
    private VideoEncoder encoderThread;
    /**
     * Capacity 1, so put in enqueueFrame blocks until the encoder has taken the previous chunk.
     */
    private ArrayBlockingQueue<FrameChunk> frameQueue;
    private SaveVideoDialog progressDialog;
    private com.calnefen.videokit.listener.VideoSaveListener progressListener;
    private com.calnefen.videokit.listener.VideoCompletionListener completionListener;
    /**
     * Set by the progress dialog's cancel listener. The replay loop checks it once per point, and
     * onExportFinished reads it again.
     */
    private boolean cancelled;
    private String outputFileName;
    private long startTime;
    /**
     * finishedFrames counts emitted frames, including the 22 hold frames. totalFrames is the
     * planned replay count, so the progress maximum is totalFrames + 22.
     */
    private int finishedFrames;
    private int totalFrames;

    /**
     * Only stores the activity and note and creates the matrix and paints; nothing is exported
     * until requestExport.
     */
    public VideoGenerateHelper(BleBaseActivity activity, Note note) {
        this.activity = activity;
        this.note = note;
        matrix = new Matrix();
        alphaPaint = BitmapUtils.createPaint();
        paint = BitmapUtils.createPaint();
    }

    /**
     * Builds a cold observable: all the work runs when it is subscribed. It emits finishedFrames
     * after each replay frame and completes only after the encoder thread has been joined.
     */
    private Observable<Integer> createExportObservable(Context context, Bitmap mainImage, boolean shouldSlowDraw, String output) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {

            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> emitter) throws Exception {
                // Start of the elapsed time that onExportFinished reports, in seconds.
                startTime = System.currentTimeMillis();
                DrawingHelper helper = new DrawingHelper();
                // The watermark preference defaults to on. With it, the 1080x1512 layers are drawn
                // at (20, 20) in a 1120x1680 frame, leaving 20 px at the left, right and top and
                // 148 px below.
                watermarkEnabled = PreferenceHelper.getDefault().getBooleanOrDefault("watermarke", true);
                videoWidth = watermarkEnabled ? 1120 : 1080;
                videoHeight = watermarkEnabled ? 1680 : 1512;

                frameQueue = new ArrayBlockingQueue<>(1);
                // Built with the 720x1080 frame size that enqueueFrame produces, not with
                // videoWidth and videoHeight.
                encoderThread = new VideoEncoder(context, BASE_WIDTH, BASE_HEIGHT, frameQueue, output);

                // Both layers use the 1080x1512 drawing size, so they merge with an identity
                // matrix.
                strokeLayer = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
                Canvas strokeFrameCanvas = new Canvas(strokeLayer);
                imageLayer = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
                Canvas imageCanvas = new Canvas(imageLayer);

                if (watermarkEnabled) {
                    Bitmap watermarkBitmap;
                    if (CommonUtils.isChinese()) {
                        watermarkBitmap = BitmapUtils.decodeScaledResource(R.drawable.img_watermark_cn);
                    } else {
                        watermarkBitmap = BitmapUtils.decodeScaledResource(R.drawable.img_watermark_en);
                    }
                    // A mutable copy of the watermark image becomes the frame background; the note
                    // background and any background file are painted onto it at (20, 20).
                    backgroundBitmap = watermarkBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap bgBitmap = NoteUtils.loadBackgroundBitmapInto(note.getBgImgType(), watermarkBitmap);
                    Bitmap bgFile = NoteUtils.decodeBitmapSimple(note.getBgFileName());

                    Canvas pictureCanvas = new Canvas(backgroundBitmap);
                    matrix.reset();
                    matrix.postTranslate(20, 20);
                    pictureCanvas.drawBitmap(bgBitmap, matrix, paint);
                    if (bgFile != null) {
                        pictureCanvas.drawBitmap(bgFile, matrix, paint);
                    }
                } else {
                    backgroundBitmap = NoteUtils.loadBackgroundBitmapInto(note.getBgImgType(), backgroundBitmap);
                    // The copy is requested as mutable so that the background file can be drawn
                    // onto it.
                    backgroundBitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);
                    Bitmap bgFile = NoteUtils.decodeBitmapSimple(note.getBgFileName());

                    if (bgFile != null) {
                        new Canvas(backgroundBitmap).drawBitmap(bgFile, 0, 0, paint);
                    }
                }
                canvasBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                frameCanvas = new Canvas(canvasBitmap);

                // Scratch path the DrawingHelper draws into. Each path's style is copied onto it
                // when the path starts, and it is cleared when the path ends.
                DrawingPath drawingPath = new DrawingPath();
                long totalPoints = 0L;
                List<Point> allPoints = new ArrayList<>();

                // Paths whose point list is null are skipped here; the replay below goes through
                // the kept ones, so pathIndex matches the paths that gave allPoints its points.
                List<DrawingPath> drawingPathArray = new ArrayList<>();
                for (DrawingPath operation : note.getOperationArray()) {
                    if (operation.isPointListNull()) {
                        LogUtils.warn(TAG, "getSaveObservable: path is empty!!!");
                        continue;
                    }
                    drawingPathArray.add(operation);
                    operation.getPoints();
                    // mark the first and last point of each path
                    if (operation.hasPoints()) {
                        // With type 3, the replay draws and closes the path at this single point.
                        // Types 1 and 2 open and close it, and the type-0 case draws the points in
                        // between.
                        operation.getFirstPoint().type = 3;
                    } else {
                        operation.getFirstPoint().type = 1;
                        operation.getLastPoint().type = 2;
                    }

                    allPoints.addAll(operation.getPoints());
                    // The replay loop runs to totalPoints but indexes allPoints, so getPointCount
                    // must match the size of each getPoints list.
                    totalPoints += operation.getPointCount();
                }

                int rateStep = 0;
                int initialRateStep = 0;
                // In normal mode, the step follows totalPoints / 210. For 100000 points that is
                // 476, over 360, so the step is round(18.52) = 19 and totalFrames = ceil(100000 /
                // 19) = 5264. For 20000 points (95) the step is 28, and for 300 points (1) it
                // becomes 300 / 20 = 15, giving 20 frames. Under 20 points the step is 1, and from
                // 2 to 60 it is 14.
                long duration = totalPoints / 210;
                // Slow draw gives 133 frames, or a frame a point for fewer points. For 1000 points,
                // rateStep = 1000 % 133 = 69 and initialRateStep = 931 / 133 + 1 = 8. The first 69
                // frames take 8 points each (552 points), and the remaining 448 points take 7 each
                // (64 frames). 69 + 64 = 133.
                if (shouldSlowDraw) {
                    rateStep = (int) (totalPoints % 133);
                    initialRateStep = (int) ((totalPoints - rateStep) / 133);
                    totalFrames = (int) Math.min(133, totalPoints);
                    if (rateStep > 0) {
                        initialRateStep++;
                    }
                } else {
                    if (duration > 360) {
                        initialRateStep = Math.round(totalPoints / 5400f);
                    } else if (duration > 60) {
                        initialRateStep = Math.round(28.0F);
                    } else if (duration <= 1) {
                        duration = totalPoints / 20;
                        if (duration > 0) {
                            initialRateStep = (int) duration;
                        } else {
                            initialRateStep = 1;
                        }
                    } else {
                        initialRateStep = Math.round(14.0F);
                    }
                    totalFrames = (int) Math.ceil(totalPoints / (float) initialRateStep);
                    long secondsAt15Fps = totalPoints / (initialRateStep * 15);
                    rateStep = 0;
                }

                finishedFrames = 0;
                // Allocated before the encoder starts, since every enqueueFrame fills this buffer.
                pixels = new int[BASE_WIDTH * BASE_HEIGHT];
                // Started before the first frame; otherwise the first put would block forever once
                // the one-slot queue is full.
                encoderThread.start();

                // Opening frames show the background plus the finished image, offset by (20, 20)
                // when watermarked.
                frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                imageCanvas.drawBitmap(mainImage, 0, 0, paint);
                matrix.reset();
                frameCanvas.drawBitmap(backgroundBitmap, matrix, paint);
                if (watermarkEnabled){
                    matrix.postTranslate(20, 20);
                }
                frameCanvas.drawBitmap(imageLayer,matrix,paint);
                // open the video with a few frames of the finished image
                int counter = 0;
                while (counter < 3) {
                    enqueueFrame(false);
                    counter++;
                }
                // imageLayer is emptied so the replay builds the picture from nothing.
                imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                frameCanvas.drawBitmap(backgroundBitmap, 0, 0, paint);
                // Identity matrix for merging strokeLayer into imageLayer, which have the same
                // size.
                Matrix matrixCopy = new Matrix();
                int pathIndex = 0;
                // A frame is emitted when i equals lastPoint + initialRateStep. Starting at -1
                // with a step of 8, frames fall at points 7, 15 and 23.
                int lastPoint = -1;
                for (int i = 0; i < totalPoints; i++) {
                    // Set from the dialog's cancel listener. The encoder is told to stop and is
                    // offered a last frame, so it leaves its wait for frames; breaking out then
                    // runs join and onComplete, and onExportFinished takes its cancel branch.
                    if (cancelled) {
                        encoderThread.cancel();
                        frameQueue.offer(new FrameChunk(pixels, true));
                        break;
                    }

                    if (rateStep > 0) {
                        // This check runs before the point is drawn, so the smaller step is used
                        // from the next frame on.
                        if (finishedFrames == rateStep) {
                            initialRateStep--;
                            rateStep = 0;
                        }
                    }

                    Point point = allPoints.get(i);

                    DrawingPath operation = drawingPathArray.get(pathIndex);
                    // Paint type 4 draws straight onto imageLayer. Other paths go to strokeLayer
                    // and are merged with the path's alpha when they end.
                    boolean isImagePath = operation.getPaintType() == 4;
                    Canvas targetCanvas = isImagePath ? imageCanvas : strokeFrameCanvas;

                    // A point whose p is 60000 turns redrawing off for the helper calls that take
                    // the flag.
                    boolean shouldRedraw = point.p != 60000;

                    switch (point.type) {
                        case 0:
                            helper.drawAndGetDirtyRect(point, drawingPath, targetCanvas, shouldRedraw);
                            if (i == lastPoint + initialRateStep) {
                                emitFrame(emitter, operation, false);
                                lastPoint = i;
                            }
                            break;
                        case 1:
                            // Path start: the stroke layer is emptied and the style copied; only
                            // the point's bounds are taken, and nothing is drawn yet.
                            strokeFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            copyPathStyle(operation, drawingPath);
                            helper.getPointBounds(point, drawingPath, shouldRedraw);
                            if (i == lastPoint + initialRateStep) {
                                emitFrame(emitter, operation, false);
                                lastPoint = i;
                            }
                            break;
                        case 2:
                            // Without redraw, the end point is drawn before the erase step handles
                            // it.
                            if (!shouldRedraw) {
                                helper.drawAndGetDirtyRect(point, drawingPath, targetCanvas, false);
                            }

                            helper.eraseAndGetDirtyRect(point, drawingPath, targetCanvas, shouldRedraw);

                            if (drawingPath.getPaintType() != 4) {
                                alphaPaint.setAlpha(operation.getPaintAlpha());
                                // alphaPaint is used only when the alpha is below 255; the opaque
                                // paint covers the common case.
                                imageCanvas.drawBitmap(strokeLayer, matrixCopy, operation.getPaintAlpha() == 255 ? paint : alphaPaint);
                                alphaPaint.setAlpha(255);
                            }

                            drawingPath.clear();
                            // Moves to the next kept path, so the next point reads its style and
                            // paint type.
                            pathIndex++;
                            // The last point also emits a frame even when it is off-step, with
                            // keepFrameOnly true, so the finished state is shown.
                            if (i == lastPoint + initialRateStep || i == allPoints.size() - 1) {
                                emitFrame(emitter, operation, true);
                                lastPoint = i;
                            }
                            break;
                        case 3:
                            // A whole path drawn at one point: it is cleared, styled, drawn and
                            // merged in a single step.
                            strokeFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            copyPathStyle(operation, drawingPath);
                            helper.drawPathWithPoint(point, drawingPath, targetCanvas);
                            drawingPath.clear();

                            pathIndex++;
                            if (drawingPath.getPaintType() != 4) {
                                alphaPaint.setAlpha(operation.getPaintAlpha());
                                imageCanvas.drawBitmap(strokeLayer, matrixCopy, operation.getPaintAlpha() == 255 ? paint : alphaPaint);
                                alphaPaint.setAlpha(255);
                            }

                            if (i == lastPoint + initialRateStep || i == allPoints.size() - 1) {
                                emitFrame(emitter, operation, true);
                                lastPoint = i;
                            }
                            break;
                        default:
                            break;
                    }
                }
                LogUtils.debug(TAG, "TotalFrame" + totalFrames + "mFinishedFrame" + finishedFrames);
                // Waits for the encoder to finish. Its last chunk is the one marked true, either
                // from emitStaticFrames or offered on cancel.
                encoderThread.join();
                // A failed conversion or save ends in onError, like an encoder failure.
                if (encoderThread.error && !cancelled) {
                    throw new RuntimeException();
                }
                emitter.onComplete();
            }
        });
    }

    private DisposableObserver<Integer> createExportObserver(PathUri pathUri, String outputPath) {
        return new DisposableObserver<Integer>() {

            @Override
            public void onNext(@NonNull Integer values) {
                if (progressListener != null) {
                    // The maximum adds the 22 hold frames that emitStaticFrames appends after
                    // totalFrames.
                    progressListener.onProgressChange(totalFrames + 22, values);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Shows an error tip for one second, then tells the listener so that the progress
                // dialog is dismissed.
                LogUtils.debug(TAG, "onError");
                TipDialog tipDialog = new TipDialog.Builder(activity)
                        .setType(3)
                        .setMessage(activity.getString(R.string.export_video_export_error))
                        .create();
                tipDialog.show();
                Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                if (tipDialog.isShowing()) {
                                    tipDialog.dismiss();
                                }
                            }
                        });
                if (progressListener != null) {
                    progressListener.onError();
                }
            }

            @Override
            public void onComplete() {
                LogUtils.debug(TAG, "onComplete");
                // Runs on the main thread, after the encoder has been joined.
                onExportFinished(pathUri, outputPath);
            }
        };
    }

    /**
     * On Android 13 and later, a missing video permission is requested with
     * PERMISSION_REQUEST_CODE, and export then continues in onRequestPermissionsResult. Earlier
     * versions ask for storage permissions through AndPermission, and export starts in its granted
     * callback.
     */
    public void requestExport(boolean shouldSlowDraw) {
        if (CommonUtils.isAndroid13OrLater()) {
            int result = ContextCompat.checkSelfPermission(activity, CommonUtils.getReadMediaVideoPermission());
            if (result == PackageManager.PERMISSION_GRANTED) {
                startExport(shouldSlowDraw);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_MEDIA_VIDEO"}, PERMISSION_REQUEST_CODE);
            }
        } else if (AndPermission.hasPermissions(activity, CommonUtils.getStoragePermissions())) {
            startExport(shouldSlowDraw);
        } else {
            AndPermission.with(activity).runtime()
                    .permission(CommonUtils.getStoragePermissions())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            Analytics.getInstance().trackStoragePermissionGranted();
                            Analytics.getInstance().trackStorageRequested();
                            startExport(shouldSlowDraw);
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            // Three denied permissions show the combined storage and camera
                            // message. When only the first is READ_EXTERNAL_STORAGE, the storage
                            // message is shown. In any other case nothing is shown.
                            if (data.size() == 3) {
                                ToastUtil.makeToastFromResource(activity, R.string.system_msg_open_storage_camera_permission_android, Toast.LENGTH_LONG).show();
                                Analytics.getInstance().trackCameraPermissionDenied();
                                Analytics.getInstance().trackStoragePermissionDenied();
                            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(data.get(0))) {
                                ToastUtil.makeToastFromResource(activity, R.string.system_msg_open_storage_permission_android, Toast.LENGTH_LONG).show();
                                Analytics.getInstance().trackCameraPermissionDenied();
                            }
                        }
                    }).start();
        }
    }

    /**
     * The dialog and listener are set up before subscribing, because onNext and onError use
     * progressListener and progressDialog. Drawing runs on the io scheduler, and callbacks run on
     * the main thread.
     */
    private void startExport(boolean shouldSlowDraw) {
        progressDialog = new SaveVideoDialog(activity);
        progressDialog.setOnCancelListener(new SaveVideoDialog.CancelListener() {
            public void onCancel() {
                Analytics.getInstance().logEvent("tap_generating_cancel");
                cancelled = true;
            }
        });
        setProgressListener(new com.calnefen.videokit.listener.VideoSaveListener() {
            @Override
            public void onProgressChange(int values, int position) {
                progressDialog.setProgressValues(values, position);
                LogUtils.debug(TAG, "onProgressChange max -> " + values + "  progress -> " + position);
                // The dialog closes when position reaches the maximum, which the final onNext,
                // carrying totalFrames + 22, does.
                if (values > 0 && position == values) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
        // A timestamped .mp4 name, used for the destination and later for the MediaStore insert.
        outputFileName = "RoWrite_mp4_" + CommonUtils.getCurrentTimestamp() + ".mp4";

        PathUri destPath = UriUtils.getDefaultVideoPathUri(activity, outputFileName);
        String imagePath = MediaStoreUtils.getRoWritePath(note.getImageFileName());

        Bitmap mainImage = BitmapFactory.decodeFile(imagePath);

        createExportObservable(activity, mainImage,
                shouldSlowDraw, destPath.toString())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createExportObserver(destPath, outputFileName));
    }

    /**
     * Scales the composed frame to 720x1080 and copies it into the shared pixels array. If the
     * encoder has failed, it aborts; otherwise put blocks until the queue is free. An interrupt is
     * only logged, and that frame is not queued.
     */
    private void enqueueFrame(boolean keepFrame) {
        try {
            Bitmap frame = Bitmap.createScaledBitmap(canvasBitmap, BASE_WIDTH, BASE_HEIGHT, true);
            frame.getPixels(pixels, 0, BASE_WIDTH, 0, 0, BASE_WIDTH, BASE_HEIGHT);
            if (encoderThread.error) {
                abortEncoder();
            }
            frameQueue.put(new FrameChunk(pixels, keepFrame));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 800 ms and then throws; thrown inside the observable's subscribe, the exception ends
     * the export through onError.
     */
    private void abortEncoder() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        throw new RuntimeException();
    }

    /**
     * Counts the frame and redraws the background. For a type-4 path, or when keepFrameOnly is
     * set, only imageLayer is shown. Otherwise the current stroke is laid over it with the path's
     * alpha. Progress is then emitted unless the encoder has failed.
     */
    private void emitFrame(ObservableEmitter<Integer> emitter, DrawingPath operation, boolean keepFrameOnly) {
        finishedFrames++;
        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The reset stops the (20, 20) offset from adding up across frames.
        matrix.reset();
        frameCanvas.drawBitmap(backgroundBitmap,matrix,paint);
        if (watermarkEnabled){
            matrix.postTranslate(20,20);
        }
        if (operation.getPaintType() == 4) {
            emitStaticFrames();
        } else {
            LogUtils.debug(TAG, "drawVideoDisplay" + canvasBitmap.getWidth() + keepFrameOnly);
            if (keepFrameOnly) {
                emitStaticFrames();
            } else {
                frameCanvas.drawBitmap(imageLayer, matrix, paint);
                alphaPaint.setAlpha(operation.getPaintAlpha());
                frameCanvas.drawBitmap(strokeLayer, matrix,operation.getPaintAlpha() == 255 ? paint : alphaPaint);
                alphaPaint.setAlpha(255);
                enqueueFrame(false);
            }
        }

        if (encoderThread.error) {
            // encoder failed, can't continue.
            abortEncoder();
        } else {
            emitter.onNext(finishedFrames);
        }
    }

    /**
     * Draws imageLayer. Before the last planned frame, it queues one frame. At the last planned
     * frame, it queues 22 hold frames and then the chunk marked true. With totalFrames 133, the
     * dialog gets positions 133 to 154, and the next onNext sends 155.
     */
    private void emitStaticFrames() {
        frameCanvas.drawBitmap(imageLayer, matrix, paint);
        if (finishedFrames != totalFrames) {
            enqueueFrame(false);
            return;
        }
        // hold the finished drawing for 22 extra frames at the end
        for (int i = 0; i < 22; i++) {
            enqueueFrame(false);
            // The post-increment reports totalFrames through totalFrames + 21 here, on the main
            // thread, as the dialog's views need. The following onNext then carries
            // totalFrames + 22.
            final int position = finishedFrames++;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressListener.onProgressChange(totalFrames + 22, position);
                }
            });
        }
        enqueueFrame(true);
    }

    /**
     * Copies type, width, colour and alpha onto the scratch path when each path starts, so every
     * path draws with its own style.
     */
    private void copyPathStyle(DrawingPath from, DrawingPath to) {
        to.setPaintType(from.getPaintType());
        to.setPaintWidth(from.getPaintWidth());
        to.setPaintColor(from.getPaintColor());
        to.setPaintAlpha(from.getPaintAlpha());
    }

    /**
     * On success, it reports the elapsed seconds, inserts the video into MediaStore below Android
     * Q, notifies the completion listener and shows a success tip for one second. On cancel, it
     * reports the elapsed time and stops the encoder thread.
     */
    private void onExportFinished(PathUri pathUri, String outputPath) {
        if (!cancelled) {
            // 上报
            long stamp = (System.currentTimeMillis() - startTime) / 1000;
            MobclickAgent.onEventValue(activity, "video_time_success", null, (int) stamp);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                MediaStoreUtils.insertVideo(activity, pathUri, outputPath);
            }
            if (completionListener != null) {
                completionListener.onComplete(pathUri);
            }

            TipDialog tipDialog = new TipDialog.Builder(activity)
                    .setType(2)
                    .setMessage(activity.getString(R.string.export_video_completed))
                    .create();
            tipDialog.show();
            Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (tipDialog.isShowing()){
                                tipDialog.dismiss();
                            }
                        }
                    });
        }else {
            long stamp = (System.currentTimeMillis() - startTime) / 1000;
            MobclickAgent.onEventValue(activity, "tap_export_cancel", null, (int) stamp);

            encoderThread.cancel();
            encoderThread.interrupt();
        }
    }

    /**
     * Called by onExportFinished with the destination PathUri, but only after a successful,
     * uncancelled export.
     */
    public void setCompletionListener(com.calnefen.videokit.listener.VideoCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Handles the Android 13 permission request. On a grant, export always starts with slow
     * drawing on, whatever mode was first asked for.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // after apply for permission success, then export the file
                    startExport(true);
                } else {
                    ToastUtil.makeToastFromResource(activity, R.string.system_msg_open_storage_permission_android, Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }

    /**
     * startExport installs its own dialog listener, which replaces any listener set earlier.
     */
    public void setProgressListener(com.calnefen.videokit.listener.VideoSaveListener listener) {
        this.progressListener = listener;
    }
}
