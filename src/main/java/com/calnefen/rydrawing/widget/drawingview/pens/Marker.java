/*
 * Draws a stroke by stamping a bitmap tinted to the path colour, using the base class's linear and
 * Bézier helpers between midpoints of consecutive input points. The bitmap is loaded once in the
 * constructor and recoloured by applyPathSettings, so that call must come before drawing a path in
 * a new colour. endStroke either stamps a single dot or finishes the last half-segment.
 */
package com.calnefen.rydrawing.widget.drawingview.pens;

import androidx.annotation.NonNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.BitmapUtils;

import java.util.ArrayList;

public class Marker extends BasePen {
    private static final String TAG = "Marker";

    /**
     * Mutable ARGB copy of the marker image, shared by every stroke and recoloured in place.
     */
    private Bitmap bitmap;

    public Marker() {
        Bitmap scBitmap = BitmapUtils.decodeScaledResource(R.drawable.iv_marker);
        // copy with mutable set to true gives a bitmap whose pixels fillBitmapColor can change;
        // the decoded source is recycled once copied.
        bitmap = scBitmap.copy(Bitmap.Config.ARGB_8888, true);
        scBitmap.recycle();
    }

    @Override
    public RectF drawDot(Point point, float strokeWidth, Canvas canvas) {
        float radius = strokeWidth / 2f;
        // The stamp size follows the pen's strokeWidth field, while the offset and the returned
        // square use the strokeWidth argument.
        setBitmapScale(matrix, bitmap, this.strokeWidth);
        matrix.postTranslate(point.x - radius, point.y - radius);
        canvas.drawBitmap(bitmap, matrix, paint);

        RectF rect = new RectF();
        rect.left = point.x - radius;
        rect.top = point.y - radius;
        rect.right = rect.left + strokeWidth;
        rect.bottom = rect.top + strokeWidth;

        return rect;
    }

    @Override
    public void applyPathSettings(@NonNull DrawingPath drawingPath) {
        super.applyPathSettings(drawingPath);
        BitmapUtils.fillBitmapColor(bitmap, drawingPath.getPaintColor());
    }

    @Override
    public RectF drawMoveSegment(@NonNull Point point, @NonNull DrawingPath drawingPath,
                                 @NonNull Canvas canvas, boolean isMaster) {
        RectF rect = new RectF();

        Point lastPoint = drawingPath.getLastPoint();
        int pointCount = drawingPath.getPointCount();

        if (lastPoint == null) {
            android.util.Log.e(TAG, "last point is null pointer");
            applyPathSettings(drawingPath);
            return beginStroke(point, drawingPath, isMaster);
        }

        // The minimum move is 3% of the stroke width, for example 1.2 for width 40; smaller moves
        // are ignored and not recorded. The same value is passed as the third argument of the
        // stamping helpers.
        if (point.distanceTo(lastPoint) > strokeWidth * 0.03f) {
            Point endPoint = midpoint(lastPoint, point);
            if (pointCount == 1) {
                rect = drawLinear(lastPoint, endPoint, strokeWidth * 0.03f, drawingPath, canvas);
            } else if (pointCount > 1) {
                //number of points over 2
                ArrayList<Point> points = drawingPath.getPoints();
                // The curve runs from the previous midpoint to the new midpoint with the last raw
                // point as its anchor; the point is recorded only after drawing.
                Point ctrlPoint = midpoint(points.get(pointCount - 2), lastPoint);
                rect = drawBezier(ctrlPoint, endPoint, strokeWidth * 0.03f, drawingPath, canvas);
            }

            drawingPath.addPoint(point);
        }

        return rect;
    }

    @Override
    public RectF endStroke(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean isMaster) {
        RectF rect = new RectF();
        int count = drawingPath.getPointCount();

        if (count == 0) {
            return rect;
        }

        // When hasPoints is true, one dot is stamped at the first point.
        if (drawingPath.hasPoints()) {
            rect = drawDot(drawingPath.getFirstPoint(), strokeWidth, canvas);
        } else {
            Point endPoint = drawingPath.getLastPoint();
            ArrayList<Point> points = drawingPath.getPoints();
            // Needs two recorded points. It draws from the last midpoint to the last raw point,
            // and the point argument is only recorded when isMaster.
            Point startPoint = midpoint(points.get(count - 2), endPoint);

            rect = drawLinear(startPoint, endPoint, strokeWidth * 0.03f, drawingPath, canvas);

            if (isMaster) {
                drawingPath.addPoint(point);
            }
        }

        return rect;
    }
}
