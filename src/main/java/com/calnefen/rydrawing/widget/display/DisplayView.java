/*
 * Replays handwritten strokes on a timer, point by point, and can also jump to a stroke, split a
 * note and build video frames. load flattens the DrawingPath list into one point list and marks
 * each path's start (1), end (2) or single point (3). startPlayback runs an interval on the main
 * thread; each tick the consumer draws pointsPerFrame points. The stroke in progress goes into
 * currentBitmap, and finished strokes are merged into historyBitmap. onDraw scales both 1080x1512
 * layers over the background to the view width. Playback ends when the consumer throws from
 * signalEnd; the subscription's error handler then calls stopPlayback.
 */
package com.calnefen.rydrawing.widget.display;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.calnefen.videokit.VideoEncoder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.calnefen.rydrawing.model.DefaultColors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.calnefen.videokit.listener.VideoSaveListener;

import com.calnefen.videokit.FrameChunk;

public class DisplayView extends View {

    private static final String TAG = "DisplayView";

    /**
     * Points drawn per 16 ms tick; about 62.5 ticks a second gives 125, 375 or 750 points a
     * second.
     */
    private static final int SPEED_LOW = 2;
    private static final int SPEED_MEDIUM = 6;
    private static final int SPEED_HIGH = 12;

    /**
     * Volatile so a speed change made off the main thread is seen by the next tick.
     */
    private volatile int pointsPerFrame = SPEED_LOW;
    private static final int FRAME_INTERVAL_MS = 16;
    private int bitmapWidth, bitmapHeight;
    /**
     * enqueueFrame fills this with a whole frame, so it needs at least bitmapWidth * bitmapHeight
     * entries or getPixels throws.
     */
    private int[] pixelRow;

    private int totalFrames, renderedFrames, savedCount;

    /**
     * Every path's points in playback order, built by load; pointCount caches its size.
     */
    private ArrayList<Point> points = new ArrayList<>();
    private ProgressListener progressListener;
    /**
     * pointIndex indexes points and pathIndex indexes drawingPaths; pathIndex moves only when a
     * type 2 or 3 point closes a path.
     */
    private int pointIndex, pathIndex;
    private Disposable detachDisposable;

    /**
     * pathCompleted becomes true once a path's last point is drawn, and onDraw then skips
     * currentBitmap. pressureSensed is set again at each type 1 or 3 point.
     */
    private boolean pathCompleted, pressureSensed;

    /**
     * The live stroke layer, cleared at the start of each path and merged into historyBitmap when
     * the path ends.
     */
    private Bitmap currentBitmap;
    private Canvas currentCanvas;
    /**
     * Holds every finished stroke; paths of type 4 are drawn straight into it.
     */
    private Bitmap historyBitmap;
    private Canvas historyCanvas;
    private Canvas spareCanvas;
    private Matrix drawMatrix;
    private Matrix tempMatrix;
    private Paint bitmapPaint;
    private Paint alphaPaint;

    /**
     * Radii in view pixels for the rounded clip used in onDraw.
     */
    private float[] cornerRadii = {15f, 15f, 15f, 15f, 15f, 15f, 15f, 15f};
    /**
     * When set, the stroke layers of each video frame are offset by 20,20 and the base layer is
     * not.
     */
    private boolean shifted;

    private DrawingHelper pathRenderer;
    private DrawingHelper secondaryRenderer;

    /**
     * Number of paths per cached bitmap; drawAll may widen it, and the wider value stays for later
     * calls.
     */
    private int cacheChunkSize = 50;
    /**
     * Entry i holds paths 0 to (i+1)*cacheChunkSize-1 already drawn, which lets moveSplit rewind
     * without redrawing from the start.
     */
    private List<Bitmap> cachedBitmaps = new ArrayList<>(10);

    private int pointCount;
    /**
     * scale is the view width divided by 1080, set in onLayout.
     */
    private float scale, savedTranslateX, savedTranslateY, translateX, translateY;

    private Canvas spareCanvas2;

    private TipDialog progressDialog;
    private Bitmap backgroundBitmap;
    private Bitmap foregroundBitmap;
    private Bitmap baseBitmap;
    private Bitmap strokeBitmap;
    private Bitmap frameBitmap;
    private Bitmap snapshotBitmap;

    private Canvas frameCanvas;
    private Canvas snapshotCanvas;

    /**
     * put blocks while the queue is full, so frame rendering can go no faster than the frames are
     * taken off the queue.
     */
    private ArrayBlockingQueue<FrameChunk> frameQueue;

    private Consumer<Long> frameConsumer;

    private volatile DrawingPath pendingPath, currentPath;
    private Disposable pendingDisposable;
    private int pageId;
    private volatile Disposable playbackSubscription;
    private List<DrawingPath> drawingPaths;
    private long lastPlayTime;
    private long lastTime;
    /**
     * Checked by renderFrame, which completes its emitter without drawing once this is set.
     */
    private volatile boolean stopped;
    private String outputPath;

    private VideoSaveListener videoSaveListener;
    private int paintColor;
    private int paintAlpha;
    private int paintType;
    private float paintWidth;
    private VideoEncoder videoConfig;
    private TipDialog loadingDialog;

    public DisplayView(Context context) {
        this(context, null);
    }

    public DisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds one video frame: it clears frameCanvas and draws baseBitmap unshifted, then the
     * stroke layer. For a frame in the middle of a stroke it also draws the foreground with the
     * path's alpha. When renderedFrames equals totalFrames, it pads with 22 extra copies and one
     * copy marked last. With totalFrames 100, progress runs 100 to 121 out of 122, and 122 is
     * emitted.
     */
    private void renderFrame(ObservableEmitter<Integer> emitter, DrawingPath path, boolean lastFrame) {
        if (stopped) {
            emitter.onComplete();
            return;
        }

        renderedFrames++;
        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Reset before the base layer so that only the stroke layers get the optional 20,20 shift.
        tempMatrix.reset();
        frameCanvas.drawBitmap(baseBitmap, tempMatrix, bitmapPaint);
        if (shifted) {
            tempMatrix.postTranslate(20, 20);
        }
        // Type 4 frames carry only the stroke layer, the same as a last frame.
        if (paintType == 4) {
            frameCanvas.drawBitmap(strokeBitmap, tempMatrix, bitmapPaint);
            if (renderedFrames == totalFrames) {
                // Pad the end of the video with extra copies of the final frame
                for (int k = 0; k < 22; ++k) {
                    enqueueFrame(false);
                    // videoSaveListener is called here without a null check, so it must be set
                    // before rendering reaches totalFrames.
                    videoSaveListener.onProgressChange(totalFrames + 22, renderedFrames++);
                }
                enqueueFrame(true);
            } else {
                enqueueFrame(false);
            }
        } else if (lastFrame) {
            frameCanvas.drawBitmap(strokeBitmap, tempMatrix, bitmapPaint);
            if (renderedFrames == totalFrames) {
                for (int k = 0; k < 22; ++k) {
                    enqueueFrame(false);
                    videoSaveListener.onProgressChange(totalFrames + 22, renderedFrames++);
                }
                enqueueFrame(true);
            } else {
                enqueueFrame(false);
            }
        } else {
            frameCanvas.drawBitmap(strokeBitmap, tempMatrix, bitmapPaint);
            // alphaPaint is also used by onDraw and the consumer, so its alpha goes back to 255
            // straight after this draw.
            alphaPaint.setAlpha(path.getPaintAlpha());
            frameCanvas.drawBitmap(foregroundBitmap, tempMatrix,
                    path.getPaintAlpha() == 255 ? bitmapPaint : alphaPaint);
            alphaPaint.setAlpha(255);
            enqueueFrame(false);
        }
        // On an encoder error, abortAfterDelay throws, so onNext is never reached.
        if (videoConfig.error) {
            abortAfterDelay();
        } else {
            emitter.onNext(renderedFrames);
        }
    }

    /**
     * Runs only while either layer bitmap is null, so a later load keeps the old bitmaps and
     * ignores the new id and path. The overlay decoded from path is scaled by background width /
     * 1080; a 540-wide background gives 0.5.
     */
    private void initCanvases(int id, String path) {
        if (currentBitmap == null || historyBitmap == null) {
            pageId = id;
            backgroundBitmap = NoteUtils.loadBackgroundBitmapInto(pageId, backgroundBitmap);
            Bitmap overlay = NoteUtils.decodeBitmapSimple(path);
            if (overlay != null) {
                // Canvas needs a mutable bitmap, so an immutable background is swapped for a
                // mutable copy first.
                if (!backgroundBitmap.isMutable()) {
                    backgroundBitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);
                }
                Canvas canvas = new Canvas(backgroundBitmap);
                Matrix matrix = new Matrix();
                float scaleRatio = backgroundBitmap.getWidth() / 1080f;
                matrix.preScale(scaleRatio, scaleRatio);
                canvas.drawBitmap(overlay, matrix, bitmapPaint);
            }
            currentBitmap = Bitmap.createBitmap(1080, 1512,
                    Bitmap.Config.ARGB_8888);
            currentCanvas = new Canvas(currentBitmap);

            historyBitmap = Bitmap.createBitmap(1080, 1512,
                    Bitmap.Config.ARGB_8888);
            historyCanvas = new Canvas(historyBitmap);

            tempMatrix = new Matrix();
            currentPath = new DrawingPath();
        }
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        drawMatrix = new Matrix();
        paintColor = DefaultColors.DEFAULT_PAINT_COLOR;
        paintAlpha = 255;
        paintWidth = 5.0f;
    }

    /**
     * Copies frameBitmap into pixelRow and queues it, and does nothing when frameBitmap is null.
     * If the put is interrupted, the stack trace is printed and that frame is dropped.
     */
    private void enqueueFrame(boolean lastFrame) {
        if (frameBitmap == null) {
            return;
        }
        try {
            frameBitmap.getPixels(pixelRow, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            if (videoConfig.error) {
                abortAfterDelay();
            }
            frameQueue.put(new FrameChunk(pixelRow, lastFrame));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports pointIndex / (pointCount - 1); for example, point 50 of 101 gives 0.5. A single
     * point reports 1 so the divisor is never zero. At the last point of a completed path it
     * throws through signalEnd, which ends playback.
     */
    private void notifyProgress() throws Exception {
        if (progressListener != null) {
            if (pointCount == 1) {
                progressListener.onProgress(1f);
            } else {
                progressListener.onProgress((float) pointIndex / (pointCount - 1));
            }
        }
        invalidate();
        if (pointIndex >= pointCount - 1 && pathCompleted) {
            signalEnd();
        }
    }

    /**
     * Clearing both indices makes the next startPlayback call reset() and replay from the start.
     */
    private void stopPlayback() {
        if (playbackSubscription != null && !playbackSubscription.isDisposed()) {
            playbackSubscription.dispose();
            playbackSubscription = null;
        }
        pointIndex = 0;
        pathIndex = 0;
    }

    private void saveTranslation() {
        savedTranslateY = translateY;
        savedTranslateX = translateX;
        setPaint(this.currentPath);
    }

    /**
     * Copies the source's style into both the view fields and target. The merge into history and
     * onDraw read the field values.
     */
    private void copyPaint(DrawingPath source, DrawingPath target) {
        paintType = source.getPaintType();
        paintWidth = source.getPaintWidth();
        paintColor = source.getPaintColor();
        paintAlpha = source.getPaintAlpha();
        target.setPaintType(paintType);
        target.setPaintWidth(paintWidth);
        target.setPaintColor(paintColor);
        target.setPaintAlpha(paintAlpha);
    }

    /**
     * Waits 800 ms, then throws an unchecked exception into whatever pipeline called it.
     */
    private void abortAfterDelay() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        throw new RuntimeException();
    }

    /**
     * The consumer stops only by throwing; this exception reaches startPlayback's error handler,
     * which logs it and calls stopPlayback.
     */
    private void signalEnd() throws Exception {
        throw new Exception("Display End!");
    }

    /**
     * Built once and reused. Each tick handles up to pointsPerFrame points. A type 1 point clears
     * the live layer, copies the path's style and records the point without drawing. A type 0
     * point draws a segment. Type 2 and 3 points finish the path, move pathIndex on and merge the
     * live layer into history. Progress is reported every fifth start or middle point and at every
     * path end.
     */
    @NonNull
    private Consumer<Long> getConsumer() {
        if (frameConsumer != null) {
            return frameConsumer;
        }
        return frameConsumer = tick -> {
            // release nulls currentBitmap, so playback ends on the next tick after it.
            if (currentBitmap == null) {
                signalEnd();
                return;
            }

            for (int step = 0; step < pointsPerFrame; ++step) {
                // Ends once either index runs past its list.
                if (pointIndex >= points.size() || pathIndex >= drawingPaths.size()) {
                    signalEnd();
                    return;
                }

                Point point = points.get(pointIndex);
                // Pressure is decided once per path from its first point: a p value of 60000 means
                // no pressure.
                if (point.type == 1 || point.type == 3) {
                    pressureSensed = point.p != 60000;
                }

                DrawingPath path = drawingPaths.get(pathIndex);

                LogUtils.debug(TAG, "mPathIndex -> " + pathIndex + "  mPointIndex  -> " + pointIndex);

                // Chosen by this path's type, while the merge below reads the paintType field that
                // copyPaint set at the path's start.
                Canvas canvas = path.getPaintType() == 4 ? historyCanvas : currentCanvas;
                LogUtils.debug(TAG, "mConsumer accept  mPathIndex -> " + pathIndex + "  mPointIndex -> "
                        + pointIndex + "  point.type -> " + point.type);
                switch (point.type) {
                    case 0:
                        pathRenderer.drawAndGetDirtyRect(point, currentPath, canvas, pressureSensed);
                        pathCompleted = false;
                        if (pointIndex % 5 == 0) {
                            notifyProgress();
                        }
                        break;

                    case 1:
                        currentCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        copyPaint(path, currentPath);
                        pathRenderer.getPointBounds(point, currentPath, pressureSensed);
                        pathCompleted = false;
                        if (pointIndex % 5 == 0) {
                            notifyProgress();
                        }
                        break;

                    // There is no break, so a type 2 point runs into case 3; the check below tells
                    // the two apart.
                    case 2:
                        LogUtils.debug(TAG, "mConsumer accept  END -> " + pathIndex + "  mPointIndex -> " + pointIndex + "  point.type -> " + point.type + "  point.x -> " + point.x + "point.y ->" + point.y);
                    case 3:
                        if (point.type == 3) {
                            copyPaint(path, currentPath);
                            currentCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            pathRenderer.drawPathWithPoint(point, currentPath, canvas);
                        } else {
                            if (!pressureSensed) {
                                pathRenderer.drawAndGetDirtyRect(point, currentPath, canvas, false);
                            }
                            pathRenderer.eraseAndGetDirtyRect(point, currentPath, canvas, pressureSensed);
                        }
                        ++pathIndex;
                        pathCompleted = true;
                        currentPath.clear();

                        // A type 4 stroke is already in history. Otherwise the live layer is
                        // merged, with alphaPaint only when alpha is not 255 and type is not 1.
                        // For example, alpha 128 with type 0 merges at half opacity.
                        if (paintType != 4) {
                            alphaPaint.setAlpha(paintAlpha);
                            historyCanvas.drawBitmap(currentBitmap, drawMatrix,
                                    (paintAlpha != 255 && paintType != 1)
                                            ?
                                            alphaPaint
                                            :
                                            bitmapPaint
                            );
                            alphaPaint.setAlpha(255);
                        }
                        notifyProgress();
                        break;
                }
                // Advances after every point, including the one that closed a path.
                pointIndex++;
            }

            // A null subscription at the end of the tick ends playback here.
            if (playbackSubscription == null) {
                signalEnd();
            }
        };
    }

    /**
     * Receives playback progress as a fraction from 0 to 1.
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Told the zoom of the page shown (activity/SimplifyDrawingActivity).
     */
    public interface ZoomListener {
        void onZoomChanged(float zoom);
    }

    private void setPaint(DrawingPath path) {
        paintType = path.getPaintType();
        paintWidth = path.getPaintWidth();
        paintColor = path.getPaintColor();
        paintAlpha = path.getPaintAlpha();
    }

    /**
     * Disposes running subscriptions but keeps the bitmaps; release frees those.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (playbackSubscription != null && !playbackSubscription.isDisposed()) {
            playbackSubscription.dispose();
        }
        if (detachDisposable != null && !detachDisposable.isDisposed()) {
            detachDisposable.dispose();
        }
    }

    /**
     * Shares its lock with moveSplit. It draws nothing before load. The 1080-wide page is scaled
     * to the view and clipped to a rounded rectangle of the view size. During an unfinished
     * non-type-4 path, the live layer is drawn over history with its alpha; a 540-wide view gives
     * scale 0.5.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (historyBitmap == null) {
            return;
        }
        Path clipPath = new Path();
        RectF clipRect = new RectF(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(clipRect, cornerRadii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.scale(scale, scale);
        canvas.drawBitmap(backgroundBitmap, drawMatrix, bitmapPaint);
        if (paintType == 4) {
            canvas.drawBitmap(historyBitmap, drawMatrix, bitmapPaint);
        } else if (pathCompleted) {
            canvas.drawBitmap(historyBitmap, drawMatrix, bitmapPaint);
        } else {
            canvas.drawBitmap(historyBitmap, drawMatrix, bitmapPaint);
            alphaPaint.setAlpha(paintAlpha);
            canvas.drawBitmap(currentBitmap, drawMatrix,
                    (paintAlpha == 255 || paintType == 1) ? bitmapPaint : alphaPaint
            );
            alphaPaint.setAlpha(255);
        }
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int displayWidth = getMeasuredWidth();
        // For example, a 720-pixel measured width gives 0.6667.
        scale = displayWidth / 1080.0f;
    }

    /**
     * Nulling currentBitmap ends any later tick, and nulling historyBitmap makes onDraw draw
     * nothing.
     */
    public void release() {
        if (playbackSubscription != null && !playbackSubscription.isDisposed()) {
            playbackSubscription.dispose();
        }

        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }

        if (historyBitmap != null) {
            historyBitmap.recycle();
            historyBitmap = null;
        }

        if (foregroundBitmap != null) {
            foregroundBitmap.recycle();
            foregroundBitmap = null;

            // strokeBitmap is freed in the same branch, so only when foregroundBitmap is non-null.
            strokeBitmap.recycle();
            strokeBitmap = null;
        }

        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        if (snapshotBitmap != null) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }

        if (baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }

        cachedBitmaps.clear();
    }

    /**
     * Restarts from the first point when at the start or at or past the last point; otherwise it
     * resumes from pointIndex. The interval runs on the main thread, the same thread as onDraw.
     * The error handler is the normal end of playback.
     */
    public void startPlayback() {
        LogUtils.debug(TAG, "display--: " + pointIndex + "..." + pathIndex);
        if ((pointIndex == 0 && pathIndex == 0) || pointIndex >= pointCount - 1) {
            reset();
        }
        playbackSubscription = Observable
                .interval(FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(getConsumer(), throwable -> {
                    LogUtils.info(TAG, "error = " + throwable.getMessage());
                    stopPlayback();
                });
    }

    /**
     * Makes history show paths 0 to end. Going forward, it draws paths start to end over the
     * current history. Going back, it clears history and starts from the largest cached bitmap.
     * With a chunk of 50 and end 120, cache 1 covers paths 0 to 99 and paths 100 to 120 are drawn;
     * end 40 finds no cache and draws from 0.
     */
    public synchronized void moveSplit(int start, int end) {
        if (start == end) {
            return;
        }
        int beginIndex = start;
        Bitmap cached = null;
        boolean foundCache = false;
        if (start > end) {
            beginIndex = 0;
            if (!ListUtils.isEmpty(cachedBitmaps)) {
                int cacheIndex = Math.min(end / cacheChunkSize - 1, cachedBitmaps.size() - 1);
                if (cacheIndex >= 0) {
                    foundCache = true;
                    cached = cachedBitmaps.get(cacheIndex);
                    beginIndex = (cacheIndex + 1) * cacheChunkSize;
                }
            }

            historyCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (foundCache) {
                historyCanvas.drawBitmap(cached, new Matrix(), bitmapPaint);
            }
        }
        List<DrawingPath> subList = drawingPaths.subList(beginIndex >= 0 ? beginIndex : 0, end + 1);
        pathRenderer.drawPaths(subList, historyCanvas, null);
        invalidate();
    }

    /**
     * Each path with a null point list is logged and skipped. The point types are written into the
     * caller's path objects.
     */
    public void load(List<DrawingPath> paths, int id, String path) {
        pathRenderer = new DrawingHelper();
        initCanvases(id, path);
        initPaints();
        pointIndex = 0;
        pathIndex = 0;
        drawingPaths = paths;
        points.clear();
        for (int index = 0, size = drawingPaths.size(); index < size; index++) {
            DrawingPath drawingPath = drawingPaths.get(index);
            if (drawingPath.isPointListNull()) {
                LogUtils.error(TAG, "initDisplayView: path is empty!!!");
            } else {
                // When hasPoints() is true, only the first point is queued, as a type 3
                // single-point path.
                if (drawingPath.hasPoints()) {
                    drawingPath.getFirstPoint().type = 3;
                    points.add(drawingPath.getFirstPoint());
                } else if (!ListUtils.isEmpty(drawingPath.getPoints())) {
                    drawingPath.getFirstPoint().type = 1;
                    // For a one-point list, first and last are the same object, so it ends up as
                    // type 2.
                    drawingPath.getLastPoint().type = 2;
                    points.addAll(drawingPath.getPoints());
                }
            }
        }
        pointCount = points.size();
    }

    /**
     * Allocates the 1080x1512 layer on first use and clears it on later calls, then copies
     * snapshot in at the origin.
     */
    public void setSnapshot(Bitmap snapshot) {
        if (snapshotBitmap == null) {
            snapshotBitmap = Bitmap.createBitmap(1080, 1512,
                    Bitmap.Config.ARGB_8888);
            snapshotCanvas = new Canvas(snapshotBitmap);
        } else {
            snapshotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        snapshotCanvas.drawBitmap(snapshot, 0, 0, bitmapPaint);
    }

    public boolean isAtEnd() {
        // True at the last point index or one past it.
        return pointIndex == pointCount - 1 || pointIndex == pointCount;
    }

    /**
     * When a subscription is active, it disposes it, pushes a last progress report if a path is
     * unfinished and moves pointIndex on by one. If that report throws at the end, stopPlayback
     * resets the indices. Progress is not reported at the last index.
     */
    public void pausePlayback() {
        LogUtils.info(TAG, "display pause mPointIndex1 = " + pointIndex);
        if (playbackSubscription != null && !playbackSubscription.isDisposed()) {
            playbackSubscription.dispose();
            if (!pathCompleted) {
                try {
                    notifyProgress();
                } catch (Exception e) {
                    stopPlayback();
                }
            }
            pointIndex++;
        }
        LogUtils.info(TAG, "display pause mPointIndex2 = " + pointIndex);
        if (currentBitmap != null) {
            if (pathCompleted) {
                currentCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        }
        if (progressListener != null) {
            if (pointIndex != pointCount - 1) {
                progressListener.onProgress(pointCount == 1 ? 1f : (float) pointIndex / (pointCount - 1));
            }
        }
    }

    /**
     * Draws every path into history, then builds cumulative cache bitmaps. The cache count is
     * (size - 1) / cacheChunkSize, capped at 10. With 120 paths this gives 2, and the loop adds
     * nothing, so only paths 0 to 49 are cached. With 50 or fewer paths, nothing is cached.
     */
    public void drawAll() {
        reset();
        pathRenderer.drawPaths(drawingPaths, historyCanvas, null);
        postInvalidate();

        int maxCacheCount = 10;
        int cacheCount = Math.min((drawingPaths.size() - 1) / cacheChunkSize, maxCacheCount);
        if (cacheCount < 1) {
            return;
        }

        // From 551 paths on, the chunk is widened to ceil(size / 11), so 1000 paths give 91. The
        // widened value is kept for later calls and for moveSplit.
        if (drawingPaths.size() >= cacheChunkSize * (maxCacheCount + 1) + 1) {
            cacheChunkSize = drawingPaths.size() / (maxCacheCount + 1);
            if (drawingPaths.size() % (maxCacheCount + 1) != 0) {
                ++cacheChunkSize;
            }
        }

        cachedBitmaps.clear();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1512,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        pathRenderer.drawPaths(drawingPaths.subList(0, cacheChunkSize), canvas, null);
        cachedBitmaps.add(bitmap);

        // Each bitmap copies the one before it and adds the next chunk. With 1000 paths and a
        // chunk of 91, this makes 9 caches, and the last covers paths 0 to 818.
        for (int index = 1; index < cacheCount - 1; ++index) {
            Bitmap prevBitmap = cachedBitmaps.get(index - 1);
            Bitmap currentBitmap = prevBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas localCanvas = new Canvas(currentBitmap);
            pathRenderer.drawPaths(drawingPaths.subList(index * cacheChunkSize,
                    Math.min(cacheChunkSize * (index + 1), drawingPaths.size())),
                    localCanvas, null);
            // index equals the list size here, so this inserts at the end.
            cachedBitmaps.add(index, currentBitmap);
        }
    }

    public void setOnProgressChangeListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setPaintAlpha(int alpha) {
        this.paintAlpha = alpha;
    }

    public void setPaintColor(int color) {
        this.paintColor = color;
    }

    public void setPaintType(int type) {
        this.paintType = type;
    }

    public int getPaintAlpha() {
        return paintAlpha;
    }

    public int getPaintColor() {
        return paintColor;
    }

    public int getPaintType() {
        return paintType;
    }

    /**
     * Integer division: for example, 1000 points give 4.
     */
    public int getVideoTime() {
        return pointCount / 210;
    }

    public void setSpeedLow() {
        pointsPerFrame = SPEED_LOW;
    }

    public void setSpeedMedium() {
        pointsPerFrame = SPEED_MEDIUM;
    }

    public void setSpeedHigh() {
        pointsPerFrame = SPEED_HIGH;
    }

    /**
     * Splits at pointIndex by counting points. A path whose running total stays below pointIndex,
     * or equals it, goes whole to the first group; a path that equals it also ends the first
     * group. The path that passes it is cut. For example, with two 10-point paths and pointIndex
     * 15, the second path's points 0 to 4 go first, point 5 goes to both and points 6 to 9 go
     * second. The local pathIndex and points hide the fields of the same names.
     */
    public ArrayList<Bitmap> splitNotes(Note oldNote, Note newNote) {
        int numOprs = drawingPaths.size();
        int oprIndex = pointIndex;
        ArrayList<DrawingPath> firstOperations = new ArrayList<>();
        ArrayList<DrawingPath> secondOperations = new ArrayList<>();
        int pointTotal = 0;
        boolean isSecondPart = false;
        for (int pathIndex = 0; pathIndex < numOprs; pathIndex++) {
            DrawingPath originalPath = drawingPaths.get(pathIndex);
            if (isSecondPart) {
                DrawingPath copiedPath = NoteUtils
                        .copyPath(originalPath, newNote.getUuid(), true);
                copiedPath.setNumber(secondOperations.size() + 1);
                secondOperations.add(copiedPath);
            } else {
                LogUtils.debug(TAG, "firstNote" + pathIndex);
                pointTotal += originalPath.getPointCount();
                if (pointTotal < oprIndex) {
                    DrawingPath copiedPath = NoteUtils
                            .copyPath(originalPath, oldNote.getUuid(), true);
                    copiedPath.setNumber(firstOperations.size() + 1);
                    firstOperations.add(copiedPath);
                } else if (pointTotal == oprIndex) {
                    DrawingPath copiedPath = NoteUtils
                            .copyPath(originalPath, oldNote.getUuid(), true);
                    copiedPath.setNumber(firstOperations.size() + 1);
                    firstOperations.add(copiedPath);
                    isSecondPart = true;
                } else {
                    DrawingPath firstSubpath = NoteUtils
                            .copyPath(originalPath, oldNote.getUuid(), false);
                    DrawingPath secondSubpath = NoteUtils
                            .copyPath(originalPath, newNote.getUuid(), false);
                    List<Point> points = originalPath.getPoints();
                    int pathId = points.size();
                    // Takes the path's own points back off the total so that oprIndex - pointTotal
                    // is the cut position inside this path.
                    pointTotal -= pathId;
                    for (int index = 0; index < pathId; index++) {
                        Point point = points.get(index);
                        if (index < oprIndex - pointTotal) {
                            firstSubpath.addPoint(point);
                        } else if (index == oprIndex - pointTotal) {
                            firstSubpath.addPoint(point);
                            secondSubpath.addPoint(point);
                        } else {
                            secondSubpath.addPoint(point);
                        }
                    }
                    firstSubpath.setNumber(firstOperations.size() + 1);
                    firstSubpath.copyBytesToArray();
                    // The cut half starts the new note, so it is numbered 1; the whole paths after
                    // it follow on from 2.
                    secondSubpath.setNumber(1);
                    secondSubpath.copyBytesToArray();
                    firstOperations.add(firstSubpath);
                    secondOperations.add(secondSubpath);
                    isSecondPart = true;
                }
            }
        }
        oldNote.setSize(NoteUtils.sumOperationSize(firstOperations));
        oldNote.setCurOprNo(firstOperations.size());

        newNote.setSize(NoteUtils.sumOperationSize(secondOperations));
        newNote.setCurOprNo(secondOperations.size());

        ArrayList<Bitmap> result = new ArrayList<>();
        result.add(NoteUtils.renderPathsToBitmap(oldNote, firstOperations));
        result.add(NoteUtils.renderPathsToBitmap(newNote, secondOperations));
        return result;
    }

    /**
     * Splits by path index, with no view state involved. A splitIndex of -1 puts every path in the
     * second group, and an out-of-range index returns null. Five paths split at 2 give paths 0 to
     * 2 numbered 1 to 3, and paths 3 to 4 numbered 1 to 2.
     */
    public List<List<DrawingPath>> splitPaths(Note note, int splitIndex, String firstUuid, String secondUuid) {
        List<DrawingPath> originalPaths = note.getOperationArray();
        if (splitIndex < -1 || splitIndex > originalPaths.size() - 1) {
            return null;
        }
        List<DrawingPath> firstPaths = new ArrayList<>();
        List<DrawingPath> secondPaths = new ArrayList<>();
        for (int index = 0; index <= splitIndex; index++) {
            DrawingPath copiedPath = NoteUtils.copyPath(
                    originalPaths.get(index),
                    firstUuid,
                    true
            );
            copiedPath.setNumber(firstPaths.size() + 1);
            firstPaths.add(copiedPath);
        }
        for (int index = splitIndex + 1; index < originalPaths.size(); index++) {
            DrawingPath copiedPath = NoteUtils.copyPath(
                    originalPaths.get(index),
                    secondUuid,
                    true
            );
            copiedPath.setNumber(secondPaths.size() + 1);
            secondPaths.add(copiedPath);
        }
        List<List<DrawingPath>> splitResult = new ArrayList<>(2);
        splitResult.add(firstPaths);
        splitResult.add(secondPaths);
        return splitResult;
    }

    /**
     * Uses historyCanvas, so it works only after load has created it.
     */
    public void reset() {
        pointIndex = 0;
        pathIndex = 0;
        historyCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public void setVideoSaveProgressListener(VideoSaveListener listener) {
        videoSaveListener = listener;
    }
}
