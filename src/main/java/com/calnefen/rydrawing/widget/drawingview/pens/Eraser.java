/*
 * Erases along the pointer path with a paint whose DST_OUT transfer mode removes destination
 * pixels under the stroke instead of adding colour. drawMoveSegment draws each move as a quadratic
 * curve between midpoints of raw points, chaining segments through the path's current point.
 * endStroke closes the gap to the last raw point or stamps a dot. Width always comes from the
 * path's paint width.
 */
package com.calnefen.rydrawing.widget.drawingview.pens;

import androidx.annotation.NonNull;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.PaintUtils;

public class Eraser extends BasePen {
    private static final String TAG = "Eraser";

    /**
     * Reused for each segment and rewound after each draw, so it holds at most one segment at a
     * time.
     */
    private Path path = new Path();
    private Paint eraserPaint = PaintUtils.createPaint();

    public Eraser() {
        PaintUtils.applyPaint(eraserPaint, Color.TRANSPARENT, 0xff, 60f, false);
        // DST_OUT scales destination alpha down by the source alpha, so opaque strokes clear
        // pixels to transparent.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public RectF drawDot(Point point, float strokeWidth, Canvas canvas) {
        // Stamps a single erase point; the rectangle is the strokeWidth square around it.
        float radius = strokeWidth / 2f;

        eraserPaint.setStrokeWidth(strokeWidth);
        canvas.drawPoint(point.x, point.y, eraserPaint);
        return new RectF(point.x - radius, point.y - radius, point.x + radius,
                point.y + radius);
    }

    @Override
    public RectF drawMoveSegment(@NonNull Point currentPoint, @NonNull DrawingPath drawingPath,
                                 @NonNull Canvas canvas, boolean isMaster) {
        RectF drawedRect = new RectF();
        Point lastPoint = drawingPath.getLastPoint();
        int pointCount = drawingPath.getPointCount();

        // With no previous point the stroke restarts, and beginStroke's rectangle is returned.
        if (lastPoint == null) {
            android.util.Log.e(TAG, "last point is null pointer");
            applyPathSettings(drawingPath);
            return beginStroke(currentPoint, drawingPath, isMaster);
        }

        // Moves of 1 unit or less are dropped without being recorded, so the next sample is
        // measured against the same last point.
        if (!(currentPoint.distanceTo(lastPoint) > 1f)) {
            return drawedRect;
        }

        Point endPoint;
        Point startPoint = lastPoint;
        // The first move draws a straight line to the midpoint. Later moves draw a curve from the
        // stored midpoint to the new midpoint, with the last raw point as control. Example: last
        // (10,0), new (10,10) and stored (5,0) draw (5,0)→(10,5), bent toward (10,0).
        if (pointCount == 1) {
            endPoint = midpoint(lastPoint, currentPoint);

            path.moveTo(lastPoint.x, lastPoint.y);
            path.lineTo(endPoint.x, endPoint.y);

            // The stored current point becomes the start of the next segment.
            drawingPath.setCurrentPoint(endPoint);
        } else {
            Point currentMidPoint = drawingPath.getCurrentPoint();
            startPoint = currentMidPoint;
            path.moveTo(currentMidPoint.x, currentMidPoint.y);

            endPoint = midpoint(lastPoint, currentPoint);
            path.quadTo(lastPoint.x, lastPoint.y, endPoint.x, endPoint.y);

            drawingPath.setCurrentPoint(endPoint);
        }

        // Added only after the curve has used lastPoint as its control.
        drawingPath.addPoint(currentPoint);

        eraserPaint.setStrokeWidth(drawingPath.getPaintWidth());
        canvas.drawPath(path, eraserPaint);

        path.rewind();

        // Bounds use the segment start, the last raw point and the new midpoint, padded by the full
        // paint width.
        float left = Math.min(startPoint.x, Math.min(lastPoint.x, endPoint.x));
        // A quadratic curve stays inside the triangle of its start, control and end points, so
        // these three points bound it.
        float right = Math.max(startPoint.x, Math.max(lastPoint.x, endPoint.x));
        float top = Math.min(startPoint.y, Math.min(lastPoint.y, endPoint.y));
        float bottom = Math.max(startPoint.y, Math.max(lastPoint.y, endPoint.y));

        drawedRect.left = left - drawingPath.getPaintWidth();
        drawedRect.right = right + drawingPath.getPaintWidth();
        drawedRect.top = top - drawingPath.getPaintWidth();
        drawedRect.bottom = bottom + drawingPath.getPaintWidth();

        return drawedRect;
    }

    @Override
    public RectF endStroke(@NonNull Point endPoint, @NonNull DrawingPath drawingPath,
                           @NonNull Canvas canvas, boolean isMaster) {
        RectF drawedRect = new RectF();
        if (drawingPath.hasPoints()) {
            drawedRect = drawDot(drawingPath.getFirstPoint(), drawingPath.getPaintWidth(), canvas);
        } else {
            // Draws the closing half-segment from the last stored midpoint to the last raw point,
            // which move segments leave undrawn. The endPoint argument is not drawn; it is
            // recorded only when isMaster.
            Point lastPoint = drawingPath.getLastPoint();
            Point currentPoint = drawingPath.getCurrentPoint();

            path.moveTo(currentPoint.x, currentPoint.y);
            path.lineTo(lastPoint.x, lastPoint.y);

            eraserPaint.setStrokeWidth(drawingPath.getPaintWidth());
            canvas.drawPath(path, eraserPaint);

            path.rewind();

            // Moves the stored current point onto the last raw point.
            drawingPath.setCurrentPoint(lastPoint);

            if (isMaster) {
                drawingPath.addPoint(endPoint);
            }

            float left = currentPoint.x < lastPoint.x ? currentPoint.x : lastPoint.x;
            float right = currentPoint.x > lastPoint.x ? currentPoint.x : lastPoint.x;
            float top = currentPoint.y < lastPoint.y ? currentPoint.y : lastPoint.y;
            float bottom = currentPoint.y > lastPoint.y ? currentPoint.y : lastPoint.y;

            drawedRect.left = left - drawingPath.getPaintWidth();
            drawedRect.right = right + drawingPath.getPaintWidth();
            drawedRect.top = top - drawingPath.getPaintWidth();
            drawedRect.bottom = bottom + drawingPath.getPaintWidth();
        }

        return drawedRect;
    }
}
