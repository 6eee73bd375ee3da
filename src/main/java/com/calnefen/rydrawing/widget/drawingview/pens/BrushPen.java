/*
 * Draws a brush stroke by stamping one of eight direction-specific brush bitmaps, tinted to the
 * path color, along the stroke. The bitmap is chosen from the angle of the stroke's first segment
 * and kept for the rest of that stroke. Each move smooths the pen velocity, derives a thinner
 * width for faster motion, and stamps a straight line for the first segment and
 * midpoint-to-midpoint Bézier curves after that. endStroke tapers the width to zero toward the
 * final point, and pressure and plain strokes keep separate bitmap choice and velocity and width
 * state.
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
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.ArrayList;

/**
 * 画笔行为控制Pen:
 * 1)宽度由速度控制:
 * dynamicVelocity = lastVelocity * 0.8f + velocity * 0.2f;
 * dynamicWidth = reducedWidth(dynamicVelocity);
 * 宽度不小于 线宽的一半 与 5 中较大者
 * 2)笔刷图片按起笔方向选择
 * 3)压感和非压感的速度与宽度分开保存
 */
public class BrushPen extends BasePen {
    private static final String TAG = "Brush";
    /**
     * Both current stamps are references into brushBitmaps, replaced by selectBrushBitmap or
     * endStroke.
     */
    private Bitmap plainBitmap;
    private Bitmap pressureBitmap;
    /**
     * Nine tinted copies: indices 0 to 7 follow 45-degree steps, and index 8 repeats the
     * 315-degree image.
     */
    private Bitmap[] brushBitmaps;
    /**
     * Smoothed velocity for pressure strokes, kept by this class alone; beginStroke resets only
     * the inherited lastPressureVelocity.
     */
    private float lastPressureVelocity2;

    public BrushPen() {
        loadBrushBitmaps();
    }

    /**
     * Centers a width × width square on the point, e.g. center (100,50) at width 10 covers (95,45)
     * to (105,55), and returns that square as the changed area.
     */
    private RectF drawBrushDot(Point center, float width, Canvas canvas, Bitmap bitmap) {
        float mRadius1 = width / 2;
        setBitmapScale(matrix, bitmap, width);
        float x = center.x - mRadius1;
        float y = center.y - mRadius1;
        matrix.postTranslate(x, y);
        canvas.drawBitmap(bitmap, matrix, paint);
        RectF result = new RectF();
        result.left = x;
        result.top = y;
        result.right = x + width;
        result.bottom = y + width;
        return result;
    }

    @Override
    public RectF drawDot(Point center, float width, Canvas canvas) {
        // A point whose p equals 60000 uses the plain stamp; any other value uses the pressure
        // stamp.
        if (center.p == 60000){
            return drawBrushDot(center, width, canvas, plainBitmap);
        }
        return drawBrushDot(center, width, canvas, pressureBitmap);
    }

    @Override
    public void applyPathSettings(@NonNull DrawingPath path) {
        super.applyPathSettings(path);
        // Tints all nine bitmaps in place, so the new color applies to every dot drawn afterwards.
        for (Bitmap bitmap : brushBitmaps) {
            BitmapUtils.fillBitmapColor(bitmap, path.getPaintColor());
        }
    }

    @Override
    public RectF drawMoveSegment(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean isPressure) {
        RectF rect = new RectF();
        Point lastPoint = path.getLastPoint();
        int pointCount = path.getPointCount();
        // With no previous point, the call starts the stroke instead of drawing a segment.
        if (lastPoint == null) {
            LogUtils.error(TAG, "last point is null pointer");
            applyPathSettings(path);
            return beginStroke(point, path, isPressure);
        }
        float distance = point.distanceTo(lastPoint);
        // Points within 1 unit of the last point or sharing its time are dropped and never added
        // to the path.
        if (distance > 1 && point.time != lastPoint.time) {
            float velocity = point.velocityFrom(lastPoint);
            if (Float.isInfinite(velocity)) {
                LogUtils.error(TAG, "move: velocity isInfinite point ->" + point + "  last point -> " +
                        lastPoint);
                // An infinite velocity is replaced by the previous smoothed value so it cannot
                // collapse the width.
                velocity = isPressure ? lastPressureVelocity2 : lastVelocity;
            }
            // Exponential smoothing, e.g. previous 5 and new 10 give 6.
            float dynamicVelocity = (isPressure ? lastPressureVelocity2 : lastVelocity) * 0.8f +
                    velocity * 0.2f;
            float dynamicWidth = reducedWidth(dynamicVelocity);
            // The floor is the larger of half the stroke width and 5, e.g. strokeWidth 20 with
            // reduced width 6 gives 10, while strokeWidth 4 gives 5, wider than the stroke itself.
            if (strokeWidth * 0.5f > 5) {
                dynamicWidth = dynamicWidth > strokeWidth * 0.5f ? dynamicWidth : strokeWidth * 0.5f;
            } else {
                dynamicWidth = dynamicWidth > 5 ? dynamicWidth : 5;
            }
            Point midPoint = midpoint(lastPoint, point);
            // On the second point the direction from the first point picks the bitmap, e.g. 100
            // degrees rounds to index 2 and 350 degrees rounds to 8, which wraps to 0.
            if (pointCount == 1) {
                float curRotation = CommonUtils.getAngle(lastPoint.x, lastPoint.y, point.x, point.y);
                selectBrushBitmap(curRotation, isPressure);
                // Moves the distance reference onto the first point before the straight run to the
                // midpoint; with minDistance 0 every sample is stamped anyway.
                path.getCurrentPoint().set(lastPoint.x, lastPoint.y);
                rect = drawPressureLinear(dynamicWidth, lastPoint, midPoint, 0, path, canvas);
            } else if (pointCount > 1) {
                ArrayList<Point> points = path.getPoints();
                // From the third point on, the curve runs from the previous midpoint to the new
                // one, using the last point as control, so consecutive curves join at midpoints.
                Point startPoint = midpoint(points.get(pointCount - 2), lastPoint);
                rect = drawPressureBezier(dynamicWidth, startPoint, midPoint, 0, path, canvas);
            }
            // Stores this segment's end values so the next segment's width interpolation starts
            // from them.
            if (isPressure) {
                lastPressureVelocity2 = dynamicVelocity;
                lastPressureWidth = dynamicWidth;
            } else {
                lastVelocity = dynamicVelocity;
                lastWidth = dynamicWidth;
            }
            // The point is added only after drawing, because the helpers use the path's last point
            // as control.
            path.addPoint(point);
        }
        return rect;
    }

    @Override
    public RectF endStroke(@NonNull Point mPoint, @NonNull DrawingPath smoothPath, @NonNull Canvas canvas, boolean isPressure) {
        RectF rect = new RectF();
        int pointCount = smoothPath.getPointCount();
        if (pointCount == 0) {
            return rect;
        }
        // A single-dot path resets the stamp to the 0-degree image before drawing its dot.
        if (smoothPath.hasPoints()) {
            if (isPressure) {
                pressureBitmap = brushBitmaps[0];
            }else{
                plainBitmap = brushBitmaps[0];
            }
            rect = drawDot(smoothPath.getFirstPoint(), strokeWidth, canvas);
        } else {
            Point lastPoint = smoothPath.getLastPoint();
            ArrayList<Point> points = smoothPath.getPoints();
            // This branch reads the second-to-last point, so it relies on the path holding at
            // least two points.
            Point startPoint = midpoint(points.get(pointCount - 2), lastPoint);
            // Width 0 makes the final straight run taper to a point, ending at the raw final point
            // rather than a midpoint.
            rect = drawPressureLinear(0.0f, startPoint, mPoint, 0, smoothPath, canvas);
            if (isPressure) {
                // Only pressure strokes record the final point in the path.
                smoothPath.addPoint(mPoint);
            }
        }
        return rect;
    }

    private void selectBrushBitmap(float rotation, boolean isPressure) {
        if (isPressure) {
            // Rounding to the nearest 45-degree step and taking it modulo 8 keeps the index in 0
            // to 7.
            pressureBitmap = brushBitmaps[Math.round(rotation / 45) % 8];
        }else{
            plainBitmap = brushBitmaps[Math.round(rotation / 45) % 8];

        }
    }

    private void loadBrushBitmaps() {
        int[] idArray = new int[9];
        idArray[0] = R.drawable.brush_5_0;
        idArray[1] = R.drawable.brush_5_45;
        idArray[2] = R.drawable.brush_5_90;
        idArray[3] = R.drawable.brush_5_135;
        idArray[4] = R.drawable.brush_5_180;
        idArray[5] = R.drawable.brush_5_225;
        idArray[6] = R.drawable.brush_5_270;
        idArray[7] = R.drawable.brush_5_315;
        idArray[8] = R.drawable.brush_5_315;
        brushBitmaps = new Bitmap[9];
        for (int i = 0; i < 9; i++) {
            Bitmap sourceBitmap = BitmapUtils.decodeScaledResource(idArray[i]);
            // A mutable ARGB_8888 copy is kept so fillBitmapColor can tint the pixels in place;
            // the decoded source is recycled right after.
            brushBitmaps[i] = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            sourceBitmap.recycle();
        }
        // Both stamps start on the 0-degree image until the first segment picks a direction.
        pressureBitmap = plainBitmap = brushBitmaps[0];
    }

}
