/*
 * Draws handwriting onto a fixed 1080 by 1512 pixel canvas from two sources, finger touches and a
 * stream of board points that carry pressure and time, and shows the canvas zoomed and panned
 * through viewMatrix. Each stroke is rendered onto a transparent layer (backLayer for touch,
 * boardLayer for board input, or straight onto currentBitmap for paint type 4), shown over
 * currentBitmap by onDraw while it is in progress, and merged into currentBitmap when it ends; the
 * finished DrawingPath is then added to paths and reported to the listener. Input methods set
 * drawState, pendingAction and boardState and call invalidate, and onDraw reads and resets those
 * flags to decide what to composite. Before a stroke changes the image, saveUndoState copies
 * currentBitmap into the undo list, and layer bitmaps are reused through a pool of cleared
 * bitmaps. Layout (or setPreBitmap) has to run before touch input, because ensureLayers creates
 * the canvases that strokes draw on.
 */
package com.calnefen.rydrawing.widget.drawingview;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.UiUtils;

import com.calnefen.rydrawing.model.DefaultColors;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own touch listener and as the scale gesture listener, so onTouch passes every event
 * to scaleDetector before it handles strokes.
 */
public class DrawingView extends View implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final String LOG_TAG = "DrawingView";

    /**
     * Values for drawState, pendingAction and boardState; onDraw branches on them and most
     * branches reset them to STATE_IDLE, so setting one and calling invalidate asks for one frame
     * composited that way.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_REDRAW = 1;
    public static final int STATE_HISTORY = 2;
    public static final int STATE_OVERLAY = 3;
    public static final int STATE_CURSOR = 4;
    public static final int STATE_TRANSFORM = 9;

    public static final int STATE_MOVE_PENDING = 5;
    public static final int STATE_ERASE_PENDING = 6;

    public static final int STATE_STROKE_START = 7;
    public static final int STATE_STROKE_END = 8;

    public static final int STATE_CURSOR_MOVE = 10;

    /**
     * Upper zoom limit applied by fitToBounds once a pinch ends; the lower limit used there is
     * baseScale.
     */
    public static final float MAX_SCALE = 3;

    public static final float MIN_SCALE = 1;

    public static final float SCALE_SMALL = 0.8f;

    public static final float SCALE_LARGE = 1.2f;

    /**
     * Doubles as the alpha paint when a stroke layer is composited with paintAlpha below 255;
     * every such use sets its alpha and puts it back to 255 afterwards, since it is shared.
     */
    private Paint strokePaint;

    private Bitmap backgroundBitmap;

    /**
     * Drawn above backgroundBitmap and below the drawing on every frame.
     */
    private Bitmap stampBitmap;

    /**
     * Touch strokes draw here while in progress; endStroke merges it into currentBitmap and
     * flushLayers later swaps in a cleared bitmap.
     */
    private Bitmap backLayer;

    /**
     * Board strokes draw here; created on the first board point, so it stays null for touch-only
     * use and onDraw checks for that.
     */
    private Bitmap boardLayer;

    /**
     * The committed drawing; undo and redo swap this reference with list entries, so currentCanvas
     * is rebound after each swap.
     */
    private Bitmap currentBitmap;

    private Canvas backCanvas;

    private Canvas boardCanvas;

    private Canvas currentCanvas;

    private Bitmap cursorBitmap;

    /**
     * Board cursor position in canvas units, updated to the current path point after each board
     * event.
     */
    private Point cursorPoint;

    /**
     * Touch stroke in progress; null after a stroke ends or is dropped, which makes ACTION_MOVE
     * and ACTION_UP ignore the rest of the gesture.
     */
    private DrawingPath strokePath;

    /**
     * Current board stroke; replaced by a fresh path when each board stroke ends, so a point count
     * of zero means no board stroke is open.
     */
    private DrawingPath boardPath;

    private String uuid;

    /**
     * Finished paths in drawing order; undo moves the last one to redoPaths and redo moves it
     * back.
     */
    private ArrayList<DrawingPath> paths = new ArrayList<>();

    private ArrayList<DrawingPath> redoPaths = new ArrayList<>();

    private int drawState;

    /**
     * Touch stroke phase: STATE_MOVE_PENDING while drawing, STATE_ERASE_PENDING once ended; onDraw
     * consumes it.
     */
    private int pendingAction;

    /**
     * Board stroke phase (STATE_STROKE_START, STATE_STROKE_END or STATE_CURSOR_MOVE), consumed by
     * onDraw.
     */
    private int boardState;

    /**
     * Set when currentBitmap may have changed since the last snapshot; saveUndoState only
     * snapshots while it is set, so several redraws between strokes give one undo step.
     */
    private boolean snapshotPending;

    /**
     * Set once backLayer has been merged; flushLayers replaces it with a cleared bitmap on the
     * next input event.
     */
    private boolean backDirty;

    private boolean boardDirty;

    /**
     * Scale that fits the canvas below toolbarOffset; also the lower zoom limit in fitToBounds.
     */
    private float baseScale = 1;

    /**
     * Maps canvas units to view pixels; onDraw concatenates it and gestures post scales and
     * translations onto it.
     */
    private Matrix viewMatrix = new Matrix();

    private float[] matrixValues = new float[9];

    private float centerX;

    private float centerY;

    /**
     * True once the current pan has started moving; reset whenever the pointer count changes.
     */
    private boolean panning;

    private float lastTouchX;

    private float lastTouchY;

    /**
     * Pointer count seen at the last move; a change resets the pan baseline.
     */
    private int pointerCount;

    /**
     * Top offset in view pixels reserved for the toolbar; zero when shouldOffsetToolbar returns
     * true.
     */
    private float toolbarOffset;

    /**
     * Latest first-pointer position in canvas units; onDraw draws the paint type 4 outline circle
     * here.
     */
    private Point touchPoint;

    /**
     * Set by the second pointer and kept until ACTION_UP, so moves pan the view instead of
     * drawing.
     */
    private boolean multiTouch;

    /**
     * Set when a stroke starts outside the canvas or leaves through the top or left edge;
     * remaining moves are ignored until ACTION_UP.
     */
    private boolean outOfBounds;

    /**
     * While set, onLayout leaves the layout and viewMatrix as they are.
     */
    private boolean scaling;

    private boolean inputEnabled = true;

    private boolean touchEnabled = true;

    private ScaleGestureDetector scaleDetector;

    /**
     * Pivot for the corrective scale in fitToBounds; follows the pinch focus or the first pointer.
     */
    private Point focusPoint = new Point();

    private Matrix targetMatrix = new Matrix();

    /**
     * Centroid of all pointers in view pixels, filled by trackPointers.
     */
    float touchCenterX;

    float touchCenterY;

    private MatrixAnimator matrixAnimator;

    RectF matrixRect;

    /**
     * Wall-clock time of the last accepted board point; the cursor timer compares against it.
     */
    private long lastEventTime;

    /**
     * Board timestamp of the previous point; a gap above 300 ends the open stroke.
     */
    private long lastBoardTime;

    private boolean cursorShown;

    /**
     * Set on each board point and cleared by drawCursor, so some onDraw branches draw the cursor
     * once even when cursorShown is false.
     */
    private boolean cursorActive;

    /**
     * Undo snapshots, oldest first, never more than maxHistory entries.
     */
    private LinkedList<Bitmap> undoBitmaps;

    private LinkedList<Bitmap> redoBitmaps;

    /**
     * Pool of bitmaps cleared by recycleBitmap, handed out again by obtainBitmap.
     */
    private LinkedList<Bitmap> recycledBitmaps;

    /**
     * Scratch canvas rebound to whichever bitmap is being cleared or snapshotted.
     */
    private Canvas snapshotCanvas;

    /**
     * Identity for all bitmap draws; drawCursor sets it for the cursor and resets it right after.
     */
    private Matrix drawMatrix;

    @ColorInt private int paintColor;

    /**
     * 4 draws straight onto currentBitmap; 1 composites layers without paintAlpha; moveStroke uses
     * a per-type distance before snapshotting.
     */
    private int paintType;

    @IntRange(from = 0, to = 255) private int paintAlpha;

    private float paintWidth;

    private Paint cursorPaint;

    private DrawingHelper strokeRenderer;

    /**
     * Undo depth; saveUndoState drops the oldest snapshot once the list reaches it.
     */
    public int maxHistory;

    private Paint bitmapPaint;

    private OnUndoListener undoListener;

    private OnRedoListener redoListener;

    private OnDrawingListener drawingListener;

    /**
     * Holds the board cursor timer; disposed when the view is detached.
     */
    private CompositeDisposable disposables;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        this.disposables = new CompositeDisposable();
        TypedArray a = null;
        try {
            // Attributes are read inside try so the TypedArray is recycled even if initPaint
            // throws.
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DrawingView, defStyle, 0);
            initPaint(a);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        this.scaleDetector = new ScaleGestureDetector(context, this);
        this.matrixRect = new RectF();
        this.undoBitmaps = new LinkedList<>();
        this.redoBitmaps = new LinkedList<>();
        this.recycledBitmaps = new LinkedList<>();
        this.snapshotCanvas = new Canvas();
        this.drawMatrix = new Matrix();
        this.strokeRenderer = new DrawingHelper();
        // Undo depth is taken from CommonUtils.getMemoryClassLevel for this context.
        this.maxHistory = CommonUtils.getMemoryClassLevel(context);
    }

    /**
     * Falls back to DefaultColors.PAINT_COLOR, alpha 255 and width 5 pixels when there are no
     * attributes; paintType stays 0. cursorPaint outlines in black.
     */
    private void initPaint(TypedArray a) {
        touchPoint = new Point();
        paintColor = a != null ? a.getColor(R.styleable.DrawingView_paintColor, DefaultColors.PAINT_COLOR) : DefaultColors.PAINT_COLOR;
        paintAlpha = a != null ? a.getInt(R.styleable.DrawingView_paintAlpha, 255) : 255;
        paintWidth = a != null ? (float) a.getDimensionPixelSize(R.styleable.DrawingView_paintWidth, 5) : (float) 5;
        strokePaint = new Paint(6);
        bitmapPaint = new Paint(6);
        cursorPaint = new Paint(1);
        cursorPaint.setColor(Color.BLACK);
        cursorPaint.setStyle(Paint.Style.STROKE);
    }

    public void updateLayout(boolean always) {
        // Large screens and tablets get zero offset; other devices reserve toolbar_height at the
        // top.
        toolbarOffset = shouldOffsetToolbar()
                ? 0 : getResources().getDimension(R.dimen.toolbar_height);
        // Fit scale is the smaller axis ratio. For a 1440 by 1512 view with offset 0, scaleX is
        // 1.333, scaleY is 1, baseScale is 1, and the wider branch shifts the canvas right by 720
        // - 540 = 180 to center it.
        float scaleX = getMeasuredWidth() / 1080.0F;
        float scaleY = (getMeasuredHeight() - toolbarOffset) / 1512.0F;
        baseScale = Math.min(scaleX, scaleY);
        centerX = getMeasuredWidth() / 2.0F;
        // Vertical middle of the fitted canvas; fitToBounds centers short content on it.
        centerY = toolbarOffset + baseScale * 756.0F;
        // Resets any zoom or pan, which is why onLayout skips this while scaling is set.
        viewMatrix.reset();
        viewMatrix.postScale(baseScale, baseScale);
        if (scaleX > scaleY) {
            viewMatrix.postTranslate((centerX - (baseScale * 1080.0F) / 2.0F), toolbarOffset);
        } else {
            viewMatrix.postTranslate(0, toolbarOffset);
        }
        // When always is set, a full redraw is requested; onLayout passes false.
        if (always) {
            drawState = 1;
            invalidate();
        }
    }

    /**
     * True while a touch stroke is drawing (STATE_MOVE_PENDING) or a board stroke is open
     * (STATE_STROKE_START).
     */
    public boolean isStrokeActive() {
        return this.pendingAction == 5 || this.boardState == 7;
    }

    /**
     * True for large screens or tablets, which makes updateLayout use a zero toolbar offset.
     */
    public boolean shouldOffsetToolbar() {
        return UiUtils.isLargeScreen(getContext().getResources())
                || UiUtils.isTabletDevice(getResources());
    }

    /**
     * Feeds one board sample: position in board units, pressure p and timestamp t. Zero pressure
     * with no open stroke only moves the cursor; otherwise the sample begins, extends or ends the
     * board stroke, and the cursor follows the path's current point.
     */
    public void drawBoardPoint(int x, int y, int p, long t) {
        // First call sets up the cursor image, the board layer and canvas, the first board path
        // and the cursor timer.
        if (boardLayer == null) {
            cursorBitmap = BitmapUtils.decodeScaledResource(R.drawable.cursor);
            cursorPoint = new Point();
            boardLayer = obtainBitmap(boardCanvas = new Canvas());
            boardPath = newPath();
            // Hides an idle cursor and closes a board stroke that stopped receiving points.
            Disposable cursorTimer = Observable.interval(
                    200, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {
                            // Hides the cursor after 200 ms without events when no stroke is open;
                            // a stroke left open for over 300 ms is closed through
                            // finishBoardDrawing.
                            if (cursorShown
                                    && boardPath.getPointCount() == 0
                                    && System.currentTimeMillis() - lastEventTime > 200) {
                                LogUtils.debug(LOG_TAG, "CursorTimer remove cursor");
                                drawState = 1;
                                cursorShown = false;
                                invalidate();
                            } else if (System.currentTimeMillis() - lastEventTime > 300
                                    && boardPath.getPointCount() > 0){
                                finishBoardDrawing();
                            }
                        }
                    });
            disposables.add(cursorTimer);
        }
        // Board coordinates to canvas coordinates.
        float nx = x * 0.11953514F;
        float ny = y * 0.11953514F;

        // When input is disabled the point is dropped without updating lastEventTime.
        if (!inputEnabled) {
            return;
        }

        lastEventTime = System.currentTimeMillis();
        int pointCount = boardPath.getPointCount();
        cursorActive = true;
        // Hovering: only the cursor moves and no stroke or undo state changes.
        if (pointCount == 0 && p == 0) {
            cursorPoint.set(nx, ny);
            boardState = STATE_CURSOR_MOVE;
            drawState = STATE_CURSOR;
            lastBoardTime = t;
            invalidate();
            return;
        }

        // Clears layers merged by the previous stroke before any new drawing reaches them.
        flushLayers();
        // Pressure on an empty path begins a stroke; on an open stroke, zero pressure or a gap
        // over 300 ends it at this point (t going from 1000 to 1350 ends it even with pressure);
        // otherwise it is extended.
        if (pointCount == 0 && p > 0) {
            beginBoardStroke(nx, ny, p, t);
        } else if (pointCount > 0 && (p == 0 || t - lastBoardTime > 300)) {
            endBoardStroke(nx, ny, p, t, boardPath);
        } else if (p > 0) {
            moveBoardStroke(nx, ny, p, t, boardPath);
        }
        Point current = boardPath.getCurrentPoint();
        cursorPoint.set(current.x, current.y);
        drawState = STATE_CURSOR;
        lastBoardTime = t;
        invalidate();
    }

    /**
     * Does nothing when no board stroke is open, so repeated calls are harmless.
     */
    public void finishBoardDrawing() {
        if (boardPath == null || cursorPoint == null || boardPath.getPointCount() == 0) {
            return;
        }
        LogUtils.debug(LOG_TAG, "finishBoardDrawing: x -> " + (int) cursorPoint.x
                + " y -> " + (int) cursorPoint.y);
        // Converts the cursor back to board units and sends zero pressure, which takes the
        // end-stroke branch; time + 6 keeps the timestamp after the last point.
        drawBoardPoint((int) (cursorPoint.x / 0.11953514F), (int) (cursorPoint.y / 0.11953514F), 0,
                cursorPoint.time + 6);
    }

    private boolean isMoved(float x, float y) {
        return Math.sqrt((x * x) + (y * y)) >= 0;
    }

    /**
     * Snapshots for undo before the stroke, then reapplies the current paint settings to
     * boardPath, since they may have changed since the path was created.
     */
    private RectF beginBoardStroke(float x, float y, int p, long t) {
        saveUndoState();
        if (drawingListener != null) {
            drawingListener.onDrawingStateChanged(true, STATE_CURSOR);
        }
        boardState = STATE_STROKE_START;
        applyPaintSettings(boardPath);
        Point point = new Point(x, y, p, t);
        return strokeRenderer.getPointBounds(point, boardPath, true);
    }

    /**
     * Draws the segment onto boardLayer, or onto currentBitmap for paint type 4.
     */
    private RectF moveBoardStroke(float x, float y, int p, long t, DrawingPath path) {
        boardState = STATE_STROKE_START;
        Canvas canvas = paintType == 4 ? currentCanvas : boardCanvas;
        Point point = new Point(x, y, p, t);
        return strokeRenderer.drawAndGetDirtyRect(point, path, canvas, true);
    }

    /**
     * Adds the final point, records the path, opens a fresh boardPath and merges boardLayer into
     * currentBitmap unless paint type 4 already drew there.
     */
    private RectF endBoardStroke(float x, float y, int p, long t, DrawingPath path) {
        LogUtils.debug(LOG_TAG, "onBoardUpEvent: " + x + y + p + t);
        boardState = STATE_STROKE_END;

        // Paint type 4 draws straight onto the current bitmap.
        boolean eraser = paintType == 4;
        Canvas canvas = eraser ? currentCanvas : boardCanvas;
        Point point = new Point(x, y, p, t);
        RectF rectF = strokeRenderer.eraseAndGetDirtyRect(point, path, canvas, true);

        addPath(path);
        boardPath = newPath();
        if (drawingListener != null) {
            drawingListener.onDrawingStateChanged(false, STATE_CURSOR);
        }
        if (!eraser) {
            strokePaint.setAlpha(paintAlpha);
            // Layers are composited with paintAlpha through strokePaint unless alpha is 255 or
            // paint type is 1.
            currentCanvas.drawBitmap(boardLayer, drawMatrix, paintAlpha != 255
                    && paintType != 1 ? strokePaint : bitmapPaint);
            strokePaint.setAlpha(255);
        }
        // Marks the board layer for clearing on the next input and allows the next snapshot.
        boardDirty = true;
        snapshotPending = true;
        return rectF;
    }

    /**
     * A start left of, above or below the canvas only sets outOfBounds, so the whole gesture is
     * ignored; x has no upper check here.
     */
    private RectF beginStroke(float x, float y, int p, long t) {
        RectF rectF = new RectF();
        if (x < 0 || y < 0 || y > 1512.0F) {
            outOfBounds = true;
        } else {
            if (drawingListener != null) {
                drawingListener.onDrawingStateChanged(true, STATE_OVERLAY);
            }
            pendingAction = STATE_MOVE_PENDING;
            strokePath = newPath();
            Point point = new Point(x, y, p, t);
            rectF = strokeRenderer.getPointBounds(point, strokePath, false);
        }
        return rectF;
    }

    /**
     * Extends the path onto backLayer, or onto currentBitmap for paint type 4. The undo snapshot
     * is taken only on the first move (path has one point) and only once it goes far enough, so a
     * tap that never moves leaves the undo list alone.
     */
    private RectF moveStroke(float x, float y, int p, long t, DrawingPath path) {
        pendingAction = STATE_MOVE_PENDING;
        Point newPoint = new Point(x, y, p, t);
        Point lastPoint = path.getLastPoint();
        int pointCount = path.getPointCount();
        switch (paintType) {
            case 4:
                if (pointCount != 1 || newPoint.distanceTo(lastPoint) <= 1) {
                    break;
                }
                saveUndoState();
                break;
            case 2:
                // Threshold scales with width: width 20 needs more than 0.6 here and more than 8
                // for type 1.
                if (pointCount == 1 && newPoint.distanceTo(lastPoint) > paintWidth * 0.03f) {
                    saveUndoState();
                    break;
                }
                break;
            case 1:
                if (pointCount == 1 && newPoint.distanceTo(lastPoint) > paintWidth * 0.4f) {
                    saveUndoState();
                    break;
                }
                break;
            case 3:
                if (pointCount == 1 && newPoint.distanceTo(lastPoint) > 1) {
                    saveUndoState();
                    break;
                }
                break;
            case 0:
                if (pointCount == 1 && newPoint.distanceTo(lastPoint) > 1) {
                    saveUndoState();
                    break;
                }
                break;
            default:
                break;
        }
        Canvas canvas = paintType == 4 ? currentCanvas : backCanvas;
        return strokeRenderer.drawAndGetDirtyRect(newPoint, path, canvas, false);
    }

    /**
     * Ends the stroke, records the path and merges backLayer into currentBitmap; for paint type 4
     * the drawing is already in currentBitmap, so nothing is merged.
     */
    private RectF endStroke(float x, float y, int p, long t, DrawingPath path) {
        pendingAction = STATE_ERASE_PENDING;
        Point point = new Point(x, y, p, t);
        boolean eraser = paintType == 4;
        Canvas canvas = eraser ? currentCanvas : backCanvas;
        RectF rectF = strokeRenderer.eraseAndGetDirtyRect(point, path, canvas, false);

        addPath(path);
        strokePath = null;
        if (!eraser) {
            // Alpha is restored to 255 right after, since strokePaint is shared with onDraw.
            strokePaint.setAlpha(paintAlpha);
            currentCanvas.drawBitmap(backLayer, drawMatrix, paintAlpha != 255
                    && paintType != 1 ? strokePaint : bitmapPaint);
            strokePaint.setAlpha(255);
            snapshotPending = true;
            // The merged layer is cleared by flushLayers at the next input, not here.
            backDirty = true;
        }
        return rectF;
    }

    /**
     * Copies currentBitmap into the undo list when a snapshot is pending, then drops any redo
     * history because a new change is starting.
     */
    private void saveUndoState() {
        if (snapshotPending) {
            snapshotPending = false;
            // With maxHistory 5 and five entries, the oldest is cleared into the pool first, so
            // the list stays at five.
            if (undoBitmaps.size() >= maxHistory) {
                recycleBitmap(undoBitmaps.removeFirst());
            }
            if (undoListener != null) {
                undoListener.onUndoStateChanged(true);
            }
            // obtainBitmap binds snapshotCanvas to the new entry, so it has to run before the copy
            // is drawn into it.
            undoBitmaps.addLast(obtainBitmap(snapshotCanvas));
            snapshotCanvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
        }
        if (redoBitmaps.size() > 0 || redoPaths.size() > 0) {
            redoBitmaps.clear();
            redoPaths.clear();
            if (redoListener != null) {
                redoListener.onRedoStateChanged(false);
            }
            // Returns onDraw to the plain composite after redo history is cleared.
            drawState = STATE_IDLE;
        }
    }

    /**
     * After a pinch, animates viewMatrix back into limits: zoom is clamped between baseScale and
     * MAX_SCALE about focusPoint, then the canvas is centered if smaller than the view or slid so
     * no gap shows at an edge.
     */
    private void fitToBounds(boolean multiTouch) {
        if (!multiTouch) {
            return;
        }
        float scale = getScale();
        float width = getWidth();
        float height = getHeight();
        float newScale = 1;
        // Scale 4 gives newScale 0.75 (back to 3); scale 0.5 with baseScale 1 gives newScale 2.
        if (scale > MAX_SCALE) {
            newScale = MAX_SCALE / scale;
        }
        if (scale < baseScale) {
            newScale = baseScale / scale;
        }
        boolean scaling = newScale != 1;

        targetMatrix.reset();
        targetMatrix.set(viewMatrix);
        targetMatrix.postScale(newScale, newScale, focusPoint.x, focusPoint.y);
        // Maps the canvas rectangle through the corrected matrix to find where it would land.
        RectF matrixRectF = new RectF(0, 0, 1080.0F, 1512.0F);
        targetMatrix.mapRect(matrixRectF);

        float deltaX = 0;
        float deltaY = 0;

        // Narrower than the view: center it; e.g. width 800 in a 1080 view with left 100 shifts by
        // 540 - 500 = 40.
        if (matrixRectF.right - matrixRectF.left < width) {
            deltaX = width / 2 - (matrixRectF.right + matrixRectF.left) / 2;
        } else if (matrixRectF.left > 0) {
            deltaX = -matrixRectF.left;
        } else if (matrixRectF.right < width) {
            deltaX = width - matrixRectF.right;
        }

        // Vertical limits use centerY and the fitted height below toolbarOffset rather than the
        // view height.
        if (matrixRectF.bottom - matrixRectF.top < height) {
            deltaY = centerY - (matrixRectF.bottom + matrixRectF.top) / 2;
        } else if (matrixRectF.top > toolbarOffset) {
            deltaY = toolbarOffset - matrixRectF.top;
        } else if (matrixRectF.bottom < toolbarOffset + baseScale * 1512.0F) {
            deltaY = toolbarOffset + baseScale * 1512.0F - matrixRectF.bottom;
        }

        boolean moving = deltaX != 0 || deltaY != 0;
        if (scaling || moving) {
            targetMatrix.reset();
            targetMatrix.set(viewMatrix);
            targetMatrix.postScale(newScale, newScale, focusPoint.x, focusPoint.y);
            targetMatrix.postTranslate(deltaX, deltaY);
            // One animator is reused; setTargets copies the current and target values and a
            // running animation is cancelled before restarting.
            if (matrixAnimator == null) {
                matrixAnimator = new MatrixAnimator(viewMatrix, targetMatrix);
            } else {
                matrixAnimator.setTargets(viewMatrix, targetMatrix);
            }
            if (matrixAnimator.isRunning()) {
                matrixAnimator.cancel();
            }
            matrixAnimator.start();
        }
    }

    public float getCenterX() {
        return this.centerX;
    }

    public float getCenterY() {
        return this.centerY;
    }

    /**
     * viewMatrix only gets uniform scales and translations here, so the X scale entry is the zoom.
     */
    public float getScale() {
        this.viewMatrix.getValues(this.matrixValues);
        return this.matrixValues[0];
    }

    public Bitmap getBackgroudBitmap() {
        return this.backgroundBitmap;
    }

    public Bitmap getStampBitmap() {
        return this.stampBitmap;
    }

    public Bitmap getBitmap() {
        return this.currentBitmap;
    }

    public ArrayList<DrawingPath> getPaths() {
        return this.paths;
    }

    /**
     * Canvas size on screen at base zoom.
     */
    public float getRealWidthPixel() {
        return this.baseScale * 1080.0F;
    }

    public float getRealHeightPixel() {
        return this.baseScale * 1512.0F;
    }

    /**
     * Returns the shared matrixRect, which is overwritten on the next call.
     */
    private RectF getMatrixRectF() {
        this.matrixRect.set(0, 0, 1080.0F, 1512.0F);
        this.viewMatrix.mapRect(matrixRect);
        return matrixRect;
    }

    /**
     * New paths copy the current paint settings and note uuid.
     */
    private DrawingPath newPath() {
        DrawingPath newDrawingPath = new DrawingPath();
        applyPaintSettings(newDrawingPath);
        return newDrawingPath;
    }

    private void addPath(DrawingPath newDrawingPath) {
        // Finalizes the path with copyBytesToArray before it is stored and reported.
        newDrawingPath.copyBytesToArray();
        this.paths.add(newDrawingPath);
        if (drawingListener != null) {
            drawingListener.onPathAdded(newDrawingPath);
        }
    }

    /**
     * Clears the bitmap to transparent through snapshotCanvas and pools it; snapshotCanvas stays
     * bound to it until rebound.
     */
    private void recycleBitmap(Bitmap bitmap) {
        snapshotCanvas.setBitmap(bitmap);
        snapshotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        recycledBitmaps.add(bitmap);
    }

    /**
     * Two pointers at (100, 200) and (300, 400) give a centroid of (200, 300). A change in pointer
     * count resets the baseline so the pan does not jump.
     */
    private void trackPointers(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < pointerCount; ++i) {
            x += event.getX(i);
            y += event.getY(i);
        }

        touchCenterX = x / pointerCount;
        touchCenterY = y / pointerCount;
        if (pointerCount != this.pointerCount) {
            panning = false;
            lastTouchX = touchCenterX;
            lastTouchY = touchCenterY;
            this.pointerCount = pointerCount;
        }
    }

    private void constrainMatrix() {
        RectF matrixRect = getMatrixRectF();
        int width = getMeasuredWidth();
        int height = (int) (baseScale * 1512.0F);

        float deltaX = 0;
        float deltaY = 0;

        if (matrixRect.width() >= width) {
            if (matrixRect.left > 0) {
                deltaX = -matrixRect.left;
            }
            if (matrixRect.right < width) {
                deltaX = width - matrixRect.right;
            }
        } else if (matrixRect.width() < width) {
            float offsetX = (width - matrixRect.width()) / 2;
            if (matrixRect.left > offsetX) {
                deltaX = offsetX - matrixRect.left;
            }
            if (matrixRect.right > offsetX + matrixRect.width()) {
                deltaX = offsetX + matrixRect.width() - matrixRect.right;
            }
        }

        if (matrixRect.height() >= height) {
            if (matrixRect.top > toolbarOffset) {
                deltaY = toolbarOffset - matrixRect.top;
            }
            if (matrixRect.bottom < toolbarOffset + height) {
                deltaY = toolbarOffset + height - matrixRect.bottom;
            }
        } else if (matrixRect.height() < height) {
            float offsetY = (height - matrixRect.height()) / 2;
            if (matrixRect.top > toolbarOffset + offsetY) {
                deltaY = toolbarOffset + offsetY - matrixRect.top;
            }
            if (matrixRect.bottom < toolbarOffset + height - offsetY) {
                deltaY = toolbarOffset + offsetY + matrixRect.height() - matrixRect.bottom;
            }
        }
        viewMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Pans by the centroid movement since the previous move, then stores the centroid as the next
     * baseline.
     */
    private void translateView() {
        float deltaX = touchCenterX - lastTouchX;
        float deltaY = touchCenterY - lastTouchY;
        if (!panning) {
            panning = isMoved(deltaX, deltaY);
        }
        if (panning) {
            viewMatrix.postTranslate(deltaX, deltaY);
            drawState = STATE_TRANSFORM;
            invalidate();
        }
        lastTouchX = touchCenterX;
        lastTouchY = touchCenterY;
    }

    /**
     * Cursor size is 15 canvas units, or 15 × scale × 0.5 when larger: 22.5 at scale 3, 15 at
     * scale 1. The image is centered on cursorPoint.
     */
    private void drawCursor(Canvas c) {
        cursorActive = false;
        float boardScale = getScale();
        float screenHeight = 15;
        float scaleHeight = screenHeight * boardScale * 0.5f;
        if (scaleHeight > screenHeight) {
            screenHeight = scaleHeight;
        }
        resetScale(drawMatrix, cursorBitmap, screenHeight);
        drawMatrix.postTranslate(cursorPoint.x - screenHeight / 2, cursorPoint.y - screenHeight / 2);
        c.drawBitmap(cursorBitmap, drawMatrix, bitmapPaint);
        // Back to identity for the other bitmap draws.
        drawMatrix.reset();
        cursorShown = true;
    }

    /**
     * Swaps a merged layer for a cleared one; its contents are already part of currentBitmap.
     */
    private void flushLayers() {
        if (backDirty) {
            backDirty = false;
            recycleBitmap(backLayer);
            backLayer = obtainBitmap(backCanvas);
        }
        if (boardDirty) {
            boardDirty = false;
            recycleBitmap(boardLayer);
            boardLayer = obtainBitmap(boardCanvas);
        }
    }

    /**
     * Binds the canvas to the returned bitmap, preferring a pooled bitmap cleared by recycleBitmap
     * over a new 1080 by 1512 one.
     */
    private Bitmap obtainBitmap(Canvas c) {
        Bitmap bitmap;
        if (recycledBitmaps.size() > 0) {
            bitmap = recycledBitmaps.removeFirst();
            c.setBitmap(bitmap);
        } else {
            bitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
            c.setBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * Runs once, guarded by backLayer; the board canvas is created separately on the first board
     * point.
     */
    private void ensureLayers() {
        if (backLayer == null) {
            backLayer = obtainBitmap(backCanvas = new Canvas());
            currentBitmap = obtainBitmap(currentCanvas = new Canvas());

            strokePath = newPath();
            drawState = STATE_REDRAW;
        }
    }

    /**
     * Copies settings into the path so later paint changes do not alter recorded paths.
     */
    private void applyPaintSettings(DrawingPath path) {
        path.setPaintAlpha(paintAlpha);
        path.setPaintColor(paintColor);
        path.setPaintType(paintType);
        path.setPaintWidth(paintWidth);
        path.setNoteUuid(uuid);
    }

    /**
     * Skipped while scaling so a relayout does not reset the zoom; otherwise refits and makes sure
     * the layers exist.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (scaling) {
            return;
        }
        updateLayout(false);
        ensureLayers();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Draws background, stamp and drawing under viewMatrix, choosing the composite from drawState,
     * paintType, pendingAction and boardState. Most branches reset their flags, so one state
     * change yields one composite.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(viewMatrix);
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, drawMatrix, bitmapPaint);
        }
        if (stampBitmap != null) {
            canvas.drawBitmap(stampBitmap, drawMatrix, bitmapPaint);
        }

        // Full redraw of the committed drawing; allows a new undo snapshot.
        if (drawState == STATE_REDRAW) {
            // Draw the current bitmap.
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
            if (cursorShown) {
                drawCursor(canvas);
            }

            drawState = STATE_IDLE;
            snapshotPending = true;
            canvas.restore();
            return;
        } else if (drawState == STATE_HISTORY) {
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
            if (cursorShown) {
                drawCursor(canvas);
            }
            canvas.restore();
            snapshotPending = true;
            return;
        } else if (drawState == STATE_IDLE) {
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);

            if (!boardDirty && boardLayer != null) {
                strokePaint.setAlpha(paintAlpha);
                canvas.drawBitmap(boardLayer, drawMatrix, paintAlpha != 255 && paintType != 1
                        ? strokePaint : bitmapPaint);
                strokePaint.setAlpha(255);
            }
            if (cursorShown) {
                drawCursor(canvas);
            }
            canvas.restore();
            return;
        }

        // Paint type 4 draws on currentBitmap, so one draw shows the stroke; the outline circle
        // shows width while a touch stroke is moving.
        if (paintType == 4) {
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
            if (pendingAction == STATE_ERASE_PENDING || pendingAction == STATE_STROKE_END) {
                snapshotPending = true;
            }
            if (pendingAction == STATE_MOVE_PENDING) {
                canvas.drawCircle(touchPoint.x, touchPoint.y, paintWidth / 2, cursorPaint);
            }
            drawState = STATE_IDLE;
            pendingAction = STATE_IDLE;
            boardState = STATE_IDLE;
            if (cursorShown || cursorActive) {
                drawCursor(canvas);
            }
            canvas.restore();
            return;
        }

        if (drawState == STATE_OVERLAY) {
            drawState = STATE_IDLE;
            // Live touch stroke: committed image, then board layer, then the in-progress back
            // layer, the layers with paintAlpha.
            if (pendingAction == STATE_MOVE_PENDING) {
                canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);

                strokePaint.setAlpha(paintAlpha);
                if (boardLayer != null) {
                    canvas.drawBitmap(boardLayer, drawMatrix, paintAlpha != 255
                            && paintType != 1 ? strokePaint : bitmapPaint);
                }
                canvas.drawBitmap(backLayer, drawMatrix, paintAlpha != 255
                        && paintType != 1 ? strokePaint : bitmapPaint);
                strokePaint.setAlpha(255);
                pendingAction = STATE_IDLE;
            } else if (pendingAction == STATE_ERASE_PENDING) {
                if (boardLayer != null) {
                    strokePaint.setAlpha(paintAlpha);
                    canvas.drawBitmap(boardLayer, drawMatrix, paintAlpha != 255
                            && paintType != 1 ? strokePaint : bitmapPaint);
                    strokePaint.setAlpha(255);
                }
                canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);

                snapshotPending = true;
                backDirty = true;
                pendingAction = STATE_IDLE;
            }
            if (cursorShown) {
                drawCursor(canvas);
            }
        }

        if (drawState == STATE_CURSOR || drawState == STATE_TRANSFORM) {
            drawState = STATE_IDLE;
            // Board stroke open: both layers drawn over currentBitmap with paintAlpha.
            if (boardState == STATE_STROKE_START) {
                canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);

                strokePaint.setAlpha(paintAlpha);
                canvas.drawBitmap(boardLayer, drawMatrix, paintAlpha != 255
                        && paintType != 1 ? strokePaint : bitmapPaint);
                canvas.drawBitmap(backLayer, drawMatrix, paintAlpha != 255
                        && paintType != 1 ? strokePaint : bitmapPaint);
                strokePaint.setAlpha(255);
                boardState = STATE_IDLE;
            } else if (boardState == STATE_STROKE_END) {
                strokePaint.setAlpha(paintAlpha);
                canvas.drawBitmap(backLayer, drawMatrix, paintAlpha != 255
                        && paintType != 1 ? strokePaint : bitmapPaint);
                strokePaint.setAlpha(255);
                canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);

                snapshotPending = true;
                boardState = STATE_IDLE;
                boardDirty = true;
            } else if (boardState == STATE_CURSOR_MOVE) {
                canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);

                snapshotPending = true;
                boardState = STATE_IDLE;
                boardDirty = true;
            } else {
                canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);

                if (boardLayer != null) {
                    strokePaint.setAlpha(paintAlpha);
                    canvas.drawBitmap(boardLayer, drawMatrix, paintAlpha != 255
                            && paintType != 1 ? strokePaint : bitmapPaint);
                    strokePaint.setAlpha(255);
                }
                if (cursorShown) {
                    drawCursor(canvas);
                }
            }

            if (cursorActive) {
                drawCursor(canvas);
            }
        }
        canvas.restore();
    }

    /**
     * Scales the bitmap to a width × width square; a 60 by 60 cursor with width 15 scales by 0.25.
     */
    void resetScale(Matrix scaleMatrix, Bitmap bitmap, float width) {
        scaleMatrix.reset();
        scaleMatrix.setScale(width / bitmap.getWidth(), width / bitmap.getHeight());
    }

    /**
     * Turns touches into strokes in canvas units, or into pan and zoom once a second pointer
     * appears. Events are dropped while input or touch is disabled or the fit animation runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getParent() != null) {
            // Keeps parents from taking over the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!inputEnabled) {
            return false;
        }
        if (!touchEnabled) {
            return false;
        }
        if (matrixAnimator != null && matrixAnimator.isRunning()) {
            return false;
        }
        LogUtils.debug(LOG_TAG, "onTouch: X -> " + event.getX() + " Y -> " + event.getY());
        flushLayers();
        RectF matrixRect = getMatrixRectF();
        // With left 100 and scale 2, a touch at x 300 maps to (300 - 100) / 2 = 100.
        float x = (event.getX(0) - matrixRect.left) / getScale();
        float y = (event.getY(0) - matrixRect.top) / getScale();
        touchPoint.set(x, y);
        // The scale detector sees every event, including those that then draw.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (multiTouch) {
                    return true;
                }
                multiTouch = true;

                // A second finger drops a stroke that already has points; an empty stroke is
                // instead closed at the current position.
                if (strokePath == null || strokePath.hasPoints()) {
                    strokePath = null;
                    return true;
                }
                saveUndoState();
                // Negative coordinates are clamped to the edge so the stroke ends on the canvas.
                if (x < 0 && y < 0) {
                    moveStroke(0, 0, 60000, event.getEventTime(), strokePath);
                    endStroke(0, 0, 60000, event.getEventTime(), strokePath);
                    outOfBounds = true;
                } else if (x < 0) {
                    outOfBounds = true;
                    moveStroke(0, y, 60000, event.getEventTime(), strokePath);
                    endStroke(0, y, 60000, event.getEventTime(), strokePath);
                } else if (y < 0) {
                    outOfBounds = true;
                    moveStroke(x, 0, 60000, event.getEventTime(), strokePath);
                    endStroke(x, 0, 60000, event.getEventTime(), strokePath);
                } else {
                    moveStroke(x, y, 60000, event.getEventTime(), strokePath);
                    endStroke(x, y, 60000, event.getEventTime(), strokePath);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Returns before invalidate, so nothing is drawn until the first move.
                beginStroke(x, y, 60000, event.getEventTime());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (outOfBounds) {
                    return true;
                }
                // With two pointers the view pans instead of drawing.
                if (multiTouch) {
                    focusPoint.set(event.getX(), event.getY());
                    trackPointers(event);
                    translateView();
                    return true;
                }
                if (strokePath == null) {
                    return true;
                }
                // Only pointer id 0 draws.
                if (event.getPointerCount() <= 0 || event.getPointerId(0) != 0) {
                    return true;
                }
                // Leaving through the top or left edge ends the stroke at the edge and ignores the
                // rest of the gesture.
                if (x < 0 && y < 0) {
                    moveStroke(0, 0, 60000, event.getEventTime(), strokePath);
                    endStroke(0, 0, 60000, event.getEventTime(), strokePath);
                    outOfBounds = true;
                } else if (x < 0) {
                    outOfBounds = true;
                    moveStroke(0, y, 60000, event.getEventTime(), strokePath);
                    endStroke(0, y, 60000, event.getEventTime(), strokePath);
                } else if (y < 0) {
                    outOfBounds = true;
                    moveStroke(x, 0, 60000, event.getEventTime(), strokePath);
                    endStroke(x, 0, 60000, event.getEventTime(), strokePath);
                } else {
                    moveStroke(x, y, 60000, event.getEventTime(), strokePath);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawingListener != null) {
                    drawingListener.onDrawingStateChanged(false, STATE_OVERLAY);
                }
                // A pinch or an out-of-bounds gesture only settles the view and resets the gesture
                // flags; no stroke ends here.
                if (multiTouch || outOfBounds) {
                    fitToBounds(multiTouch);
                    pointerCount = 0;
                    multiTouch = false;
                    outOfBounds = false;
                    return true;
                }
                if (strokePath == null) {
                    return true;
                }
                // Snapshots before a stroke that ends without an earlier snapshot.
                if (strokePath.hasPoints()) {
                    saveUndoState();
                }
                if (x < 0 && y < 0) {
                    endStroke(0, 0, 60000, event.getEventTime(), strokePath);
                } else if (x < 0) {
                    endStroke(0, y, 60000, event.getEventTime(), strokePath);
                } else if (y < 0) {
                    endStroke(x, 0, 60000, event.getEventTime(), strokePath);
                } else {
                    endStroke(x, y, 60000, event.getEventTime(), strokePath);
                }
                break;
            default:
                return true;
        }
        // Every handled event that reaches here redraws with the touch overlay.
        drawState = STATE_OVERLAY;
        invalidate();
        return true;
    }

    /**
     * Applies the pinch about its focus during multi-touch; limits are enforced later by
     * fitToBounds.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        LogUtils.debug(LOG_TAG, "onScale: ScaleFactor" + detector.getScaleFactor());
        if (!multiTouch) {
            return true;
        }
        float scale = detector.getScaleFactor();
        focusPoint.set(detector.getFocusX(), detector.getFocusY());
        viewMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
        drawState = STATE_TRANSFORM;
        invalidate();
        return true;
    }

    /**
     * scaling stays set after the gesture ends; setScaleEnabled(true) clears it.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        LogUtils.debug(LOG_TAG, "onScaleBegin: ScaleFactor" + detector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        LogUtils.debug(LOG_TAG, "onScaleEnd: ScaleFactor" + detector.getScaleFactor());
    }

    /**
     * Stores the inverse, so disabling also makes onLayout skip relayout.
     */
    public void setScaleEnabled(boolean enabled) {
        scaling = !enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * Closes an open board stroke first, because drawBoardPoint ignores points once the flag is
     * false.
     */
    public void setInputEnabled(boolean enabled) {
        if (!enabled) {
            finishBoardDrawing();
        }
        inputEnabled = enabled;
    }

    public void setBackground(Bitmap background) {
        this.backgroundBitmap = background;
        drawState = STATE_REDRAW;
        invalidate();
    }

    public void setStampLayer(Bitmap stamp) {
        this.stampBitmap = stamp;
        drawState = STATE_REDRAW;
        invalidate();
    }

    /**
     * Draws a saved image onto currentBitmap, creating the layers first if layout has not run.
     */
    public void setPreBitmap(Bitmap previous) {
        if (previous == null) {
            return;
        }
        if (backLayer == null) {
            ensureLayers();
        }
        currentCanvas.drawBitmap(previous, drawMatrix, bitmapPaint);
        drawState = STATE_REDRAW;
        invalidate();
    }

    /**
     * Only extends the path list; nothing is drawn and no listener is called.
     */
    public void addPaths(List<DrawingPath> paths) {
        this.paths.addAll(paths);
    }

    /**
     * Puts currentBitmap on the redo list and restores the newest snapshot, moving the last path
     * to redoPaths. With one snapshot left, the undo listener is told undo becomes unavailable.
     */
    public void undo() {
        if (undoBitmaps.size() > 0) {
            if (undoBitmaps.size() == 1 && undoListener != null) {
                undoListener.onUndoStateChanged(false);
            }
            if (redoListener != null) {
                redoListener.onRedoStateChanged(true);
            }
            if (paths.size() > 0) {
                redoPaths.add(paths.remove(paths.size() - 1));
            }
            LogUtils.debug(LOG_TAG, "undo -> mPaths size" + paths.size()
                    + " mUndoBitmaps size " + undoBitmaps.size());
            redoBitmaps.add(currentBitmap);
            currentBitmap = undoBitmaps.removeLast();
            currentCanvas.setBitmap(currentBitmap);
            drawState = STATE_HISTORY;
            invalidate();
        }
    }

    /**
     * Mirror of undo: the current image goes back on the undo list and the last redone path
     * returns to paths.
     */
    public void redo() {
        if (redoBitmaps.size() > 0) {
            if (redoBitmaps.size() == 1 && redoListener != null) {
                redoListener.onRedoStateChanged(false);
            }
            if (undoListener != null) {
                undoListener.onUndoStateChanged(true);
            }
            if (redoPaths.size() > 0) {
                paths.add(redoPaths.remove(redoPaths.size() - 1));
            }
            undoBitmaps.add(currentBitmap);
            currentBitmap = redoBitmaps.removeLast();
            currentCanvas.setBitmap(currentBitmap);
            drawState = STATE_HISTORY;
            invalidate();
        }
    }

    /**
     * Drops references without pooling them and without notifying listeners.
     */
    public void clearHistory() {
        redoBitmaps.clear();
        undoBitmaps.clear();
        redoPaths.clear();
    }

    /**
     * Closes any open board stroke before clearing paths and history, then binds fresh bitmaps and
     * re-enables input.
     */
    public void resetAll() {
        finishBoardDrawing();
        drawState = STATE_REDRAW;
        clearPaths();
        clearHistory();
        currentBitmap = obtainBitmap(currentCanvas);
        backLayer = obtainBitmap(backCanvas);
        if (boardLayer != null) {
            boardLayer = obtainBitmap(boardCanvas);
        }
        invalidate();
        inputEnabled = true;
        touchEnabled = true;
    }

    public void clearPaths() {
        this.paths.clear();
    }

    /**
     * Stops the cursor timer and any fit animation once the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (matrixAnimator != null) {
            matrixAnimator.cancel();
        }
        disposables.dispose();
    }

    public void setOnDrawingListener(OnDrawingListener onDrawingListener) {
        this.drawingListener = onDrawingListener;
    }

    public void setRedoListener(OnRedoListener redoListener) {
        this.redoListener = redoListener;
    }

    public void setUndoListener(OnUndoListener undoListener) {
        this.undoListener = undoListener;
    }

    public int getPaintType() {
        return paintType;
    }

    public void setPaintType(int paintType) {
        this.paintType = paintType;
    }

    @IntRange(from = 0, to = 255)
    public int getPaintAlpha() {
        return paintAlpha;
    }

    public void setPaintAlpha(@IntRange(from = 0, to = 255) int paintAlpha) {
        this.paintAlpha = paintAlpha;
    }

    @ColorInt
    public int getPaintColor() {
        return paintColor;
    }

    public void setPaintColor(@ColorInt int paintColor) {
        this.paintColor = paintColor;
    }

    @FloatRange(from = 0)
    public float getPaintWidth() {
        return paintWidth;
    }

    public void setPaintWidth(@FloatRange(from = 0) float paintWidth) {
        this.paintWidth = paintWidth;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Animates viewMatrix between two matrices over 200 ms by interpolating all nine values; the
     * start values are copied, so writing viewMatrix during the animation does not move the start.
     */
    private class MatrixAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {
        private static final int ANIMATION_DURATION = 200;

        private float[] startValues = new float[9];

        private float[] endValues = new float[9];

        private float[] currentValues = new float[9];

        public MatrixAnimator(Matrix startMatrix, Matrix endMatrix) {
            this(startMatrix, endMatrix, ANIMATION_DURATION);
        }

        public MatrixAnimator(Matrix startMatrix, Matrix endMatrix, long duration) {
            setFloatValues(0, 1);
            setDuration(duration);
            addUpdateListener(this);
            startMatrix.getValues(startValues);
            endMatrix.getValues(endValues);
        }

        public void setTargets(Matrix startMatrix, Matrix endMatrix) {
            startMatrix.getValues(startValues);
            endMatrix.getValues(endValues);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // At fraction 0.5, a scale entry going from 4 to 3 becomes 3.5.
            float fraction = (Float) animation.getAnimatedValue();
            for (int i = 0, l = currentValues.length; i < l; ++i) {
                currentValues[i] = startValues[i] + (endValues[i] - startValues[i]) * fraction;
            }
            viewMatrix.setValues(currentValues);
            invalidate();
        }
    }

    /**
     * pressedType is STATE_OVERLAY for touch strokes and STATE_CURSOR for board strokes.
     */
    public interface OnDrawingListener {
        void onPathAdded(DrawingPath path);
        void onDrawingStateChanged(boolean pressed, int pressedType);
    }

    public interface OnUndoListener {
        void onUndoStateChanged(boolean enabled);
    }

    public interface OnRedoListener {
        void onRedoStateChanged(boolean enabled);
    }
}
