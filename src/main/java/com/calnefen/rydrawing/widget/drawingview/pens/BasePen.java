/*
 * Renders a stroke as a chain of stamped dots: subclasses supply drawDot and the per-point move
 * and end logic, while the shared helpers sample points along a straight line or a quadratic
 * Bézier and stamp a dot at each sample. Each helper returns the union of the stamped dot
 * rectangles, giving the caller the region that changed. drawStroke replays a stored path through
 * beginStroke, drawMoveSegment and endStroke, in that order, on a reusable scratch path. Width and
 * velocity fields carry state from one segment call to the next, so each segment's width starts
 * where the previous one ended.
 */
package com.calnefen.rydrawing.widget.drawingview.pens;

import androidx.annotation.NonNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.List;

/**
 * {@link BasePen} implementation basic method,all calc stroke was in this logic.
 */
public abstract class BasePen {
    private static final String TAG = "BasePen";
    /**
     * Base width, set only by applyPathSettings or a subclass; non-pressure helpers stamp at this
     * width and reducedWidth subtracts from it.
     */
    float strokeWidth;
    int color;
    /*** general paths that includes one stroke**/
    private DrawingPath strokePath;
    Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by subclasses for positioning each stamped bitmap; setBitmapScale resets it before
     * every dot.
     */
    Matrix matrix = new Matrix();
    /**
     * Pressure and non-pressure width and velocity are stored separately; the pressure helpers
     * choose between lastPressureWidth and lastWidth by path.isFirstPointValid().
     */
    float lastPressureWidth;
    float lastWidth;
    float lastPressureVelocity;
    float lastVelocity;

    /**
     * Returns an empty rectangle because starting a stroke stamps nothing; it only records the
     * first point and seeds the width used by the first segment.
     */
    public RectF beginStroke(Point point, DrawingPath path, boolean isPressure) {
        RectF rect = new RectF();
        path.addPoint(point);
        // Puts the distance reference at the origin, so the first sample of the next segment is
        // measured against (0,0) rather than a previous stroke's last dot.
        path.setCurrentPointXY(0, 0);//reset current point
        if (isPressure) {
            lastPressureVelocity = 0;
            // Starting pressure width scales the paint width by pressure over 1400, e.g. width 10
            // at p 700 gives 5.
            lastPressureWidth = path.getPaintWidth() * point.p / 1400.0f;
        } else {
            lastVelocity = 0;
            lastWidth = strokeWidth;
        }
        return rect;
    }

    abstract public RectF drawMoveSegment(@NonNull Point point, @NonNull DrawingPath smoothPath, @NonNull Canvas canvas, boolean isPressure);

    abstract public RectF endStroke(@NonNull Point mPoint, @NonNull DrawingPath smoothPath, @NonNull Canvas canvas, boolean isPressure);

    abstract public RectF drawDot(Point point, float w, Canvas canvas);

    /**
     * 计算贝塞尔取点
     * 给定参数分别是：
     * p0,p1,p2用来确定一条二次贝塞尔曲线:
     * 1)起点p0
     * 2)终点p1
     * 3)控制点p2(路径的上一个点)
     * 取点限定参数一个距离阈值:
     * 假如发现点击之间的距离小于阈值，则忽略此点
     * @param p0 起点
     * @param p1 终点
     * @param minDistance 阈值
     * @param path 笔画路径
     * @param canvas 画布
     * @return 所有取点的并集
     */
    RectF drawBezier(Point p0, Point p1, float minDistance, DrawingPath path, Canvas canvas) {
        RectF rct = new RectF();
        // The path's last stored point serves as the Bézier control point, while p0 and p1 are
        // usually midpoints around it.
        Point ctrl = path.getLastPoint();
        float segmentDistance = p1.distanceTo(p0);
        // About one sample per unit of chord length, e.g. p0 (0,0) to p1 (3,4) gives 5 samples, or
        // 10 when strokeWidth is below 3; equal endpoints give 0 samples and an empty result.
        float stepCount = (float) Math.ceil(segmentDistance);
        if (strokeWidth < 3) {
            stepCount *= 2; //笔细的时候，采样数加倍
        }
        Point bezier = new Point();
        Point current = path.getCurrentPoint();
        // Because step stops below stepCount, ratio reaches at most (n-1)/n, so p1 itself is not
        // stamped; the next segment starts there.
        for (int step = 0; step < stepCount; step++) {
            float ratio = step / stepCount;
            float _ratio = 1 - ratio;
            float bx = (float) (Math.pow(_ratio, 2) * p0.x + 2 * ratio * _ratio * ctrl.x + Math.pow(ratio, 2) * p1.x);
            float by = (float) (Math.pow(_ratio, 2) * p0.y + 2 * ratio * _ratio * ctrl.y + Math.pow(ratio, 2) * p1.y);
            bezier.set(bx, by);
            float distance = bezier.distanceTo(current);
            // A sample within minDistance of the last stamped dot is skipped, and current moves
            // only when a dot is stamped, so spacing is measured from the last drawn dot, not the
            // last sample.
            if (distance > minDistance) {
                LogUtils.debug(TAG, "bezierInterpolation     x:" + bx + "y:" + by);
                RectF rect = drawDot(bezier, strokeWidth, canvas);
                current.set(bx, by);
                // Starting from an empty RectF, union adopts the first dot's rectangle and then
                // grows to cover each later one.
                rct.union(rect);
            }
        }
        return rct;
    }

    /**
     * 压感贝塞尔取点，宽度从起始宽度线性过渡到 w
     * p0,p1,p2用来确定一条二次贝塞尔曲线:
     * p0       起点
     * p1       终点
     * ctrl     路径的上一个点，作为控制点
     * minDistance 为 0 时不丢点，否则与当前点距离不超过 宽度 * minDistance 的点被忽略
     * 本函数主要变量含义，比如:
     * startWidth :起始宽度
     * widthDelta:宽度变化 （Delta 增量）
     */
    RectF drawPressureBezier(float w, Point p0, Point p1, float minDistance, DrawingPath path, Canvas canvas) {
        RectF rct = new RectF();
        Point ctrl = path.getLastPoint(); //获取上一个点
        float segmentDistance = p1.distanceTo(p0); //起点和终点的距离
        float stepCount = (float) Math.ceil(segmentDistance);
        if (w < 3) {
            stepCount *= 2; //笔细的时候，采样数加倍
        }
        float startWidth;
        // The start width comes from whichever width state matches the stroke type, so the taper
        // continues from the previous segment's end width.
        if (path.isFirstPointValid()) {
            startWidth = lastPressureWidth;
        } else {
            startWidth = lastWidth;
        }
        Point bezier = new Point();
        Point current = path.getCurrentPoint();
        // Width grows linearly with ratio, e.g. start 4, w 8 and 4 samples stamp widths 4, 5, 6
        // and 7.
        float widthDelta = w - startWidth;
        for (int step = 0; step < stepCount; step++) {
            float ratio = step / stepCount;
            float _ratio = 1 - ratio;
            float bx = (float) (Math.pow(_ratio, 2) * p0.x + 2 * ratio * _ratio * ctrl.x + Math.pow(ratio, 2) * p1.x);
            float by = (float) (Math.pow(_ratio, 2) * p0.y + 2 * ratio * _ratio * ctrl.y + Math.pow(ratio, 2) * p1.y);
            bezier.set(bx, by);
            float r = (startWidth + widthDelta * ratio);
            float distance = bezier.distanceTo(current);
            // The skip threshold scales with the current width: minDistance 0.4 at width 5 skips
            // samples within 2 of the last dot, and 0 stamps every sample.
            if (minDistance == 0 || distance > r * minDistance) {
                RectF rect = drawDot(bezier, r, canvas);
                current.set(bx, by);
                rct.union(rect);
            }
        }
        return rct;
    }

    /**
     * 基于距离的等距插值
     * 给定参数分别是：
     * p0:起点
     * p1:终点
     * minDistance:取点逻辑里假如发现点击之间的距离小于阈值，则忽略此点
     */
    RectF drawLinear(Point p0, Point p1, float minDistance, DrawingPath path, Canvas canvas) {
        RectF rct = new RectF();
        float segmentDistance = p1.distanceTo(p0);
        // Same sample count as the Bézier helper, but points lie on the straight line from p0 to
        // p1.
        float stepCount = (float) Math.ceil(segmentDistance);
        Point bezier = new Point();
        Point current = path.getCurrentPoint();
        if (strokeWidth < 3) {
            stepCount *= 2; //笔细的时候，采样数加倍
        }
        for (int step = 0; step < stepCount; step++) {
            float ratio = step / stepCount;
            float _ratio = 1 - ratio;
            float bx = p0.x * _ratio + p1.x * ratio;
            float by = p0.y * _ratio + p1.y * ratio;
            bezier.set(bx, by);
            float distance = bezier.distanceTo(current);
            // Unlike the pressure variants, minDistance here is an absolute distance and is not
            // multiplied by the width.
            if (minDistance == 0 || distance > minDistance) {
                RectF rect = drawDot(bezier, strokeWidth, canvas);
                current.set(bx, by);
                rct.union(rect);
            }
        }
        return rct;
    }

    RectF drawPressureLinear(float w, Point p0, Point p1, float minDistance, DrawingPath path, Canvas canvas) {
        RectF rct = new RectF();
        float segmentDistance = p1.distanceTo(p0);
        float startWidth;
        if (path.isFirstPointValid()) {
            startWidth = lastPressureWidth;
        } else {
            startWidth = lastWidth;
        }
        Point bezier = new Point();
        Point current = path.getCurrentPoint();
        float widthDelta = w - startWidth;
        // w of 0 is the end-of-stroke taper and gets three times the samples, e.g. a 2-unit
        // segment gives 6 dots; the zero test runs first because 0 is also below 3.
        float stepCount = (float) Math.ceil(segmentDistance);
        if (w == 0) {
            stepCount *= 3; //采样数三倍
        } else if (w < 3) {
            stepCount *= 2; //采样数加倍
        }
        for (int step = 0; step < stepCount; step++) {
            float ratio = step / stepCount;
            float _ratio = 1 - ratio;
            float bx = p0.x * _ratio + p1.x * ratio;
            float by = p0.y * _ratio + p1.y * ratio;
            bezier.set(bx, by);
            // Dot width moves from startWidth toward w; with w 0 it shrinks toward zero across the
            // segment.
            float r = (startWidth + widthDelta * ratio);
            float distance = bezier.distanceTo(current);
            if (minDistance == 0 || distance > r * minDistance) {
                RectF rect = drawDot(bezier, r, canvas);
                current.set(bx, by);
                rct.union(rect);
            }
        }
        return rct;
    }

    /**
     * get two point's mid point
     *
     * @param p1 point1
     * @param p2 point2
     * @return middle point
     */
    Point midpoint(Point p1, Point p2) {
        float x = (p1.x + p2.x) / 2;
        float y = (p1.y + p2.y) / 2;
        return new Point(x, y);
    }

    /**
     * Faster movement gives a thinner line, one unit of width per unit of velocity, with a floor
     * of 2, e.g. strokeWidth 10 at velocity 3 gives 7 and at velocity 12 gives 2.
     */
    float reducedWidth(float velocity) {
        float reduction = velocity * 1;
        return Math.max(strokeWidth - reduction, 2);
    }

    /**
     * Uses the pen's current strokeWidth and color, so applyPathSettings must already match the
     * path being replayed.
     */
    public RectF drawStroke(@NonNull DrawingPath path, Canvas canvas) {
        RectF rect = new RectF();
        if (strokePath == null) {
            strokePath = new DrawingPath();
        }
        // Copies only the paint settings into the scratch path; the points are re-added one at a
        // time by the stroke callbacks.
        strokePath.setPaintType(path.getPaintType());
        strokePath.setPaintWidth(path.getPaintWidth());
        strokePath.setPaintColor(path.getPaintColor());
        strokePath.setPaintAlpha(path.getPaintAlpha());
        final List<Point> points = path.getPoints();
        boolean hasPoints = path.hasPoints();
        // When hasPoints() is true the whole path is drawn as one dot at its first point at the
        // path's paint width.
        if (hasPoints) {
            RectF r = drawDot(points.get(0), path.getPaintWidth(), canvas);
            rect.union(r);
        } else {
            boolean isPressure = path.isFirstPointValid();
            int size = points.size();
            LogUtils.debug(TAG, "size  -> " + size);
            for (int i = 0; i < size; i++) {
                Point point = points.get(i);
                if (i == 0) {
                    RectF r = beginStroke(point, strokePath, isPressure);
                    rect.union(r);
                } else if (i == size - 1) {
                    // Plain strokes feed the final point through drawMoveSegment before ending,
                    // while pressure strokes pass it straight to endStroke.
                    if (!isPressure) {
                        RectF r = drawMoveSegment(point, strokePath, canvas, false);
                        rect.union(r);
                    }
                    RectF r = endStroke(point, strokePath, canvas, isPressure);
                    rect.union(r);
                } else {
                    RectF r = drawMoveSegment(point, strokePath, canvas, isPressure);
                    rect.union(r);
                }
            }
        }

        strokePath.clear();
        return rect;
    }

    public void applyPathSettings(@NonNull DrawingPath path) {
        strokeWidth = path.getPaintWidth();
        color = path.getPaintColor();
    }

    /**
     * Scales the bitmap to a size × size square, e.g. a 64-pixel bitmap at size 8 gets scale
     * 0.125; the reset stops earlier translations from piling up, and callers postTranslate
     * afterwards.
     */
    void setBitmapScale(Matrix matrix, Bitmap bitmap, float size) {
        matrix.reset();
        float mXScale = size / (float) bitmap.getWidth();
        float mYScale = size / (float) bitmap.getHeight();
        matrix.setScale(mXScale, mYScale);
    }
}
