/*
 * Shows its drawable through a matrix that first center-fits the content into the view and then
 * applies the public contentMatrix. Optional background and stamp bitmaps are drawn beneath the
 * drawable with the same composition, so all three layers stay aligned when contentMatrix changes.
 * Each onDraw rebuilds the image matrix, draws the background and then the stamp clipped to a
 * rounded rectangle, and lets the superclass draw the drawable last, on top. Matrices and rects
 * come from the PinchImageView.MathUtils pool and are handed back after use.
 */
package com.calnefen.rydrawing.widget.pinchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * PreImageView which can show background and stamps.
 */
public class PreImageView extends AppCompatImageView {
    private Bitmap stampBitmap;
    /**
     * Applied after the fit matrix through postConcat, so its values act in view coordinates.
     * Changing it does not redraw by itself; callers must invalidate for the change to show.
     */
    public Matrix contentMatrix = new Matrix();
    private Bitmap backgroundBitmap;
    /**
     * Four x/y radius pairs, one per corner as Path.addRoundRect expects, giving every corner a 15
     * px radius.
     */
    private float[] cornerRadii = new float[]{15, 15, 15, 15, 15, 15, 15, 15};

    public PreImageView(Context context) {
        super(context);
        initView();
    }

    public PreImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PreImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Center-fit for a bitmap: the scale is the smaller of the width and height ratios and the
     * leftover space is split evenly. For example, a 200x100 bitmap in a 400x400 view scales by 2
     * to 400x200 and shifts down 100. The passed matrix is reset and reused, or a new one is made
     * when it is null.
     */
    private Matrix computeBitmapFitMatrix(Matrix out, Bitmap bitmap) {
        out = out == null ? new Matrix() : out;

        out.reset();

        RectF drawableBound = PinchImageView.MathUtils.obtainRectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF viewport = PinchImageView.MathUtils.obtainRectF(0, 0, getWidth(), getHeight());

        out.setRectToRect(drawableBound, viewport, Matrix.ScaleToFit.CENTER);

        PinchImageView.MathUtils.recycleRectF(viewport);
        PinchImageView.MathUtils.recycleRectF(drawableBound);

        return out;
    }

    private void initView() {
        // PreImageView 永远使用 Matrix，不受 scaleType 影响
        super.setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * The fit comes first and contentMatrix is concatenated after it, so a pan or zoom in
     * contentMatrix moves this bitmap exactly as getFittedMatrix moves the drawable.
     */
    public Matrix getBitmapMatrix(Matrix out, Bitmap bitmap) {
        out = computeBitmapFitMatrix(out, bitmap);
        out.postConcat(contentMatrix);
        return out;
    }

    public Matrix getFittedMatrix(Matrix out) {
        out = computeDrawableFitMatrix(out);
        out.postConcat(contentMatrix);
        return out;
    }

    /**
     * Compute matrix which used to fit drawable to view.
     *
     * @param out return matrix
     * @return {@link Matrix}
     */
    public Matrix computeDrawableFitMatrix(Matrix out) {
        out = out == null ? new Matrix() : out;
        out.reset();

        // Needs a drawable to be set, since getDrawable() is read without a null check; onDraw
        // only reaches this when one exists.
        RectF drawableBound = PinchImageView.MathUtils.obtainRectF(
                0,
                0,
                getDrawable().getIntrinsicWidth(),
                getDrawable().getIntrinsicHeight());
        RectF viewport = PinchImageView.MathUtils.obtainRectF(0, 0, getWidth(), getHeight());

        out.setRectToRect(drawableBound, viewport, Matrix.ScaleToFit.CENTER);

        PinchImageView.MathUtils.recycleRectF(viewport);
        PinchImageView.MathUtils.recycleRectF(drawableBound);

        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.addRoundRect(rect, cornerRadii,
                Path.Direction.CW);

        Matrix matrix = PinchImageView.MathUtils.obtainMatrix();
        if (getDrawable() != null) {
            // Recomputed on every draw, so a new view size or contentMatrix value takes effect on
            // the next frame without a separate hook.
            setImageMatrix(getFittedMatrix(matrix));
        }

        if (backgroundBitmap != null) {
            Matrix bitmapMatrix = getBitmapMatrix(PinchImageView.MathUtils.obtainMatrix(), backgroundBitmap);
            // The clip is applied without save and restore, so once a bitmap is drawn it also
            // limits the stamp and the drawable painted by super.onDraw to the rounded rectangle.
            canvas.clipPath(path);
            canvas.drawBitmap(backgroundBitmap, bitmapMatrix, null);
            PinchImageView.MathUtils.recycleMatrix(bitmapMatrix);
        }

        if (stampBitmap != null) {
            Matrix bitmapMatrix = getBitmapMatrix(PinchImageView.MathUtils.obtainMatrix(), stampBitmap);
            canvas.clipPath(path);
            canvas.drawBitmap(stampBitmap, bitmapMatrix, null);
            PinchImageView.MathUtils.recycleMatrix(bitmapMatrix);
        }

        PinchImageView.MathUtils.recycleMatrix(matrix);
        super.onDraw(canvas);
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
        invalidate();
    }

    public void setStampBitmap(Bitmap bitmap) {
        stampBitmap = bitmap;
        invalidate();
    }
}
