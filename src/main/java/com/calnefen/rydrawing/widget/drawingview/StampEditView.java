/*
 * Edits stamps, which are bitmaps each with their own matrix, on a 1080×1512 page drawn between a
 * background and a foreground. canvasMatrix maps page units to the view, and inverseMatrix maps
 * touches back for hit tests. ACTION_DOWN picks the topmost stamp under the finger and raises it,
 * or arms the selected stamp's close or ctrl handle. Moves either scale and rotate around the
 * stamp centre through the ctrl handle or drag the selection by the finger centroid, and ACTION_UP
 * deletes through the close handle. Pinches and two-finger turns reach the selection through
 * ScaleGestureDetector and MultiTouchHelper callbacks.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.PaintUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.helpers.MultiTouchHelper;

import java.util.ArrayList;

public class StampEditView extends View implements View.OnTouchListener,
    ScaleGestureDetector.OnScaleGestureListener, MultiTouchHelper.RotationListener {

    private static final String TAG = "StampEditView";
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Bit of interactionFlags marking that the current touch began on a handle of the selected
     * stamp.
     */
    private static final int FLAG_CLOSE_PRESSED = 0x0001;
    /**
     * Handle hit sizes, passed to Stamp along with touch points already mapped into page units.
     */
    private static final int CLOSE_HIT_WIDTH = 66;
    private static final int CLOSE_HIT_HEIGHT = 66;
    /**
     * Half sizes of the drawn handle icons, which are centred on the stamp's top-left and
     * bottom-right corners.
     */
    private static final int CLOSE_ICON_HALF_WIDTH = 33;
    private static final int CLOSE_ICON_HALF_HEIGHT = 33;

    private static final int FLAG_CTRL_PRESSED = 0x0002;
    private static final int CTRL_HIT_WIDTH = 66;
    private static final int CTRL_HIT_HEIGHT = 66;
    private static final int CTRL_ICON_HALF_WIDTH = 33;
    private static final int CTRL_ICON_HALF_HEIGHT = 33;

    public static final float FIT_RATIO = 0.98f;

    private Bitmap background;
    private Bitmap foreground;

    private int pointerCount;
    private boolean dragStarted;
    private float centerX;
    private float centerY;
    private float lastCenterX;
    private float lastCenterY;

    /**
     * Sets the draw order: later entries are drawn over earlier ones, so the last entry is the
     * topmost stamp.
     */
    private ArrayList<Stamp> stamps;
    private Stamp selected;

    private ScaleGestureDetector scaleDetector;
    private Matrix canvasMatrix;
    private Matrix inverseMatrix;

    private Paint bitmapPaint;
    private Paint outlinePaint;
    private Drawable closeIcon;
    private Drawable ctrlIcon;

    private int interactionFlags;
    /**
     * The stamp that was selected when a handle was pressed. A handle action applies only while
     * this stamp is still the selected one.
     */
    private Stamp interactedStamp;
    private Paint debugPaint;

    /**
     * lastTouch and rotationCenter are in view pixels, unlike the page-unit points used for hit
     * tests.
     */
    private PointF lastTouch;
    private PointF rotationCenter;
    private int rotationAngle;
    private MultiTouchHelper mMultiTouchHelper;

    public StampEditView(Context context) {
        this(context, null);
    }

    public StampEditView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StampEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(context, this);
        mMultiTouchHelper = new MultiTouchHelper(this);

        canvasMatrix = new Matrix();
        inverseMatrix = new Matrix();
        stamps = new ArrayList<>();

        outlinePaint = PaintUtils.createPaint();
        outlinePaint.setStrokeWidth(PaintUtils.dpToPx(2f));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(getResources().getColor(R.color.color_4896ff));

        bitmapPaint = BitmapUtils.createPaint();
        closeIcon = getResources().getDrawable(R.drawable.stamp_close, null);
        ctrlIcon = getResources().getDrawable(R.drawable.stamp_ctrl, null);
    }

    /**
     * A change in finger count re-seeds the reference centroid, so adding or lifting a finger does
     * not make the stamp jump.
     */
    private void updateCentroid(MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        float sumX = 0.0f;
        float sumY = 0.0f;

        for (int i = 0; i < pointerCount; ++i) {
            sumX += motionEvent.getX(i);
            sumY += motionEvent.getY(i);
        }

        this.centerX = sumX / pointerCount;
        this.centerY = sumY / pointerCount;

        if (pointerCount != this.pointerCount) {
            this.dragStarted = false;
            this.lastCenterX = this.centerX;
            this.lastCenterY = this.centerY;

            this.pointerCount = pointerCount;
        }
    }

    private void clearClosePressed() {
        interactionFlags &= ~FLAG_CLOSE_PRESSED;
        interactedStamp = null;
    }

    private void clearCtrlPressed() {
        interactionFlags &= ~FLAG_CTRL_PRESSED;
        rotationCenter = null;
        interactedStamp = null;
        invalidate();
    }

    private double distance(PointF a, PointF b) {
        float dx = Math.abs(a.x - b.x);
        float dy = Math.abs(a.y - b.y);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Moves the selection by the centroid change since the previous move event, then makes the
     * current centroid the next reference.
     */
    private void translateSelected() {
        if (selected == null) {
            return;
        }
        float dx = centerX - lastCenterX;
        float dy = centerY - lastCenterY;

        if (!dragStarted) {
            dragStarted = isDragValid(dx, dy);
        }

        if (dragStarted) {
            selected.translate(dx, dy);
            invalidate();
        }

        lastCenterX = centerX;
        lastCenterY = centerY;
    }

    private boolean scaleAndRotateSelected(MotionEvent event) {
        // Only a one-finger move that began on the selected stamp's ctrl handle scales and
        // rotates. Otherwise the ctrl state is cleared, and returning false lets onTouch drag
        // instead.
        if (selected != null && interactedStamp == selected && isCtrlPressed() && event.getPointerCount() <= 1) {
            Stamp stamp = selected;
            PointF curPoint = new PointF(event.getX(), event.getY());

            double lastDist = distance(rotationCenter, lastTouch);
            double curDist = distance(rotationCenter, curPoint);
            // Scale is the ratio of distances from the centre. With the centre at (0,0), a move
            // from (100,0) to (150,0) scales by 1.5.
            double scaleBy = curDist / lastDist;
            stamp.scale((float) scaleBy);

            double lastDist2 = distance(rotationCenter, lastTouch);
            double distBetween = distance(lastTouch, curPoint);
            double curDist2 = distance(rotationCenter, curPoint);

            // Law of cosines, clamped so rounding never pushes acos out of its domain
            double cos = (lastDist2 * lastDist2 + curDist2 * curDist2 - distBetween * distBetween) / (2 * lastDist2 * curDist2);
            // A zero distance makes cos NaN or infinite, which this also maps to 0 degrees. For a
            // move from (100,0) to (0,100) around (0,0), sides of 100, 100 and 141.4 give cos 0,
            // which is 90 degrees.
            if (cos >= 1 || Double.isNaN(cos)) {
                cos = 1;
            } else if (cos < -1) {
                cos = -1;
            }
            double angle = toDegrees(Math.acos(cos));

            PointF lastVec = new PointF(lastTouch.x - rotationCenter.x,
                lastTouch.y - rotationCenter.y);
            PointF curVec = new PointF(curPoint.x - rotationCenter.x, curPoint.y - rotationCenter.y);
            // acos gives only the size of the angle, and the sign of the two vectors' cross
            // product sets its direction. In the example above the cross product is 100·100 − 0·0
            // > 0, so the angle stays positive.
            if (lastVec.x * curVec.y - lastVec.y * curVec.x < 0) {
                angle = -angle;
            }

            stamp.rotate((float) angle);
            // The next move measures from this point, so scale and angle are applied in small
            // steps that compound.
            lastTouch = curPoint;
            invalidate();
            return true;
        }
        clearCtrlPressed();
        return false;
    }

    private boolean isDragValid(float dx, float dy) {
        return Math.sqrt(dx * dx + dy * dy) >= 0.0 && selected != null;
    }

    private boolean isClosePressed() {
        return (interactionFlags & FLAG_CLOSE_PRESSED) != 0;
    }

    private boolean isCtrlPressed() {
        return (interactionFlags & FLAG_CTRL_PRESSED) != 0;
    }

    private void handleTouchDown(MotionEvent event) {
        // The touch is mapped into page units so it can be compared with stamp bounds and handle
        // rects.
        float[] point = new float[]{event.getX(), event.getY()};
        inverseMatrix.mapPoints(point);

        final float x = point[0];
        final float y = point[1];
        final Stamp prevSelected = selected;
        boolean selectedChanged = selected != null;

        // The selected stamp's handles are tested before any stamp body, so they win even where
        // another stamp lies over them.
        if (selected != null) {
            if (selected.hitCloseRect(CLOSE_HIT_WIDTH, CLOSE_HIT_HEIGHT, x, y)) {
                setClosePressed();
                return;
            } else if (selected.hitCtrlRect(CTRL_HIT_WIDTH, CTRL_HIT_WIDTH, x, y)) {
                PointF mappedCenter = selected.getMappedCenter();
                float[] centerPoint = new float[]{mappedCenter.x, mappedCenter.y};
                canvasMatrix.mapPoints(centerPoint);
                // The stamp centre is mapped from page units into view pixels, the space later
                // move events arrive in.
                rotationCenter = new PointF(centerPoint[0], centerPoint[1]);
                lastTouch = new PointF(event.getX(), event.getY());
                setCtrlPressed();
                invalidate();
                return;
            }
        }

        Stamp tapped = null;
        // Scanning from the end makes the topmost stamp under the finger win.
        int index = stamps.size() - 1;
        for (; index >= 0; --index) {
            Stamp tmp = stamps.get(index);
            if (tmp.contains(x, y)) {
                tapped = tmp;
                break;
            }
        }

        // The tapped stamp is moved to the end of the list so it draws on top.
        if (tapped != null && index < stamps.size() - 1) {
            stamps.remove(index);
            stamps.add(tapped);
        }

        // A tap on an empty part of the page keeps the current selection.
        if (tapped != null) {
            selected = tapped;
        }
        // True when a stamp is picked while none was selected, or when a tap misses while one is
        // selected.
        if (selectedChanged == (tapped == null)) {
            invalidate();
        }
        if (prevSelected != null && tapped != null && prevSelected != tapped) {
            invalidate();
        }
    }

    public static double toDegrees(double radian) {
        // Radians times 180/π, so π/2 gives 90.
        return radian * 180.0D / 3.141592653589793D;
    }

    private void setClosePressed() {
        interactionFlags |= FLAG_CLOSE_PRESSED;
        interactedStamp = selected;
    }

    private void setCtrlPressed() {
        interactionFlags |= FLAG_CTRL_PRESSED;
        interactedStamp = selected;
    }

    @Override
    public void onRotate(float angle, float focusX) {
        if (selected == null) {
            return;
        }
        selected.rotate(angle);
        invalidate();
    }

    /**
     * Add a stamp to the upper most layer
     *
     * @param stamp the stamp to add
     */
    public void addStamp(Stamp stamp) {
        insertStamp(stamp, true, true);
    }

    /**
     * The new stamp is added on top, but whichever stamp ends up selected is then moved to the
     * end. For example, with [A, B] and B selected, inserting C without selecting it gives [A, C,
     * B].
     */
    public void insertStamp(Stamp stamp, boolean selectAfterInsert, boolean invalidateAfterInsert) {
        stamps.add(stamp);
        if (selectAfterInsert) {
            selected = stamp;
        }

        if (selected != null && stamps.indexOf(selected) != stamps.size() - 1) {
            stamps.remove(selected);
            stamps.add(selected);
        }

        if (invalidateAfterInsert) {
            invalidate();
        }
    }

    /**
     * Draws only the stamps, in list order with their own matrices, onto a transparent page-size
     * bitmap. The background, foreground and selection handles are left out.
     */
    public Bitmap renderToBitmap() {
        Bitmap bitmap = Bitmap
            .createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        for (Stamp stamp : stamps) {
            if (stamp.getBitmap() != null) {
                canvas.drawBitmap(stamp.getBitmap(), stamp.getMatrix(), null);
            }
        }

        return bitmap;
    }

    public Bitmap getBackgroundBitmap() {
        return background;
    }

    @Nullable
    public Stamp getSelected() {
        return selected;
    }

    public ArrayList<Stamp> getStamps() {
        return this.stamps;
    }

    public void deleteSelected() {
        if (selected != null) {
            stamps.remove(selected);
            // The new topmost stamp becomes selected, or nothing is selected when the list is
            // empty.
            selected = stamps.isEmpty() ? null : stamps.get(stamps.size() - 1);
            invalidate();
        }
    }

    /**
     * Deletes only if the stamp the close handle was pressed on is still selected; the flag is
     * cleared either way.
     */
    public void deleteIfClosePressed() {
        if (interactedStamp == selected) {
            deleteSelected();
        }
        clearClosePressed();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.concat(canvasMatrix);
        // Everything drawn below is in page units and clipped to the page.
        canvas.clipRect(0, 0, 1080, 1512);

        if (background != null) {
            canvas.drawBitmap(background, 0f, 0f, bitmapPaint);
        }

        for (Stamp stamp : stamps) {
            if (stamp == selected) {
                // Outline pass, drawn before the bitmap so the bitmap covers the stroke's inner
                // half where it is opaque. The stamp matrix is applied and its scale undone, so
                // the stroke width stays the same at any stamp size. The rect is enlarged by that
                // scale so it still fits: a 200×100 bitmap at scale 2 gets a 400×200 rect at net
                // scale 1.
                Matrix cm = selected.getMatrix();
                canvas.save();
                canvas.concat(cm);
                float scale = stamp.getScaleFactor();
                float inverseScale = 1 / scale;
                canvas.scale(inverseScale, inverseScale);

                RectF bitmapRect = stamp.getBitmapRect();
                canvas
                    .drawRect(0, 0, bitmapRect.width() * scale, bitmapRect.height() * scale,
                        outlinePaint);
                canvas.restore();
            }

            if (stamp.getBitmap() != null && !stamp.getBitmap().isRecycled()) {
                canvas.drawBitmap(stamp.getBitmap(), stamp.getMatrix(), bitmapPaint);
            }

            if (stamp == selected) {
                Matrix cm = selected.getMatrix();
                canvas.save();
                canvas.concat(cm);
                float scale = stamp.getScaleFactor();
                float inverseScale = 1 / scale;
                canvas.scale(inverseScale, inverseScale);

                RectF bitmapRect = stamp.getBitmapRect();
                // Handles are drawn over the bitmap at a fixed size whatever the stamp scale:
                // close on the top-left corner, ctrl on the bottom-right.
                if (!bitmapRect.isEmpty()) {
                    float width = bitmapRect.width() * scale;
                    float height = bitmapRect.height() * scale;

                    closeIcon.setBounds(-CLOSE_ICON_HALF_WIDTH, -CLOSE_ICON_HALF_HEIGHT,
                        CLOSE_ICON_HALF_WIDTH, CLOSE_ICON_HALF_HEIGHT);
                    closeIcon.draw(canvas);

                    ctrlIcon.setBounds((int) width - CTRL_ICON_HALF_WIDTH,
                        (int) height - CTRL_ICON_HALF_HEIGHT, (int) width + CTRL_ICON_HALF_WIDTH,
                        (int) height + CTRL_ICON_HALF_HEIGHT);
                    ctrlIcon.draw(canvas);
                }
                canvas.restore();
            }
        }

        // The foreground is drawn over every stamp.
        if (foreground != null) {
            canvas.drawBitmap(foreground, 0f, 0f, bitmapPaint);
        }

        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        canvasMatrix.reset();

        float scale;
        float offsetX;

        if (UiUtils.isLargeScreen(getContext().getResources())) {
            // On large screens the page takes two thirds of the width, with a sixth on each side:
            // a 1620 px wide view gives scale 1.0 and offsetX 270. The width*2/3 step uses integer
            // math, so a 1000 px view gives 666/1080.
            scale = getMeasuredWidth() * 2 / 3 / 1080f;
            offsetX = getMeasuredWidth() / 6f;
        } else {
            // Otherwise the page spans the full width; for example, 720 px gives a scale of about
            // 0.667.
            scale = getMeasuredWidth() / 1080f;
            offsetX = 0;
        }

        canvasMatrix.preScale(scale, scale);
        canvasMatrix.postTranslate(offsetX, getPaddingTop());

        inverseMatrix.reset();
        // Kept in step with canvasMatrix so handleTouchDown can map touches into page units.
        canvasMatrix.invert(inverseMatrix);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // Returning false when nothing is selected makes the detector keep measuring from the
        // earlier span, so the factor builds up until a stamp is selected.
        if (selected == null) {
            return false;
        }
        float scale = scaleGestureDetector.getScaleFactor();
        // The factor is per event and compounds with the stamp's earlier scale.
        selected.scale(scale);
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Both detectors see every event before the switch, so a pinch or turn also drags the
        // selection through the centroid.
        scaleDetector.onTouchEvent(event);
        mMultiTouchHelper.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                break;

            case MotionEvent.ACTION_UP:
                // Delete fires only when the finger is released with no move in between, because
                // any move clears the close flag.
                if (isClosePressed()) {
                    deleteIfClosePressed();
                }
                if (isCtrlPressed()) {
                    clearCtrlPressed();
                }
                // Zero forces the next gesture to re-seed the centroid.
                this.pointerCount = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (isClosePressed()) {
                    clearClosePressed();
                }
                // A ctrl-handle drag takes the move, so no drag is applied.
                if (scaleAndRotateSelected(event)) {
                    return true;
                }

                updateCentroid(event);
                translateSelected();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Unlike deleteSelected, removing the selected stamp leaves nothing selected.
     */
    public void removeStamp(Stamp stamp) {
        stamps.remove(stamp);
        if (selected == stamp) {
            selected = null;
        }
        invalidate();
    }

    /**
     * Also zeroes rotationAngle, which counts the quarter turns made by rotateSelected90.
     */
    public void resetSelectedTransform() {
        if (selected == null) {
            return;
        }
        rotationAngle = 0;
        selected.resetTransform();
        invalidate();
    }

    /**
     * A null bitmap is ignored and the previous background stays.
     */
    public void setBackground(Bitmap background) {
        if (background == null) {
            return;
        }
        this.background = background;
        invalidate();
    }

    public void setForeground(Bitmap foreground) {
        this.foreground = foreground;
        invalidate();
    }

    /**
     * The list is kept by reference, and the topmost stamp becomes selected. An empty list clears
     * the current selection.
     */
    public void setStamps(ArrayList<Stamp> stamps) {
        this.stamps = stamps;
        if (!ListUtils.isEmpty(this.stamps)) {
            this.selected = this.stamps.get(this.stamps.size() - 1);
        } else {
            this.selected = null;
        }
        invalidate();
    }


    /**
     * Turns a further 90 degrees on top of the stamp's current rotation. rotationAngle tracks only
     * these quarter turns, modulo 360.
     */
    public void rotateSelected90() {
        if (selected == null) {
            return;
        }
        selected.rotate(90);
        rotationAngle = (rotationAngle + 90) % 360;
        invalidate();
    }
}
