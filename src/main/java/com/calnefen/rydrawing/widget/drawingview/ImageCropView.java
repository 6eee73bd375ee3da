/*
 * Shows a background bitmap that the user can pan, pinch-zoom and rotate under a fixed page border
 * and foreground overlay, and renders the framed result as a 1080×1512 page bitmap. onLayout
 * derives a fit scale and margins from the view width. That base transform places the foreground
 * directly and, with a centring shift, the background. Gestures only change userMatrix, which is
 * applied after backgroundMatrix both on screen and in cropBitmap, so the crop matches what lies
 * inside the border. Moves go through updateCentroid then translateByDrag, and pinches reach
 * onScale through the ScaleGestureDetector.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LogUtils;

public class ImageCropView extends View implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "ImageCropView";

    private Bitmap background;

    public static final float FIT_RATIO = 0.98f;

    private Bitmap foreground;

    /**
     * View pixels per page unit, reduced by FIT_RATIO and set in onLayout; it stays 0 until the
     * first layout.
     */
    private float scale;
    private Paint borderPaint;
    private float offsetX;
    private float offsetY;
    private RectF rect;
    private float[] matrixValues;
    private Matrix foregroundMatrix;
    private Matrix backgroundMatrix;
    /**
     * The gesture transform in bitmap space, applied after backgroundMatrix; gestures change only
     * this matrix.
     */
    private Matrix userMatrix;

    private int rotation;

    /**
     * The pointer count from the previous move. A change re-seeds the last centroid, and the 0 set
     * on ACTION_UP forces that re-seed on the next gesture.
     */
    private int pointerCount;
    private boolean dragStarted;
    private float centerX;
    private float centerY;
    private float lastCenterX;
    private float lastCenterY;
    private ScaleGestureDetector scaleDetector;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
        LogUtils.debug(TAG, "ImageCropView: ");

        scaleDetector = new ScaleGestureDetector(context, this);

        foregroundMatrix = new Matrix();
        backgroundMatrix = new Matrix();
        userMatrix = new Matrix();
        matrixValues = new float[9];

        rect = new RectF();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.x4));
        borderPaint.setColor(getResources().getColor(R.color.color_4896ff));
    }

    /**
     * Averages all pointer positions. When the finger count changes, the reference centroid is
     * reset so the jump is not read as a drag: one finger at (100,100) plus a second landing at
     * (300,100) moves the centroid to (200,100), which would otherwise pan by 100.
     */
    private void updateCentroid(MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        float sumX = 0.0f;
        float sumY = 0.0f;

        for (int i = 0; i < pointerCount; ++i) {
            sumX += motionEvent.getX(i);
            sumY += motionEvent.getY(i);
        }

        centerX = sumX / pointerCount;
        centerY = sumY / pointerCount;

        if (pointerCount != this.pointerCount) {
            this.dragStarted = false;
            lastCenterX = centerX;
            lastCenterY = centerY;

            this.pointerCount = pointerCount;
        }
    }

    private void translateByDrag() {
        float dx = centerX - lastCenterX;
        float dy = centerY - lastCenterY;

        if (!dragStarted) {
            dragStarted = isMoveSignificant(dx, dy);
        }

        if (dragStarted) {
            // Page units, like the bitmap: the view's move is divided by the fit scale.
            userMatrix.postTranslate(dx / scale, dy / scale);
            invalidate();
        }

        lastCenterX = centerX;
        lastCenterY = centerY;
    }

    private void centerBackground() {
        applyBaseTransform(backgroundMatrix);
        if (background != null) {
            // The shift is multiplied by scale because it comes after the base scale. For example,
            // an 880-wide bitmap at scale 0.5 shifts by (1080-880)/2*0.5 = 50 view pixels, and a
            // bitmap wider than the page gets a negative shift.
            float centerX = scale * (1080 - background.getWidth()) / 2;
            float centerY = scale * (1512 - background.getHeight())/ 2;
            backgroundMatrix.postTranslate(centerX, centerY);
        }
    }

    private void applyBaseTransform(Matrix matrix) {
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
    }

    private boolean isMoveSignificant(float x, float y) {
        return Math.sqrt(x * x + y * y) >= 0.0;
    }

    /**
     * Reads the x scale entry of userMatrix. After rotate90 this entry also carries the rotation's
     * cosine, so it is 0 at 90 degrees.
     */
    private float getScale() {
        userMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Renders at page size with no view scale: the centring shift, then userMatrix. This is the
     * chain backgroundMatrix and onDraw use, minus the base scale and margins, so the output
     * matches the area inside the on-screen border. Uncovered areas stay white.
     */
    public Bitmap cropBitmap() {
        if (background == null) {
            return null;
        }
        Bitmap snapShot = Bitmap.createBitmap(1080, 1512,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapShot);
        canvas.drawColor(getResources().getColor(R.color.white));
        Matrix matrix = new Matrix();
        float center = (1080 - background.getWidth()) / 2f;
        float center2 = (1512 - background.getHeight()) / 2f;
        matrix.postTranslate(center, center2);
        LogUtils.debug(TAG, "crop: offsetX" + center + "offsetY" + center2);
        canvas.save();
        canvas.concat(matrix);
        canvas.concat(userMatrix);
        canvas.drawBitmap(background, 0f, 0f, null);
        canvas.restore();
        return snapShot;
    }

    public void resetTransform() {
        rotation = 0;
        userMatrix.reset();
        invalidate();
    }

    /**
     * Each call turns a further 90 degrees about the bitmap centre, but userMatrix is reset first.
     * Any pan or zoom is dropped and only the total rotation is kept.
     */
    public void rotate90() {
        if (background == null) {
            return;
        }
        rotation = (rotation + 90) % 360;
        userMatrix.reset();
        userMatrix.postRotate(rotation, background.getWidth() / 2f, background.getHeight() / 2f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (background != null) {
            canvas.save();
            // Apply base transform (offset from the center, scaled to fit the canvas)
            canvas.concat(backgroundMatrix);
            // Apply user transforms (rotate, translate, zoom) on the bitmap
            canvas.concat(userMatrix);
            canvas.drawBitmap(background, 0f, 0f, null);
            canvas.restore();
        }

        if (foreground != null) {
            canvas.save();
            // Apply base transform (offset from the center, scaled to fit the canvas)
            canvas.concat(foregroundMatrix);
            // The border traces the page rectangle and is drawn first, so opaque parts of the
            // foreground cover it.
            canvas.drawRect(0f, 0f, 1080f, 1512f, borderPaint);
            canvas.drawBitmap(foreground, 0f, 0f, null);
            canvas.restore();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.debug(TAG, "onLayout: ");
        // For a 540 px wide view, viewScale is 0.5, scale is 0.49, offsetX is 5.4 and offsetY is
        // 7.56. The 1080-unit page then spans 529.2 px, with 5.4 px on each side.
        float viewScale = (float) getMeasuredWidth() / 1080f;
        scale = viewScale * FIT_RATIO;
        offsetX = 1080f * viewScale * (1f - FIT_RATIO) / 2f;
        offsetY = viewScale * 1512f * (1f - FIT_RATIO) / 2f;
        applyBaseTransform(foregroundMatrix);
        // Both matrices depend on scale. A background set before the first layout is centred with
        // scale 0, so this call is what places it.
        centerBackground();
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scale = scaleGestureDetector.getScaleFactor();
        LogUtils.debug(TAG, "onScale: " + scale);
        // The focus is mapped through the inverse of backgroundMatrix into the space userMatrix
        // outputs to. Scaling about that point keeps the image point under the fingers still on
        // screen, and each per-event factor multiplies into the earlier zoom.
        float[] focus = {scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY()};
        Matrix inverse = new Matrix();
        backgroundMatrix.invert(inverse);
        inverse.mapPoints(focus);
        userMatrix.postScale(scale, scale, focus[0], focus[1]);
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
    public boolean onTouch(View v, MotionEvent event) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // The detector sees every event, so a two-finger move both zooms in onScale and pans by
        // the centroid below.
        scaleDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                this.pointerCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                updateCentroid(event);
                translateByDrag();
                // We listen for both pan and scale gestures
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A null bitmap is ignored and the previous image stays. userMatrix is not reset, so earlier
     * gestures still apply to the new bitmap.
     */
    public void setBackground(Bitmap background) {
        if (background == null) {
            return;
        }
        LogUtils.debug(TAG, "setBackground: ");
        this.background = background;
        centerBackground();
        invalidate();
    }

    /**
     * Null hides both the overlay and the page border.
     */
    public void setForeground(Bitmap foreground) {
        this.foreground = foreground;
        invalidate();
    }

}
