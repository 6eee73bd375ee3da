/*
 * Draws pencil strokes by stamping a color-tinted brush bitmap at evenly spaced points along each
 * segment, so a stroke is a chain of overlapping stamps rather than a stroked path. beginStroke
 * sets the minimum width and the starting opacity. drawMoveSegment adds each new touch point and
 * draws a smoothed piece ending at the midpoint between the last two points, and endStroke draws
 * the tail to the final point or a single dot. With pressure on, each stamp's opacity is
 * interpolated from startAlpha to currentAlpha across the segment, and startAlpha is carried into
 * the next segment so opacity changes smoothly.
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

/**
 * Pencil pen that stamps a tinted brush bitmap along the stroke.
 */
public class PencilPen2 extends BasePen {

    private static final String TYPE_NAME = "Pencil";

    /**
     * Brush image that is scaled and tinted for every stamp; it is kept mutable so
     * applyPathSettings can recolor it in place.
     */
    private Bitmap brushBitmap;
    /**
     * Opacity at the start of the segment being drawn; it is set from currentAlpha after each
     * segment so the next one continues from it.
     */
    private float startAlpha = 255f;
    /**
     * Opacity the current segment fades toward, computed from pen pressure by updateAlpha.
     */
    private float currentAlpha = 255f;
    /**
     * Opacity used by drawDot, taken from the paint alpha when the stroke's first point is not
     * valid.
     */
    private int alpha = 255;

    public PencilPen2() {
        // Copied to ARGB_8888 with mutable set to true because fillBitmapColor writes into the
        // brush; the decoded temporary is then recycled.
        Bitmap tempBitmap = BitmapUtils.decodeScaledResource(R.drawable.pencil);
        brushBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
        tempBitmap.recycle();
    }

    /**
     * Stamps along a quadratic curve from point1 to point2, using the path's last point as the
     * control point, and returns the union of all stamp rectangles as the area to redraw.
     */
    private RectF drawQuadraticCurve(Point point1, Point point2, float intervalThreshold, DrawingPath path, Canvas canvas) {
        RectF dirtyRect = new RectF();
        Point point0 = path.getLastPoint();

        //draw pixel count
        float step = (float) Math.ceil(point2.distanceTo(point1));

        // The sample count is one per pixel of chord length, rounded up, and strokes thinner than
        // 3 px get twice as many so the stamps stay close. For a 4.2 px chord at width 2, step is
        // 5 and then 10.
        if (strokeWidth < 3) {
            step *= 2f;
        }

        path.isFirstPointValid();

        Point tempPoint = new Point();
        Point destPoint = path.getCurrentPoint();
        float alphaRange = currentAlpha - startAlpha;
        //draw dot
        for (int i = 0; i < step; i++) {
            // t runs from 0 up to but not including 1, so the end point is left for the next
            // segment to start from; step 5 gives t = 0, 0.2, 0.4, 0.6, 0.8.
            float t = i / step;
            // Quadratic Bezier weights: (1-t)^2 on the start, 2t(1-t) on the control point and t^2
            // on the end.
            float x = (float) (Math.pow(1 - t, 2) * point1.x + 2 * t * (1 - t) * point0.x + Math.pow(t, 2) * point2.x);
            float y = (float) (Math.pow(1 - t, 2) * point1.y + 2 * t * (1 - t) * point0.y + Math.pow(t, 2) * point2.y);
            tempPoint.set(x, y);

            // Linear fade across the segment; startAlpha 100 and currentAlpha 200 give 150 at t =
            // 0.5.
            float alpha = startAlpha + alphaRange * t;
            // A stamp is placed only once the sample is farther than the threshold from destPoint.
            // Moving destPoint to each stamp measures the spacing from stamp to stamp, so at
            // threshold 4 the stamps land just over 4 px apart. A threshold of 0 stamps every
            // sample.
            if (intervalThreshold == 0 || tempPoint.distanceTo(destPoint) > intervalThreshold) {
                RectF tempRect = drawStamp(tempPoint, strokeWidth, alpha, canvas);
                destPoint.set(x, y);
                dirtyRect.union(tempRect);
            }
        }
        return dirtyRect;
    }

    /**
     * Uses the same sampling, spacing and fade as drawQuadraticCurve, but along a straight line
     * from startPoint to stopPoint.
     */
    private RectF drawLinearSegments(Point startPoint, Point stopPoint, float intervalThreshold, DrawingPath path, Canvas canvas) {
        RectF dirtyRect = new RectF();
        float step = (float) Math.ceil(stopPoint.distanceTo(startPoint));
        Point tempPoint = new Point();
        Point destPoint = path.getCurrentPoint();
        float alphaRange = currentAlpha - startAlpha;
        if (strokeWidth < 3) {
            step *= 2f;
        }
        for (int i = 0; i < step; i++) {
            float t = i / step;
            float x = (1 - t) * startPoint.x + t * stopPoint.x;
            float y = (1 - t) * startPoint.y + t * stopPoint.y;
            tempPoint.set(x, y);

            float alpha = startAlpha + alphaRange * t;
            if (intervalThreshold == 0 || tempPoint.distanceTo(destPoint) > intervalThreshold) {
                RectF tempRect = drawStamp(tempPoint, strokeWidth, alpha, canvas);
                destPoint.set(x, y);
                dirtyRect.union(tempRect);
            }
        }
        return dirtyRect;
    }

    /**
     * Maps pen pressure to an opacity scaled by the paint alpha, and pressures at or above 1500
     * grow 2.8 times faster. For paint alpha 255, pressure 1400 gives 255 × 1400 / 1400 / 1.5 =
     * 170, and pressure 1600 gives 255 × (100 × 2.8 + 1500) / 1400 / 1.5 ≈ 216.
     */
    private void updateAlpha(@NonNull DrawingPath path, @NonNull Point point) {
        if (point.p >= 1500) {
            currentAlpha = path.getPaintAlpha() * ((point.p - 1500) * 2.8f + 1500) / 1400f / 1.5f;
        } else {
            currentAlpha = path.getPaintAlpha() * point.p / 1400 / 1.5f;
        }
        //for 0-30 alpha value
        if (path.getPaintAlpha() < 30) {
            // When the paint alpha is below 30, pressure can only raise the opacity, never drop it
            // under the paint alpha.
            currentAlpha = Math.max(path.getPaintAlpha(), currentAlpha);
        }
        // Caps the result at 255 whatever the pressure.
        currentAlpha = Math.min(currentAlpha, 255f);
    }

    @Override
    public RectF beginStroke(Point touchPoint, DrawingPath path, boolean usePressure) {
        // Width is raised to at least 1.5 after the base class sets it.
        RectF rectF = super.beginStroke(touchPoint, path, usePressure);
        strokeWidth = Math.max(strokeWidth, 1.5f);
        // A valid first point seeds startAlpha from its pressure; otherwise the plain paint alpha
        // is kept for drawDot.
        if (path.isFirstPointValid()) {
            updateAlpha(path, touchPoint);
            startAlpha = currentAlpha;
        } else {
            alpha = path.getPaintAlpha();
        }
        return rectF;
    }

    @Override
    public RectF drawDot(Point point, float strokeWidth, Canvas canvas) {
        return drawStamp(point, strokeWidth, alpha, canvas);
    }

    @Override
    public void applyPathSettings(@NonNull DrawingPath path) {
        super.applyPathSettings(path);
        // Tints the brush with the stroke color; this must run before any stamps are drawn, or
        // they keep the previous color.
        BitmapUtils.fillBitmapColor(brushBitmap, path.getPaintColor());
    }

    @Override
    public RectF drawMoveSegment(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean usePressure) {
        RectF rectF = new RectF();
        Point lastPoint = path.getLastPoint();
        // No previous point means this is the stroke's first move, so the settings are applied and
        // the stroke is started instead.
        if (lastPoint == null) {
            applyPathSettings(path);
            return beginStroke(point, path, usePressure);
        }

        int pointCount = path.getPointCount();
        // Points closer than 40% of lastWidth to the previous point are dropped without being
        // added to the path.
        if (point.distanceTo(lastPoint) > lastWidth * 0.4f) {
            if (usePressure) {
                updateAlpha(path, point);
            }

            // Each piece ends at the midpoint between the previous point and the new one. The
            // first piece is a line to that midpoint. Later pieces run from the previous midpoint
            // and bend toward the previous point, which joins the pieces without corners. For
            // points (0,0), (10,0), (10,10), the piece runs from (5,0) to (10,5), bending toward
            // (10,0).
            Point midPoint = midpoint(lastPoint, point);
            if (pointCount == 1) {
                if (usePressure) {
                    rectF = drawLinearSegments(lastPoint, midPoint, 0.4f * strokeWidth, path, canvas);
                } else {
                    rectF = drawLinear(lastPoint, midPoint, 0.4f * strokeWidth, path, canvas);
                }

            } else if (pointCount > 1) {
                ArrayList<Point> lastThreePoints = path.getPoints();
                Point midPoint2 = midpoint(lastThreePoints.get(pointCount - 2), lastPoint);
                if (usePressure) {
                    rectF = drawQuadraticCurve(midPoint2, midPoint, 0.4f * strokeWidth, path, canvas);
                } else {
                    rectF = drawBezier(midPoint2, midPoint, 0.4f * strokeWidth, path, canvas);
                }
            }
            // The next segment fades on from the opacity this one ended at.
            if (usePressure) {
                startAlpha = currentAlpha;
            }
            // The point is added only after drawing, because drawQuadraticCurve reads the last
            // point as its control point.
            path.addPoint(point);
        }
        return rectF;
    }

    @Override
    public RectF endStroke(@NonNull Point touchPoint, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean usePressure) {
        RectF rectF = new RectF();
        int pointCount = path.getPointCount();
        // Nothing was recorded, so nothing is drawn.
        if (pointCount == 0) {
            return rectF;
        }

        // When hasPoints() reports true, a single stamp is drawn at the first point: at the paint
        // alpha with pressure, or at the stored alpha otherwise.
        if (path.hasPoints()) {
            if (usePressure) {
                rectF = drawStamp(path.getFirstPoint(), strokeWidth, path.getPaintAlpha(), canvas);
            } else {
                rectF = drawDot(path.getFirstPoint(), strokeWidth, canvas);
            }
        } else {
            // Otherwise the tail from the last midpoint to the final point is drawn; reading
            // points.get(pointCount - 2) requires at least two points.
            Point lastPoint = path.getLastPoint();
            ArrayList<Point> points = path.getPoints();
            Point midPoint = midpoint(points.get(pointCount - 2), lastPoint);
            if (usePressure) {
                // A zero target opacity makes the tail fade from startAlpha toward transparent.
                currentAlpha = 0f;
                rectF = drawLinearSegments(midPoint, lastPoint, 0.4f * strokeWidth, path, canvas);
                path.addPoint(touchPoint);
            } else {
                rectF = drawLinear(midPoint, lastPoint, 0.4f * strokeWidth, path, canvas);
            }

        }
        return rectF;
    }

    /**
     * Scales the brush to strokeWidth and puts its top-left at point minus half the width, so the
     * stamp is centered on point; that square is returned as the dirty area. Point (100, 50) at
     * width 10 gives the rect (95, 45, 105, 55). Alpha is truncated to an int, so 170.9 becomes
     * 170.
     */
    public RectF drawStamp(Point point, float strokeWidth, float alpha, Canvas canvas) {
        float minStrokeWidth = strokeWidth / 2;
        paint.setAlpha((int) alpha);
        setBitmapScale(matrix, brushBitmap, strokeWidth);
        matrix.postTranslate(point.x - minStrokeWidth, point.y - minStrokeWidth);
        canvas.drawBitmap(brushBitmap, matrix, paint);

        RectF rectF = new RectF();
        rectF.left = point.x - minStrokeWidth;
        rectF.top = point.y - minStrokeWidth;
        rectF.right = rectF.left + strokeWidth;
        rectF.bottom = rectF.top + strokeWidth;
        return rectF;
    }
}
