package com.calnefen.rydrawing.widget.pinchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.LinkedList;

/**
 * A note page in the viewer: the note's image over its paper background and stamp, all three
 * fitted into the view and moved together by pinch zoom, drag and double tap. drawMatrix is the
 * user's zoom and pan on top of the fit; at scale 1 the page is shown whole and a drag goes to the
 * parent pager. A single tap is a click. The view carries the note it shows as its extra.
 */
public class PinchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * The user's zoom and pan, applied after the fit of the image into the view.
     */
    public Matrix drawMatrix = new Matrix();

    private Bitmap backgroundBitmap;

    private Bitmap stampBitmap;

    private Object extra;

    private final ScaleGestureDetector scaleDetector;

    private final GestureDetector gestureDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1f) {
                    resetScale();
                } else {
                    scaleBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= 1f) {
                    return false;
                }
                drawMatrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, drags pan the page instead of turning it.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    private float getScale() {
        return MatrixUtil.toValues(drawMatrix)[Matrix.MSCALE_X];
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        drawMatrix.postScale(target / scale, target / scale, focusX, focusY);
        keepInBounds();
        invalidate();
    }

    /**
     * Keeps the zoomed page covering the view: no gap opens at an edge while panning.
     */
    private void keepInBounds() {
        float scale = getScale();
        if (scale <= 1f) {
            drawMatrix.reset();
            return;
        }
        float[] values = MatrixUtil.toValues(drawMatrix);
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        float dx = Math.max(minX, Math.min(0f, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
        float dy = Math.max(minY, Math.min(0f, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
        drawMatrix.postTranslate(dx, dy);
    }

    /**
     * Back to the whole page at scale 1.
     */
    public void resetScale() {
        drawMatrix.reset();
        invalidate();
    }

    /**
     * The user's zoom and pan (scale at index MSCALE_X of its values), copied into out.
     */
    public Matrix getTransformMatrix(Matrix out) {
        if (out == null) {
            out = new Matrix();
        }
        if (out != drawMatrix) {
            out.set(drawMatrix);
        }
        return out;
    }

    private Matrix getLayerMatrix(Matrix out, float width, float height) {
        out.reset();
        RectF bound = MathUtils.obtainRectF(0, 0, width, height);
        RectF viewport = MathUtils.obtainRectF(0, 0, getWidth(), getHeight());
        out.setRectToRect(bound, viewport, Matrix.ScaleToFit.CENTER);
        MathUtils.recycleRectF(viewport);
        MathUtils.recycleRectF(bound);
        out.postConcat(drawMatrix);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            Matrix imageMatrix = MathUtils.obtainMatrix();
            setImageMatrix(getLayerMatrix(imageMatrix, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight()));
            MathUtils.recycleMatrix(imageMatrix);
        }
        // Background, then stamp, then the note's strokes on top.
        drawLayer(canvas, backgroundBitmap);
        drawLayer(canvas, stampBitmap);
        super.onDraw(canvas);
    }

    private void drawLayer(Canvas canvas, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Matrix matrix = getLayerMatrix(MathUtils.obtainMatrix(), bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, matrix, null);
        MathUtils.recycleMatrix(matrix);
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // The page is always placed by its own matrix.
    }

    /**
     * The note's image as shown, or null while none is loaded.
     */
    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        invalidate();
    }

    public Bitmap getStampBitmap() {
        return stampBitmap;
    }

    public void setStampBitmap(Bitmap bitmap) {
        stampBitmap = bitmap;
        invalidate();
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * Pools of rects and matrices for drawing, so onDraw allocates nothing.
     */
    public static class MathUtils {

        private static final LinkedList<RectF> RECT_POOL = new LinkedList<>();

        private static final LinkedList<Matrix> MATRIX_POOL = new LinkedList<>();

        public static synchronized RectF obtainRectF(float left, float top, float right, float bottom) {
            RectF rect = RECT_POOL.isEmpty() ? new RectF() : RECT_POOL.removeFirst();
            rect.set(left, top, right, bottom);
            return rect;
        }

        public static synchronized void recycleRectF(RectF rect) {
            if (rect != null && RECT_POOL.size() < 16) {
                RECT_POOL.add(rect);
            }
        }

        public static synchronized Matrix obtainMatrix() {
            Matrix matrix = MATRIX_POOL.isEmpty() ? new Matrix() : MATRIX_POOL.removeFirst();
            matrix.reset();
            return matrix;
        }

        public static synchronized void recycleMatrix(Matrix matrix) {
            if (matrix != null && MATRIX_POOL.size() < 16) {
                MATRIX_POOL.add(matrix);
            }
        }
    }

    public static class MatrixUtil {

        /**
         * The nine values of the matrix, e.g. [MSCALE_X] is its horizontal scale.
         */
        public static float[] toValues(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            return values;
        }
    }
}
