/*
 * Replays a list of recorded strokes point by point on screen, exports the same replay as a video,
 * and can split the strokes into two notes. setPaths flattens every path's points into one list
 * and tags start, end and single points. startPlayback then feeds one index every 10 ms on the
 * main thread into a consumer that draws onto an in-progress layer and folds finished strokes into
 * a completed layer, which onDraw scales to the view. saveVideo runs encodeVideo on a background
 * scheduler, which redraws the strokes into separate paper and merged layers and pushes frame
 * pixels through a one-slot queue to a VideoEncoder; progress and the result come back on the main
 * thread. splitAndSave cuts the paths at the current playback index, stores both halves and
 * renders an image for each note.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.db.DatabaseHelper;
import com.calnefen.rydrawing.db.DrawingPathDao;
import com.calnefen.rydrawing.model.DrawingPath;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.widget.drawingview.PathDrawer;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class DisplayView extends View {
    private static final String TAG = "DisplayView";
    /**
     * Size of the flattened point list built by setPaths; the playback range, progress and export
     * frame counts all derive from it.
     */
    private int mTotalPoints;
    /**
     * Index into mPoints of the last point drawn by playback. pausePlayback moves it one past that
     * point so a resumed run does not redraw it, and splitAndSave cuts the paths at it.
     */
    private int mPointIndex;
    private Disposable mPlaybackDisposable;
    /**
     * Built once by getConsumer and reused by every startPlayback subscription.
     */
    private Consumer<Long> mConsumer;
    // 播放时画笔
    private Paint mPaint;
    /**
     * True once the latest stroke has been folded into the completed layer, so onDraw skips the
     * in-progress layer.
     */
    private boolean mPathFinished;
    private List<DrawingPath> mPaths;
    private ArrayList<Point> mPoints;
    /**
     * Index of the path the current point belongs to. It advances only on end and single-point
     * markers, so it stays in step with mPoints only while each path carries exactly one of those
     * markers.
     */
    private int mPathIndex;
    /**
     * Holds only the stroke being played, so that stroke's alpha is applied once, when the layer
     * is composited.
     */
    private Bitmap mCurrentLayerBitmap;
    private Canvas mCurrentLayerCanvas;
    /**
     * Accumulates every finished stroke; paint type 4 strokes draw into it directly.
     */
    private Bitmap mCompletedBitmap;
    private Canvas mCompletedCanvas;
    private PathDrawer mPathDrawer;
    private volatile DrawingPath mCurrentPath;
    // 画笔
    private int mPaintType;
    private float mPaintWidth;
    private int mPaintColor;
    private int mPaintAlpha;
    /**
     * Created in initPaint and never changed in this class, so layers are drawn unshifted.
     */
    private Matrix mDrawMatrix;
    // 用于视频导出
    private Canvas mVideoCanvas;
    private Canvas mPaperCanvas;
    /**
     * Export's counterpart of mCurrentLayerBitmap: it holds the stroke being encoded and is also
     * reused by saveNoteImage.
     */
    private Bitmap mPaperBitmap;
    private Bitmap mBackgroundBitmap;
    private Matrix mMatrix;
    private Bitmap mVideoBitmap;
    /**
     * Export's counterpart of mCompletedBitmap; together with the background it forms each video
     * frame.
     */
    private Bitmap mMergedBitmap;
    private Canvas mMergedCanvas;
    /**
     * Set by cancelExport and checked before each point in the loop of encodeVideo.
     */
    private boolean mExportCancelled;
    private VideoEncoder mEncoder;
    private ProgressListener mProgressListener;
    private long mStartTime;
    /**
     * One-slot queue, so each put in enqueueFrame waits until the encoder has taken the previous
     * frame.
     */
    private ArrayBlockingQueue<FrameData> mFrameQueue;
    private long mFrameStartTime;
    /**
     * Imported picture at paper size. drawBackground must have run before an export, since
     * encodeVideo draws this bitmap into the opening frames.
     */
    private Bitmap mImportedBitmap;
    private Canvas mImportedCanvas;
    /**
     * Frames expected from the stroke loop; the 22 trailing repeats are counted on top of it in
     * the progress maximum.
     */
    private int mTotalFrames;
    private TipDialog mFailDialog;
    private TipDialog mSuccessDialog;
    /**
     * Whole seconds of video, reported to analytics on success.
     */
    private int mVideoDuration;
    private long mExportStartTime;
    /**
     * View width divided by PAPER_WIDTH, applied in onDraw so the 1080-wide layers fill the view.
     */
    private float mViewScale;
    private boolean mHasWatermark;
    private int mVideoWidth;
    private int mVideoHeight;
    private String mVideoFileName;
    /**
     * Paint and geometry holder for the stroke being encoded, kept apart from mCurrentPath so an
     * export does not disturb the on-screen playback state.
     */
    private volatile DrawingPath mFrameTempPath;
    private PathDrawer mVideoPathDrawer;
    private Paint mVideoPaint;
    private SaveProgressListener mSaveProgressListener;
    private Disposable mSaveDisposable;
    /**
     * Frames published so far, including the repeated final frames. It is compared with
     * mTotalFrames to find the last stroke frame and with remain to shrink the step.
     */
    private int mFinishedFrames;
    private float mSavedScale;
    private float mSavedOffset;
    private float mSavedOffsetBackup;
    private float mSavedScaleBackup;
    /**
     * Reused for every frame; encodeVideo sizes it to mVideoWidth times mVideoHeight.
     */
    private int[] mPixels;
    /**
     * Playback rate used by getVideoTime. At FPS 15 it equals 14 points per frame, which is the
     * step encodeVideo uses for videos of 2 to 60 seconds.
     */
    public static final int POINTS_PER_SECOND = 210;
    public static final int FPS = 15;
    /**
     * Video size with the watermark; the paper layers are drawn 20 pixels in from the top-left
     * corner, which leaves 20 pixels on each side horizontally (1120 - 1080 = 40).
     */
    public static final int WATERMARK_WIDTH = 1120;
    public static final int WATERMARK_HEIGHT = 1680;
    /**
     * Fixed logical size of every drawing layer; the view scales to this size instead of
     * allocating layers per view size.
     */
    public static final int PAPER_WIDTH = 1080;
    public static final int PAPER_HEIGHT = 1512;

    public DisplayView(Context context) {
        this(context, null);
    }

    public DisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // For example, a 540-pixel-wide view gives 0.5, so onDraw halves the 1080-wide layers.
        // Only the width is used, so the height is scaled by the same factor.
        mViewScale = getMeasuredWidth() / (float) PAPER_WIDTH;
    }

    /**
     * 绘制背景
     *
     * @param bitmap inputBitmap
     */
    public void drawBackground(Bitmap bitmap) {
        // The imported layer is allocated once at paper size and cleared on later calls, so a new
        // picture replaces the old one. The input is drawn unscaled at the origin, so anything
        // beyond 1080 by 1512 is cut off.
        if (mImportedBitmap == null) {
            mImportedBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
            mImportedCanvas = new Canvas(mImportedBitmap);
        } else {
            mImportedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        mImportedCanvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * 传入的路径。拆分出所有点来播放
     *
     * @param paths 设置需要播放的paths
     */
    public void setPaths(List<DrawingPath> paths) {

        // A fresh drawer for each call drops any stroke state left from a previous path list.
        mPathDrawer = new PathDrawer();

        // Layers survive repeated calls; they are allocated only on first use or after release.
        initBuffers();

        initPaint();
        mPointIndex = 0;
        mPathIndex = 0;
        mPaths = paths;
        mPoints = new ArrayList<>();
        int pathsSize = mPaths.size();
        for (int i = 0; i < pathsSize; i++) {
            DrawingPath path = mPaths.get(i);
            // point types: 0 drawing, 1 start, 2 end, 3 single point
            if (path.isPoint()) {
                path.getStartPoint().type = 3;
            } else {
                path.getStartPoint().type = 1;
                path.getLastPoint().type = 2;
            }
            // All points go into one flat list, so a global point index maps to a path only by
            // walking the end markers.
            mPoints.addAll(path.getPoints());
        }
        mTotalPoints = mPoints.size();
    }

    public void startPlayback() {
        // Playback resting at the last point, or one past it after a pause, counts as finished, so
        // it restarts from the beginning with an empty completed layer.
        if (mPointIndex == mTotalPoints - 1 || mPointIndex == mTotalPoints) {
            mPointIndex = 0;
            mPathIndex = 0;
            mCompletedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // Emits the indices from mPointIndex up to mTotalPoints - 1, one every 10 ms on the main
        // thread, so the consumer can draw directly. For 500 points started from 0, a full replay
        // takes about 5 seconds.
        mPlaybackDisposable = Observable.intervalRange(mPointIndex, mTotalPoints - mPointIndex, 10, 10, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(getConsumer());
    }

    public boolean isPlaybackFinished() {
        // Matches the restart test in startPlayback. The second case arises because pausePlayback
        // advances the index past the last drawn point.
        return mPointIndex == mTotalPoints - 1 || mPointIndex == mTotalPoints;
    }

    /**
     * Returns true only if both note images are saved; the database writes happen first in either
     * case.
     */
    public boolean splitAndSave(Note firstNote, Note secondNote) {
        DrawingPathDao mDrawingPathDao = DatabaseHelper.getInstance().getDaoSession().getDrawingPathDao();
        int pathsSize = mPaths.size();
        // The cut point is the current playback index; pointCount accumulates the points of the
        // paths already visited.
        int targetPointIndex = mPointIndex;
        int pointCount = 0;
        boolean needSplitNote = false;
        // firstNote
        ArrayList<DrawingPath> paths = new ArrayList<>();
        // secondNote
        ArrayList<DrawingPath> paths1 = new ArrayList<>();
        for (int i = 0; i < pathsSize; i++) {
            DrawingPath path = mPaths.get(i);
            // Once the cut has been placed, every later path is copied whole into the second note.
            if (needSplitNote) {
                paths1.add(copyPath(path, secondNote.getUuid(), true));
                continue;
            }
            LogUtils.log(TAG, "firstNote" + i);
            int size = path.getPointsCount();
            pointCount += size;
            // A path whose cumulative count stays below the cut belongs wholly to the first note.
            // A path whose count reaches the cut exactly also goes to the first note and ends the
            // first half.
            if (pointCount < targetPointIndex) {
                paths.add(copyPath(path, firstNote.getUuid(), true));
            } else if (pointCount == targetPointIndex) {
                paths.add(copyPath(path, firstNote.getUuid(), true));
                needSplitNote = true;
            } else {
                DrawingPath firstSplitPath = copyPath(path, firstNote.getUuid(), false);
                DrawingPath secondSplitPath = copyPath(path, secondNote.getUuid(), false);
                List<Point> points = path.getPoints();
                int pointsSize = points.size();

                // Back to the number of points before this path, so targetPointIndex - pointCount
                // is the cut's index within it.
                pointCount -= pointsSize;
                for (int j = 0; j < pointsSize; j++) {
                    Point point = points.get(j);
                    if (j < targetPointIndex - pointCount) {
                        firstSplitPath.addPoint(point);
                    } else if (j == targetPointIndex - pointCount) {
                        firstSplitPath.addPoint(point);
                        // The boundary point is shared so the two halves join without a gap.
                        secondSplitPath.addPoint(point);
                    } else {
                        secondSplitPath.addPoint(point);
                    }
                }
                // Split copies are built point by point, so their encoded form is generated here;
                // whole copies take the source's encoded data in copyPath.
                firstSplitPath.bytes2Base64();
                secondSplitPath.bytes2Base64();

                paths.add(firstSplitPath);
                paths1.add(secondSplitPath);
                needSplitNote = true;
            }
        }
        // saveInTx inserts or updates each entity by key, while insertInTx always inserts; each
        // list is written in a single transaction.
        mDrawingPathDao.saveInTx(paths);
        mDrawingPathDao.insertInTx(paths1);

        firstNote.setCurOprNo(paths.size());
        secondNote.setCurOprNo(paths1.size());

        // Both images are rendered even if the first save fails, because the two results are
        // combined only afterwards.
        boolean success = saveNoteImage(firstNote, paths);
        boolean success1 = saveNoteImage(secondNote, paths1);

        return success && success1;
    }

    /**
     * Renders the given paths into the paper and merged layers that export also uses, then saves
     * the merged layer as a PNG under a new random name. The name is stored on the note before the
     * save result is known.
     */
    private boolean saveNoteImage(Note firstNote, ArrayList<DrawingPath> paths) {
        // The two layers are allocated together, so checking one decides both; reusing them only
        // needs them cleared.
        if (mPaperBitmap == null) {
            initPaperBitmap();
            initMergedBitmap();
        } else {
            BitmapUtils.clearCanvas(mPaperCanvas);
            BitmapUtils.clearCanvas(mMergedCanvas);
        }
        mPathDrawer.drawPaths(paths, mPaperBitmap, mPaperCanvas, mMergedCanvas, null);
        String saveName = UUID.randomUUID().toString() + ".png";
        firstNote.setImageFileName(saveName);
        return MediaStoreUtils.save(mMergedBitmap, saveName);
    }

    /**
     * Copies the paint settings and operation type under another note's uuid. With copyPoints, the
     * source's point list and encoded point data are handed to the copy; without it, the copy
     * starts empty for splitAndSave to fill.
     */
    private DrawingPath copyPath(DrawingPath path1, String noteUuid, boolean copyPoints) {
        DrawingPath newPath = new DrawingPath();
        newPath.setNoteUuid(noteUuid);
        newPath.setPaintAlpha(path1.getPaintAlpha());
        newPath.setPaintColor(path1.getPaintColor());
        newPath.setPaintWidth(path1.getPaintWidth());
        newPath.setPaintType(path1.getPaintType());
        newPath.setOperationType(path1.getOperationType());
        if (copyPoints) {
            newPath.setPoints(path1.getPoints());
            newPath.setPointsData(path1.getPointsData());
        }
        return newPath;
    }

    /**
     * Returns at once; encodeVideo runs on the scheduler from Schedulers.b(), while every callback
     * below runs on the main thread.
     */
    public void saveVideo(final File dir, final boolean fixChunk) {
        // Scale and offset are backed up so restoreState can put them back after success, failure
        // or cancel.
        mSavedOffsetBackup = mSavedOffset;
        mSavedScaleBackup = mSavedScale;
        mExportStartTime = System.currentTimeMillis();
        mExportCancelled = false;
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> e) throws Exception {
                encodeVideo(e, dir, fixChunk);
            }
        }).subscribeOn(Schedulers.b()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {

            @Override
            public void onSubscribe(@NonNull Disposable d) {
                mSaveDisposable = d;
            }

            @Override
            public void onNext(@NonNull Integer integer) {
                if (mSaveProgressListener != null) {
                    // The maximum adds 22 to the expected frames because publishFrame repeats the
                    // final frame 22 times.
                    mSaveProgressListener.onSaveProgress(22 + mTotalFrames, integer);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }

                // The failure dialog is built once, reused on later failures, and closed by a
                // one-second timer.
                if (mFailDialog == null) {
                    mFailDialog = new TipDialog.TipDialogBuilder(getContext()).setType(3).setMessage(getContext().getString(R.string.save_video_fail)).build();
                }
                mFailDialog.show();
                Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (mFailDialog.isShowing()) {
                            mFailDialog.dismiss();
                        }
                    }
                });
                // State is restored here only when a save listener is set.
                if (mSaveProgressListener != null) {
                    mSaveProgressListener.onSaveFailed();
                    restoreState();
                }
            }

            @Override
            public void onComplete() {
                // Also reached after a cancel, because the stroke loop breaks and then completes
                // normally.
                onExportFinished(dir);
            }
        });
    }

    /**
     * 初始化缓存区
     */
    private void initBuffers() {
        // Both layers are created together, so either one being null, as after release, recreates
        // both, along with the matrix and mCurrentPath.
        if (mCurrentLayerBitmap == null || mCompletedBitmap == null) {
            mCurrentLayerBitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);

            mCurrentLayerCanvas = new Canvas(mCurrentLayerBitmap);

            mCompletedBitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
            mCompletedCanvas = new Canvas(mCompletedBitmap);

            mMatrix = new Matrix();
            mCurrentPath = new DrawingPath();
        }
    }

    private void initPaint() {
        // Each call resets the paint fields to black, fully opaque and width 3, until syncPaint
        // overwrites them from the first path.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDrawMatrix = new Matrix();
        mPaintColor = Color.BLACK;
        mPaintAlpha = 255;
        mPaintWidth = 3;
    }

    @NonNull
    private Consumer<Long> getConsumer() {
        if (mConsumer != null) {
            return mConsumer;
        }
        mConsumer = new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long pointIndex) throws Exception {
                mPointIndex = pointIndex.intValue();
                LogUtils.log(TAG, "mPathIndex -> " + mPathIndex + "  mPointIndex  -> " + mPointIndex);
                Point point = mPoints.get(mPointIndex);
                // A point whose state is anything other than 60000 is passed to the drawer as up.
                boolean isUp = point.state != 60000;
                Canvas targetCanvas;
                // mPathIndex selects the path that supplies the paint type, so it must advance
                // exactly at each end or single point.
                DrawingPath path = mPaths.get(mPathIndex);
                if (path.getPaintType() == 4) {
                    targetCanvas = mCompletedCanvas;
                } else {
                    targetCanvas = mCurrentLayerCanvas;
                }
                LogUtils.log(TAG, "mConsumer accept  mPathIndex -> " + mPathIndex + "  mPointIndex -> " + mPointIndex + "  point.type -> " + point.type);
                switch (point.type) {
                    case 1: // start
                        // Clearing the current layer at each start discards the previous stroke,
                        // which was already composited at its end.
                        mCurrentLayerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        syncPaint(path, mCurrentPath);
                        mPathDrawer.startPath(point, mCurrentPath, isUp);
                        mPathFinished = false;
                        // While a stroke is in progress, progress and a redraw are requested only
                        // on every fifth point; end points always request them.
                        if (mPointIndex % 5 == 0)
                            updateProgress();
                        break;
                    case 0: // drawing
                        mPathDrawer.lineTo(point, mCurrentPath, targetCanvas, isUp);
                        mPathFinished = false;
                        if (mPointIndex % 5 == 0)
                            updateProgress();
                        break;
                    case 2: // end
                        LogUtils.log(TAG, "mConsumer accept  END" + " -> " + mPathIndex + "  mPointIndex -> " + mPointIndex + "  point.type -> " + point.type + "  point.x -> " + point.x + "point.y ->" + point.y);
                        // An end point that is still down gets a final segment before the path is
                        // closed.
                        if (!isUp) {
                            mPathDrawer.lineTo(point, mCurrentPath, targetCanvas, false);
                        }
                        mPathDrawer.endPath(point, mCurrentPath, targetCanvas, isUp);
                        mPathIndex++;
                        mPathFinished = true;
                        // mCurrentPath is reused for every stroke, so it is rewound here once its
                        // stroke has been drawn.
                        mCurrentPath.rewind();
                        // mPaintType here holds the value synced at this stroke's start.
                        if (mPaintType != 4) {
                            mPaint.setAlpha(mPaintAlpha);
                            // Drawn with no paint when the stroke is opaque; otherwise mPaint
                            // carries the stroke alpha. The alpha is reset to 255 afterwards
                            // because onDraw uses the same paint.
                            mCompletedCanvas.drawBitmap(mCurrentLayerBitmap, mDrawMatrix, mPaintAlpha == 255 ? null : mPaint);
                            mPaint.setAlpha(255);
                        }
                        updateProgress();
                        break;

                    case 3: // single point
                        // Single points sync the paint before clearing, unlike starts, with the
                        // same result: a clean layer and the path's paint.
                        syncPaint(path, mCurrentPath);
                        mCurrentLayerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        mPathDrawer.drawDot(point, mCurrentPath, targetCanvas);
                        mPathIndex++;
                        mPathFinished = true;
                        mCurrentPath.rewind();
                        if (mPaintType != 4) {
                            mPaint.setAlpha(mPaintAlpha);
                            mCompletedCanvas.drawBitmap(mCurrentLayerBitmap, mDrawMatrix, mPaintAlpha == 255 ? null : mPaint);
                            mPaint.setAlpha(255);
                        }
                        updateProgress();
                        break;
                }
            }
        };
        return mConsumer;
    }

    /**
     * Sets both the view's paint fields, which onDraw reads, and the given path's paint.
     */
    private void syncPaint(DrawingPath path, DrawingPath currentPath) {
        mPaintType = path.getPaintType();
        mPaintWidth = path.getPaintWidth();
        mPaintColor = path.getPaintColor();
        mPaintAlpha = path.getPaintAlpha();
        currentPath.setPaintType(mPaintType);
        currentPath.setPaintWidth(mPaintWidth);
        currentPath.setPaintColor(mPaintColor);
        currentPath.setPaintAlpha(mPaintAlpha);
    }

    /**
     * Copies paint between paths without touching the view's fields, so an export leaves the
     * on-screen state alone.
     */
    private void copyPaint(DrawingPath path, DrawingPath target) {
        target.setPaintType(path.getPaintType());
        target.setPaintWidth(path.getPaintWidth());
        target.setPaintColor(path.getPaintColor());
        target.setPaintAlpha(path.getPaintAlpha());
    }

    /**
     * Sets only the view's fields; restoreState uses it to re-read them from mCurrentPath.
     */
    private void setPaint(DrawingPath path) {
        mPaintType = path.getPaintType();
        mPaintWidth = path.getPaintWidth();
        mPaintColor = path.getPaintColor();
        mPaintAlpha = path.getPaintAlpha();
    }

    /**
     * Runs on the main thread after encodeVideo completes, which happens both at the end of the
     * points and after a cancel breaks the loop.
     */
    private void onExportFinished(File dir) {


        restoreState();
        if (!mExportCancelled) {
            // Success is reported with mVideoDuration, and the new file is passed to
            // MediaStoreUtils.scanFile under the directory and name chosen in encodeVideo.
            MobclickAgent.onEventValue(getContext(), "video_time_success", null, mVideoDuration);
            MediaStoreUtils.scanFile(getContext(), new File(dir.getAbsolutePath(), mVideoFileName));
            if (mSuccessDialog == null) {
                mSuccessDialog = new TipDialog.TipDialogBuilder(getContext()).setType(2).setMessage(getContext().getString(R.string.save_video_success)).build();
            }
            mSuccessDialog.show();
            Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    if (mSuccessDialog.isShowing()) {
                        mSuccessDialog.dismiss();
                    }
                }
            });
        } else {
            // A cancel records the whole seconds since saveVideo started, then stops the encoder.
            MobclickAgent.onEventValue(getContext(), "tap_export_cancel", null, (int) ((System.currentTimeMillis() - mExportStartTime) / 1000));
            mEncoder.cancel();
            mEncoder.interrupt();
        }
    }

    /**
     * Restores the scale and offset saved in saveVideo, and re-reads the paint fields from
     * mCurrentPath as playback last synced it.
     */
    private void restoreState() {
        mSavedOffset = mSavedOffsetBackup;
        mSavedScale = mSavedScaleBackup;
        setPaint(mCurrentPath);
    }

    /**
     * Runs on a background thread. It allocates the export buffers on first use and chooses how
     * many points each frame advances. It then emits three opening frames and replays every point
     * into the paper and merged layers, publishing a frame each time the step is reached.
     */
    private void encodeVideo(ObservableEmitter<Integer> e, File dir, boolean fixChunk) {
        // The file name uses the current time in milliseconds, so each export writes a new file.
        mVideoFileName = "RoWrite_" + System.currentTimeMillis() + ".mp4";
        // mVideoBitmap marks whether the export buffers exist. The watermark setting and video
        // size are read only on that first pass, so later exports keep the earlier size.
        if (mVideoBitmap == null) {
            mVideoPathDrawer = new PathDrawer();

            // The preference defaults to true, so the watermarked size is used unless the
            // watermark is turned off.
            mHasWatermark = PreferenceHelper.getDefault().getBooleanOrDefault("watermarke", true);
            mVideoWidth = mHasWatermark ? WATERMARK_WIDTH : PAPER_WIDTH;
            mVideoHeight = mHasWatermark ? WATERMARK_HEIGHT : PAPER_HEIGHT;
            try {
                // Capacity 1 makes this loop and the encoder alternate: each put waits until the
                // encoder has taken the previous frame.
                mFrameQueue = new ArrayBlockingQueue<FrameData>(1);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            mEncoder = new VideoEncoder(mVideoWidth, mVideoHeight, mFrameQueue, dir.getAbsolutePath(), mVideoFileName);
            initPaperBitmap();
            initMergedBitmap();

            if (mHasWatermark) {
                mBackgroundBitmap = BitmapUtils.decodeResource(R.drawable.img_watermark);
            } else {
                mBackgroundBitmap = BitmapUtils.decodeResource(R.drawable.img_home_paper);
            }
            mVideoBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
            mVideoCanvas = new Canvas(mVideoBitmap);
        } else {
            // On reuse, leftover frames are cleared and a new encoder is started on the same
            // queue.
            if (mFrameQueue != null) {
                mFrameQueue.clear();
            }
            mEncoder = new VideoEncoder(mVideoWidth, mVideoHeight, mFrameQueue, dir.getAbsolutePath(), mVideoFileName);
            mPaperCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        mFrameTempPath = new DrawingPath();
        mVideoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Whole seconds of real-time playback at POINTS_PER_SECOND.
        int videoTime = getVideoTime();
        // number of points advanced per video frame
        int densityPer5Sec = 0;
        // frames after which the step shrinks by one
        int remain;
        // With fixChunk the video has 133 frames, or one per point when there are fewer, and the step per frame is the rounded-up
        // quotient. Once remain frames are done, the step drops by one. For 1000 points: remain is
        // 69 and the step is 8, so 69 frames take 552 points and the other 64 frames take 7 each
        // (448 points), ending exactly on point 1000.
        if (fixChunk) {
            remain = mTotalPoints % 133;
            densityPer5Sec = (mTotalPoints - remain) / 133;
            mTotalFrames = Math.min(133, mTotalPoints);
            if (remain > 0) {
                densityPer5Sec++;
            }
            // Fixed-chunk videos record 10 seconds as their duration, whatever the point count.
            mVideoDuration = 10;
        } else {
            // Without fixChunk, the step depends on the real-time length. Beyond six minutes the
            // step is points divided by 5400, rounded, so the video lasts about 6 minutes at 15
            // frames per second. For 100000 points the step is 19, giving 5264 frames and a
            // 350-second duration.
            if (videoTime > 6 * 60) {
                densityPer5Sec = Math.round((float) mTotalPoints / (6 * 60 * 15));
            } else if (videoTime > 60) {
                densityPer5Sec = Math.round(28.0F);
            } else if (videoTime <= 1) {
                densityPer5Sec = mTotalPoints / 20 > 0 ? mTotalPoints / 20 : 1;
            } else {
                densityPer5Sec = Math.round(14.0F);
            }
            mTotalFrames = (int) Math.ceil((float) mTotalPoints / densityPer5Sec);
            // Whole seconds, truncated; the step times 15 is the number of points per video
            // second.
            mVideoDuration = mTotalPoints / (densityPer5Sec * 15);
            // Without fixChunk the step never changes.
            remain = 0;
        }
        mFinishedFrames = 0;
        // Sized to the video rather than the paper, since frames are read from mVideoBitmap.
        mPixels = new int[mVideoWidth * mVideoHeight];
        mEncoder.start();
        // The opening frames show the background with the imported picture, shifted by 20 pixels
        // when watermarked; the same frame is queued three times before any stroke.
        mVideoCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mMergedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mMergedCanvas.drawBitmap(mImportedBitmap, 0, 0, null);
        mMatrix.reset();

        mVideoCanvas.drawBitmap(mBackgroundBitmap, mMatrix, null);
        if (mHasWatermark) {
            mMatrix.postTranslate(20, 20);
        }
        mVideoCanvas.drawBitmap(mMergedBitmap, mMatrix, null);

        enqueueFrame(false);
        enqueueFrame(false);
        enqueueFrame(false);

        // The merged layer is then emptied, so the imported picture appears only in the opening
        // frames. Strokes then build up on a blank merged layer over the background.
        mMergedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mVideoCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mVideoCanvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        // Starting at -1 puts the first stroke frame at index step - 1 and then one frame every
        // step points: with a step of 14, at indices 13, 27, 41 and so on.
        int prePoint = -1;
        int pathIndex = 0;
        for (int i = 0; i < mTotalPoints; i++) {
            if (mExportCancelled) {
                break;
            }
            // In fixChunk mode the step shrinks by one exactly once, after the first remain
            // frames.
            if (remain > 0 && mFinishedFrames == remain) {
                densityPer5Sec--;
                remain = 0;
            }
            Point point = mPoints.get(i);
            // pathIndex follows the end and single-point markers, just as mPathIndex does during
            // playback.
            final DrawingPath path = mPaths.get(pathIndex);
            boolean isUp = point.state != 60000;
            // Paint type 4 strokes go straight into the merged layer; other strokes build on the
            // paper layer and are merged at their end.
            Canvas canvas = path.getPaintType() == 4 ? mMergedCanvas : mPaperCanvas;
            switch (point.type) {
                case 1: // start
                    mPaperCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // Only the frame path takes this path's paint; the view's paint fields stay
                    // with onDraw and playback.
                    copyPaint(path, mFrameTempPath);
                    mVideoPathDrawer.startPath(point, mFrameTempPath, isUp);
                    // A frame can fall on a start point; it shows the merged layer plus the
                    // just-cleared paper layer.
                    if (prePoint + densityPer5Sec == i) {
                        publishFrame(e, path, false);
                        prePoint = i;
                    }


                    break;
                case 0: // drawing
                    mVideoPathDrawer.lineTo(point, mFrameTempPath, canvas, isUp);
                    if (prePoint + densityPer5Sec == i) {
                        publishFrame(e, path, false);
                        prePoint = i;
                    }
                    break;
                case 2: // end
                    if (!isUp) {
                        mVideoPathDrawer.lineTo(point, mFrameTempPath, canvas, false);
                    }
                    mVideoPathDrawer.endPath(point, mFrameTempPath, canvas, isUp);
                    // The paint type is checked on the frame path, whose paint was copied from
                    // this path at its start.
                    if (mFrameTempPath.getPaintType() != 4) {
                        mVideoPaint.setAlpha(path.getPaintAlpha());
                        mMergedCanvas.drawBitmap(mPaperBitmap, mDrawMatrix, path.getPaintAlpha() == 255 ? null : mVideoPaint);
                        mVideoPaint.setAlpha(255);
                    }
                    mFrameTempPath.rewind();
                    // End points also force a frame on the very last point, so a drawing whose
                    // last point is an end marker still gets its final frame when the step misses
                    // it.
                    if (prePoint + densityPer5Sec == i || i == mPoints.size() - 1) {
                        publishFrame(e, path, true);
                        prePoint = i;
                    }
                    pathIndex++;
                    break;

                case 3: // single point
                    mPaperCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    copyPaint(path, mFrameTempPath);
                    mVideoPathDrawer.drawDot(point, mFrameTempPath, canvas);
                    mFrameTempPath.rewind();
                    pathIndex++;
                    if (mFrameTempPath.getPaintType() != 4) {
                        mVideoPaint.setAlpha(path.getPaintAlpha());
                        mMergedCanvas.drawBitmap(mPaperBitmap, mDrawMatrix, path.getPaintAlpha() == 255 ? null : mVideoPaint);
                        mVideoPaint.setAlpha(255);
                    }
                    if (prePoint + densityPer5Sec == i || i == mPoints.size() - 1) {
                        publishFrame(e, path, true);
                        prePoint = i;
                    }
                    break;
            }
        }
        LogUtils.log(TAG, "TotalFrame" + mTotalFrames + "mFinishedFrame" + mFinishedFrames);
        // Completing lets onExportFinished run on the main thread; a cancelled loop also reaches
        // this line.
        e.onComplete();
    }


    /**
     * Allocates the paper-size stroke layer; callers allocate it together with the merged layer.
     */
    private void initPaperBitmap() {
        mPaperBitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        mPaperCanvas = new Canvas(mPaperBitmap);
    }

    private void initMergedBitmap() {
        mMergedBitmap = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888);
        mMergedCanvas = new Canvas(mMergedBitmap);
    }

    /**
     * Only raises a flag; encodeVideo stops at its next point, and onExportFinished then cancels
     * the encoder.
     */
    public void cancelExport() {
        mExportCancelled = true;
    }

    /**
     * Stops the interval and moves the index one past the last drawn point, so startPlayback
     * resumes with the next point. A stroke cut off midway stays on the current layer, so onDraw
     * keeps showing it. A finished stroke's layer is cleared, since that stroke is already in the
     * completed layer.
     */
    public void pausePlayback() {
        if (mPlaybackDisposable != null && !mPlaybackDisposable.isDisposed()) {
            // Mid-stroke points report progress only on every fifth point, so progress is
            // refreshed before stopping.
            if (!mPathFinished) {
                updateProgress();
            }
            mPlaybackDisposable.dispose();
            mPointIndex++;
        }

        if (mCurrentLayerBitmap != null) {
            if (mPathFinished) {
                mCurrentLayerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        }
        if (mProgressListener != null) {
            // Same formula as updateProgress, applied after the index advance: with 101 points and
            // playback paused after index 49, the index becomes 50 and the progress 0.5.
            mProgressListener.onProgressChanged(mTotalPoints == 1 ? 1 : (float) mPointIndex / (mTotalPoints - 1));
        }

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(mViewScale, mViewScale);
        if (mPaintType == 4) {
            canvas.drawBitmap(mCompletedBitmap, mDrawMatrix, null);
        } else {
            if (mPathFinished) {
                canvas.drawBitmap(mCompletedBitmap, mDrawMatrix, null);
            } else {
                canvas.drawBitmap(mCompletedBitmap, mDrawMatrix, null);
                mPaint.setAlpha(mPaintAlpha);
                canvas.drawBitmap(mCurrentLayerBitmap, mDrawMatrix, mPaintAlpha == 255 ? null : mPaint);
                mPaint.setAlpha(255);
            }
        }
        canvas.restore();

    }

    /**
     * Composes one video frame from the background, the merged layer (shifted by 20 pixels when
     * watermarked) and, mid-stroke, the paper layer with the stroke alpha. It then queues the
     * frame and reports the frame count to the observer in saveVideo.
     */
    private void publishFrame(ObservableEmitter<Integer> e, DrawingPath path, boolean fullRedraw) {
        mFinishedFrames++;
        mVideoCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mMatrix.reset();

        mVideoCanvas.drawBitmap(mBackgroundBitmap, mMatrix, null);
        if (mHasWatermark) {
            mMatrix.postTranslate(20, 20);
        }
        if (path.getPaintType() == 4) {
            mVideoCanvas.drawBitmap(mMergedBitmap, mMatrix, null);
            // Type 4 frames and full-redraw frames check whether this is the last expected frame.
            // If so, the frame is queued 22 more times with progress reported straight to the
            // listener from this background thread, and a copy marked last ends the stream.
            if (mFinishedFrames == mTotalFrames) {
                // repeat the final frame before ending the stream
                for (int i = 0; i < 22; i++) {
                    enqueueFrame(false);
                    mSaveProgressListener.onSaveProgress(22 + mTotalFrames, mFinishedFrames++);
                }
                enqueueFrame(true);
            } else {
                enqueueFrame(false);
            }

        } else {
            // fullRedraw is set at end and single points, where the stroke is already in the
            // merged layer.
            if (fullRedraw) {
                mVideoCanvas.drawBitmap(mMergedBitmap, mMatrix, null);
                if (mFinishedFrames == mTotalFrames) {
                    for (int i = 0; i < 22; i++) {
                        enqueueFrame(false);
                        mSaveProgressListener.onSaveProgress(22 + mTotalFrames, mFinishedFrames++);
                    }
                    enqueueFrame(true);
                } else {
                    enqueueFrame(false);
                }
            } else {
                // Mid-stroke frame: the unfinished stroke is overlaid from the paper layer with
                // its own alpha.
                mVideoCanvas.drawBitmap(mMergedBitmap, mMatrix, null);
                mVideoPaint.setAlpha(path.getPaintAlpha());
                mVideoCanvas.drawBitmap(mPaperBitmap, mMatrix, path.getPaintAlpha() == 255 ? null : mVideoPaint);
                mVideoPaint.setAlpha(255);
                enqueueFrame(false);
            }
        }
        // The encoder's failed flag becomes an exception after a short pause, and
        // Observable.create delivers that exception to the onError in saveVideo.
        if (mEncoder.failed) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            throw new RuntimeException();
        }
        // Delivered to the main thread, where onNext forwards the count as progress.
        e.onNext(mFinishedFrames);
    }

    /**
     * Copies the current video bitmap into mPixels and blocks until the one-slot queue has room;
     * last marks the final frame for the encoder. An interrupt while waiting drops that frame.
     */
    private void enqueueFrame(boolean last) {
        try {
            mVideoBitmap.getPixels(mPixels, 0, mVideoWidth, 0, 0, mVideoWidth, mVideoHeight);
            mFrameQueue.put(new FrameData(mPixels, last));
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPlaybackDisposable != null && !mPlaybackDisposable.isDisposed()) {
            mPlaybackDisposable.dispose();
        }
    }

    /**
     * Progress is the drawn index over the last index, from 0 to 1; a single-point drawing reports
     * 1 to avoid dividing by zero. For 101 points at index 25 this gives 0.25.
     */
    private void updateProgress() {
        if (mProgressListener != null) {
            if (mTotalPoints == 1) {
                mProgressListener.onProgressChanged(1);
            } else {
                mProgressListener.onProgressChanged((float) mPointIndex / (mTotalPoints - 1));
            }

        }
        invalidate();
    }

    /**
     * Disposes playback and recycles every bitmap. The layers are recreated by setPaths,
     * drawBackground, saveNoteImage or the next export, since each of these checks for null first.
     */
    public void release() {
        if (mPlaybackDisposable != null) {
            mPlaybackDisposable.dispose();
        }
        if (mCurrentLayerBitmap != null) {
            mCurrentLayerBitmap.recycle();
            mCurrentLayerBitmap = null;
            mCompletedBitmap.recycle();
            mCompletedBitmap = null;
        }
        // Paper, merged and video bitmaps are released together; the merged bitmap is expected
        // whenever the paper one exists, because both are allocated together.
        if (mPaperBitmap != null) {
            mPaperBitmap.recycle();
            mPaperBitmap = null;
            mMergedBitmap.recycle();
            mMergedBitmap = null;
            if (mVideoBitmap != null) {
                mVideoBitmap.recycle();
                mVideoBitmap = null;
            }
        }
        if (mImportedBitmap != null) {
            mImportedBitmap.recycle();
            mImportedBitmap = null;
        }
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        System.gc();
    }

    /**
     * Whole seconds at 210 points per second; 1000 points give 4.
     */
    public int getVideoTime() {
        return mTotalPoints / POINTS_PER_SECOND;
    }

    /**
     * Receives playback progress from updateProgress and pausePlayback on the main thread.
     */
    public void setOnProgerssChangeListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Receives export progress and failure. It must be set before saveVideo, because publishFrame
     * calls it directly when repeating the final frame.
     */
    public void setVideoSaveProgressListener(SaveProgressListener l) {
        mSaveProgressListener = l;
    }

    public interface ProgressListener {
        void onProgressChanged(float progress);
    }

    public interface SaveProgressListener {
        /**
         * max is 22 plus the expected frames; progress is the published frame count.
         */
        void onSaveProgress(int max, int progress);

        void onSaveFailed();
    }
}
