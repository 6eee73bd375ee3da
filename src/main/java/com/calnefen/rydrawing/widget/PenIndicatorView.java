/*
 * Draws one S-shaped cubic Bézier stroke centred in the view, with a paint whose width, alpha and
 * color callers can change. onLayout works out the curve's endpoints and control points from the
 * measured size and dimension resources. onDraw rebuilds the path from those points on every draw.
 * Each setter changes the shared paint and invalidates the view, so the next draw shows the
 * change.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.utils.PaintUtils;

public class PenIndicatorView extends View {
    private Path path;
    private Paint paint;

    /**
     * Curve coordinates in view pixels; onLayout writes them and onDraw reads them.
     */
    private float startX;
    private float startY;
    private float control1X;
    private float control1Y;
    private float control2X;
    private float control2Y;
    private float endX;
    private float endY;

    public PenIndicatorView(Context context) {
        this(context, null);
    }

    public PenIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = PaintUtils.createPaint();
        PaintUtils.setStrokeStyle(paint);
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(3f);
        path = new Path();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Integer division rounds down, so a width of 601 gives centerX 300, and the curve can sit
        // half a pixel left of the true middle.
        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        startX = centerX - getResources().getDimension(R.dimen.x200);
        startY = centerY;

        endX = centerX + getResources().getDimension(R.dimen.x200);
        endY = centerY;

        // The control points lie on opposite sides of the centre line, one above-left and one
        // below-right, which bends the curve into an S.
        control1X = centerX - getResources().getDimension(R.dimen.x20);
        control1Y = centerY - getResources().getDimension(R.dimen.y70);

        control2X = centerX + getResources().getDimension(R.dimen.x20);
        control2Y = centerY + getResources().getDimension(R.dimen.y70);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clearing the path first matters, because without it each draw would add another curve to
        // the ones already stored.
        path.rewind();
        path.moveTo(startX, startY);
        path.cubicTo(control1X, control1Y, control2X, control2Y, endX, endY);
        canvas.drawPath(path, paint);
    }

    public void setPaintWidth(float penWidth) {
        paint.setStrokeWidth(penWidth);
        invalidate();
    }

    /**
     * Paint.setColor also replaces the alpha, so calling setPaintColor after setPaintAlpha
     * discards the alpha set here.
     */
    public void setPaintAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidate();
    }

    public void setPaintColor(int penColor) {
        paint.setColor(penColor);
        invalidate();
    }
}
