/*
 * Previews the current tool: either an S-shaped pen stroke across the view centre, or a single dot
 * sized by the eraser width. onLayout sets the curve's end and control points from dimension
 * resources, and onDraw rebuilds the path from them. The setters restyle the paint that the
 * current mode uses.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.PaintUtils;

public class PenIndicatorView extends View {
    private Paint penPaint;
    private Paint eraserPaint;

    private Path path;

    private int centerX;
    private int centerY;


    private float startX;
    private float startY;
    private float control1X;
    private float control1Y;
    private float control2X;
    private float control2Y;
    private float endX;
    private float endY;

    private boolean isEraser;
    private Paint guidePaint;

    public PenIndicatorView(Context context) {
        this(context, null);
    }

    public PenIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * The eraser paint fills, so its stroke width sets the size of the dot that drawPoint draws.
     */
    private void initPaints() {
        penPaint = PaintUtils.createPaint();
        PaintUtils.setStrokeStyle(penPaint);
        penPaint.setColor(Color.BLACK);
        penPaint.setStrokeWidth(5f);
        path = new Path();

        eraserPaint = PaintUtils.createPaint();
        PaintUtils.setFillStyle(eraserPaint);
        eraserPaint.setColor(Color.BLACK);
        eraserPaint.setStrokeWidth(60f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEraser) {
            canvas.drawPoint(centerX, centerY, eraserPaint);
        } else {
            // rewind empties the path but keeps its storage, so the path can be reused on every
            // draw.
            path.rewind();
            path.moveTo(startX, startY);
            path.cubicTo(control1X, control1Y, control2X, control2Y, endX, endY);
            canvas.drawPath(path, penPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The centre is an integer: a 301 px wide view gives 150. The ends sit x200 to either
        // side, and the controls sit x20 inward and x70 above on the left and below on the right,
        // which forms the S bend.
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        startX = centerX - getResources().getDimension(R.dimen.x200);
        startY = centerY;
        endX = centerX + getResources().getDimension(R.dimen.x200);
        endY = centerY;
        control1X = centerX - getResources().getDimension(R.dimen.x20);
        control1Y = centerY - getResources().getDimension(R.dimen.x70);
        control2X = centerX + getResources().getDimension(R.dimen.x20);
        control2Y = centerY + getResources().getDimension(R.dimen.x70);
    }

    public void setPaintAlpha(int alpha) {
        if (isEraser) {
            return;
        }
        penPaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * Ignored in eraser mode. Paint.setColor also replaces the alpha, so a custom alpha must be
     * set with setPaintAlpha after this call.
     */
    public void setPaintColor(int color) {
        if (isEraser) {
            return;
        }
        penPaint.setColor(color);
        invalidate();
    }

    public void setPaintWidth(float width) {
        if (isEraser) {
            eraserPaint.setStrokeWidth(width);
        } else {
            penPaint.setStrokeWidth(width);
        }
        invalidate();
    }

    /**
     * Does not invalidate; the new mode appears on the next redraw, such as the one setPaintWidth
     * triggers.
     */
    public void setIsEraser(boolean isEraser) {
        this.isEraser = isEraser;
    }
}
