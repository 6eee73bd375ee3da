/*
 * Draws a stroke whose width, and in isMaster mode its colour saturation, changes from sample to
 * sample. It smooths raw input points into quadratic Bézier segments that join at midpoints.
 * drawMoveSegment handles each move: it turns the new point's p value or smoothed velocity into a
 * target width. It then calls drawPressureBezier, or drawPressureLinear for the second point of a
 * stroke, which walks the segment about one step per pixel and interpolates from the width stored
 * after the previous segment. endStroke either stamps a dot or tapers the last half-segment to the
 * final point. applyPathSettings must run before any drawing because it creates both paints.
 */
package com.calnefen.rydrawing.widget.drawingview.pens;

import androidx.annotation.NonNull;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PaintUtils;

import java.util.ArrayList;

/**
 * 可变线宽 二阶贝塞尔 绘制模式
 */
public class BezierFountainPen extends BasePen {
    private static final String TAG = "FountainPen";

    /**
     * Null until the first applyPathSettings call creates it; afterwards the same paint is reused
     * for every stroke and only its colour is reset per path.
     */
    private Paint dotPaint;
    /**
     * Created lazily in applyStrokePaint, so drawPressureBezier and drawPressureLinear depend on
     * applyPathSettings having run for this pen.
     */
    private Paint strokePaint;

    /**
     * Shared between calls: drawPressureBezier accumulates same-width steps in it, and
     * drawPressureLinear leaves it rewound and positioned at the segment end.
     */
    private Path path = new Path();

    /**
     * HSV copy of the path colour, with saturation scaled in drawMoveSegment's isMaster branch;
     * drawPressureBezier converts it back into the stroke colour.
     */
    private float[] hsv = new float[3];
    /**
     * Factor from the latest point's p value: p/1400 below 1500, so p 700 gives 0.5, and (1500 +
     * 2.5·(p−1500))/1400 from 1500 up, so p 1700 gives about 1.43.
     */
    private float saturation;

    /**
     * 应用颜色 到画点
     *
     * @param drawingPath 绘制路径信息
     */
    private void applyDotColor(DrawingPath drawingPath) {
        if (dotPaint == null) {
            dotPaint = PaintUtils.createPaint();
            PaintUtils.setFillStyle(dotPaint);
        }

        dotPaint.setColor(drawingPath.getPaintColor());
    }

    /**
     * 应用画笔画布样式
     *
     * @param drawingPath 绘制路径信息
     */
    private void applyStrokePaint(DrawingPath drawingPath) {
        if (strokePaint == null) {
            strokePaint = PaintUtils.createPaint();
            PaintUtils.setStrokeStyle(strokePaint);
        }

        // These are the path's base values; the drawing methods overwrite the width on every step
        // and, in isMaster mode, the colour.
        strokePaint.setStrokeWidth(drawingPath.getPaintWidth());
        strokePaint.setColor(drawingPath.getPaintColor());
    }

    /**
     * 变换线宽 二阶贝塞尔曲线 绘制
     *
     * @param endWidth    当前线宽
     * @param lastPoint   上一个点
     * @param currentPoint   当前点
     * @param drawingPath 绘制路径信息
     * @param canvas      画布
     */
    @Override
    RectF drawPressureBezier(float endWidth, Point lastPoint, Point currentPoint,
                             float startWidth, DrawingPath drawingPath, Canvas canvas) {
        // Walks the quadratic curve from lastPoint, through the control point
        // drawingPath.getLastPoint(), to currentPoint. In drawMoveSegment both ends are midpoints
        // between raw points and the control is the last raw point, so consecutive segments meet
        // smoothly. Example: raw points (0,0) and (10,0) with new point (10,10) give start (5,0),
        // control (10,0) and end (10,5), and w = 0.5 lands at (8.75, 1.25).
        RectF drawedRectF = new RectF();
        // Bounds start at 0, so the returned rectangle covers the sampled centre points and the
        // origin, with no padding for stroke width.
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;
        Point ctrlPoint = drawingPath.getLastPoint();
        // About one step per unit of chord length: a distance of 4.2 gives 5 steps with w = 0.2,
        // 0.4 … 1.0. A distance of 0 gives no steps and an all-zero rectangle.
        float numStep = (float) Math.ceil(currentPoint.distanceTo(lastPoint));
        boolean firstPointValid = drawingPath.isFirstPointValid();
        float strokeVal;
        // The start width is whatever drawMoveSegment stored after the previous segment, so width
        // stays continuous across segments; isFirstPointValid selects which stored value applies.
        if (firstPointValid) {
            strokeVal = lastPressureWidth;
        } else {
            strokeVal = lastWidth;
        }

        // Each drawn sample is written into this point through set, so after the call it holds the
        // last position actually drawn.
        Point drawedPoint = drawingPath.getCurrentPoint();
        float lastX = lastPoint.x;
        float lastY = lastPoint.y;
        path.moveTo(lastX, lastY);
        strokePaint.setStrokeWidth(strokeVal);
        // 压感模式下使用按压力调整饱和度后的颜色
        if (firstPointValid) {
            // drawMoveSegment fills hsv just before calling here, so the colour reflects the
            // current sample's saturation; drawPressureLinear leaves the colour as it is.
            strokePaint.setColor(Color.HSVToColor(hsv));
        }
        for (int i = 1; i <= numStep; i++) {
            float w = i / numStep;
            float bezierX = (float) (Math.pow(1 - w, 2) * lastPoint.x + 2 * w * (1 - w) * ctrlPoint.x
                    + Math.pow(w, 2) * currentPoint.x);
            float bezierY = (float) (Math.pow(1 - w, 2) * lastPoint.y + 2 * w * (1 - w) * ctrlPoint.y
                    + Math.pow(w, 2) * currentPoint.y);
            // Linear interpolation of width: going from 4 to 6 across the segment, w = 0.5 gives
            // 5.
            float strokeWidth = ((endWidth - strokeVal) * w) + strokeVal;
            // When either end is under 3, every step is drawn as its own line with its own width.
            // The zero check keeps the previous width rather than applying 0, which the last step
            // of a taper to 0 would otherwise do.
            if (endWidth < 3f || strokeVal < 3f) {
                if (strokeWidth != 0) {
                    strokePaint.setStrokeWidth(strokeWidth);
                }
                canvas.drawLine(lastX, lastY, bezierX, bezierY, strokePaint);
                drawedPoint.set(bezierX, bezierY);
            } else if (i < numStep && Math.abs(strokePaint.getStrokeWidth() - strokeWidth) < 0.1f) {
                // While the paint width is within 0.1 of the target, steps are only appended to
                // the shared path. The i < numStep test sends the final step to the flush branch,
                // so no part of the run is left undrawn.
                LogUtils.debug(TAG, "Math.abs(mStrokePaint.getStrokeWidth() - strokeVal) < 0.1f" + numStep);
                path.lineTo(bezierX, bezierY);
            } else {
                // Flush: the accumulated run is drawn at the width it was built with, and only
                // then does the paint take the new width, so width changes in steps of at least
                // 0.1 rather than on every pixel.
                path.lineTo(bezierX, bezierY);
                LogUtils.debug(TAG, "bezierShiftyWidth: factor" + strokeWidth / endWidth);
                LogUtils.debug(TAG, "" + (int) (strokeWidth / drawingPath.getPaintWidth() * 255));
                float quarter = drawingPath.getPaintWidth();
                canvas.drawPath(path, strokePaint);

                strokePaint.setStrokeWidth(strokeWidth);

                drawedPoint.set(bezierX, bezierY);

                // Restarting at this sample keeps the next run joined to the one just drawn.
                path.rewind();
                path.moveTo(bezierX, bezierY);
            }

            if (bezierX < minX) {
                minX = bezierX;
            } else if (bezierX > maxX) {
                maxX = bezierX;
            }

            if (bezierY < minY) {
                minY = bezierY;
            } else if (bezierY > maxY) {
                maxY = bezierY;
            }

            // The next thin-stroke line starts where this one ended.
            lastX = bezierX;
            lastY = bezierY;
        }

        drawedRectF.left = minX;
        drawedRectF.top = minY;
        drawedRectF.right = maxX;
        drawedRectF.bottom = maxY;
        LogUtils.debug(TAG, "bezierShiftyWidth drawedPoint ->" + drawedPoint.x + drawedPoint.y +"endPoint"+currentPoint.x+","+currentPoint.y);
        return drawedRectF;
    }

    /**
     * 点
     *
     * @param drawingPath 点
     * @param strokeWidth 线宽
     * @param canvas      画布
     * @return 实际绘制区域
     */
    @Override
    public RectF drawDot(Point drawingPath, float strokeWidth, Canvas canvas) {
        // dotPaint is created by applyPathSettings, which must run first.
        dotPaint.setStrokeWidth(strokeWidth);
        canvas.drawPoint(drawingPath.x, drawingPath.y, dotPaint);
        // The rectangle is strokeWidth wide and high, centred on the point.
        float half = strokeWidth / 2f;
        RectF rectf = new RectF(drawingPath.x - half, drawingPath.y - half, drawingPath.x + half, drawingPath.y + half);
        return rectf;
    }

    /**
     * Subtracts the smoothed velocity one-for-one from the pen's base width. The floor is 2 for
     * base widths of 5 or more and 1 below that: base 8 with velocity 3 gives 5, with velocity 7
     * gives 2, and base 4 with velocity 5 gives 1.
     */
    @Override
    float reducedWidth(float pen_size) {
        float sw = this.strokeWidth;
        float reduction = pen_size * 1;
        float width = sw - reduction;
        if (sw >= 5) {
            return Math.max(width, 2);
        } else {
            return Math.max(width, 1);
        }
    }

    /**
     * 应用 线宽、画笔的画布样式、颜色到DrawingPath
     *
     * @param drawingPath 绘制路径信息
     */
    @Override
    public void applyPathSettings(@NonNull DrawingPath drawingPath) {
        // Base settings are applied first, then both paints are created if needed and given the
        // path's width and colour.
        super.applyPathSettings(drawingPath);
        applyStrokePaint(drawingPath);
        applyDotColor(drawingPath);
    }

    /**
     * 变换线宽 直线绘制
     *
     * @param endWidth     变换线宽之后的线宽
     * @param lastPoint    上一个点
     * @param currentPoint    下一个点
     * @param startWidth           当前线宽
     * @param drawingPath  绘制路径信息
     * @param canvas       画布
     */
    @Override
    RectF drawPressureLinear(float endWidth, Point lastPoint, Point currentPoint,
                             float startWidth, DrawingPath drawingPath, Canvas canvas) {
        // Straight-line counterpart, used for the second point of a stroke and for the final
        // taper. It always draws one line per step with an interpolated width, reaches
        // currentPoint exactly at u = 1, and leaves the paint colour unchanged.
        RectF rectf = new RectF();
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;
        float numStep = (float) Math.ceil(currentPoint.distanceTo(lastPoint));

        float strokeVal;
        if (drawingPath.isFirstPointValid()) {
            strokeVal = lastPressureWidth;
        } else {
            strokeVal = lastWidth;
        }

        Point drawedPoint = drawingPath.getCurrentPoint();
        float lastX = lastPoint.x;
        float lastY = lastPoint.y;
        float endX = currentPoint.x;
        float endY = currentPoint.y;
        path.moveTo(lastX, lastY);
        strokePaint.setStrokeWidth(strokeVal);

        LogUtils.debug(TAG, "linearShiftyWidth: ");
        for (int i = 1; i <= numStep; i++) {
            float u = i / numStep;

            float linearX = endX * u + lastPoint.x * (1 - u);
            float linearY = endY * u + lastPoint.y * (1 - u);

            float strokeWidth = ((endWidth - strokeVal) * u) + strokeVal;

            // endStroke passes an end width of 0. Starting at 4 over 4 steps gives 3, 2 and 1, and
            // the last step stays at 1 because 0 is never applied.
            if (strokeWidth != 0) {
                strokePaint.setStrokeWidth(strokeWidth);
            }

            canvas.drawLine(lastX, lastY, linearX, linearY, strokePaint);
            drawedPoint.set(linearX, linearY);
            lastX = linearX;
            lastY = linearY;

            if (linearX < minX) {
                minX = linearX;
            } else if (linearX > maxX) {
                maxX = linearX;
            }

            if (linearY < minY) {
                minY = linearY;
            } else if (linearY > maxY) {
                maxY = linearY;
            }
        }

        //路径起点移到终点
        path.rewind();
        // Leaves the shared path positioned at the segment end.
        path.moveTo(currentPoint.x, currentPoint.y);

        // The rectangle covers the sampled points and the origin, unpadded.
        rectf.left = minX;
        rectf.top = minY;
        rectf.right = maxX;
        rectf.bottom = maxY;

        return rectf;
    }

    /**
     * Handles one move sample. With no previous point it restarts the stroke and returns an empty
     * rectangle. Samples within 1 unit of the last point are ignored entirely: they are neither
     * drawn nor recorded.
     */
    @Override
    public RectF drawMoveSegment(@NonNull Point point, @NonNull DrawingPath drawingPath,
                                 @NonNull Canvas canvas, boolean isMaster) {
        RectF rect = new RectF();

        /**
         * 获取当前DrawingPath对应的画笔最后画的一个点
         */
        Point lastPoint = drawingPath.getLastPoint();

        if (lastPoint == null) {
            /**
             * 最后画点 为null ，一般不应该
             */
            android.util.Log.e(TAG, "last point is null pointer");
            /**
             * 应用画笔画布样式到DrawingPath布局
             */
            applyPathSettings(drawingPath);

            /**
             * 开始画笔画布
             */
            beginStroke(point, drawingPath, isMaster);
            return rect;
        }

        int pointCount = drawingPath.getPointCount();

        /**
         * 两个点直接位移大于一个像素点
         */
        if (point.distanceTo(lastPoint) > 1f) {
            // Target width that the segment reaches at its end.
            float scaledRadius;
            if (isMaster) {
                int p = point.p;
                // Pressure mapping: p 1400 gives the base width, and above 1500 the slope is 2.5
                // times steeper. So base 10 at p 1700 gives 10·2000/1400 ≈ 14.3.
                if (p >= 1500) {
                    scaledRadius = (float) ((strokeWidth * (1500 + 2.5 * (p - 1500))) / 1400);
                } else {
                    scaledRadius = strokeWidth * p / 1400;
                }

                // 按压力调整颜色饱和度
                if (p >= 1500) {
                    saturation = (float) ((1500 + 2.5 * (p - 1500)) / 1400);
                } else {
                    saturation = p / 1400f;
                }
                // hsv is rebuilt from the path colour on every sample, so saturation scaling never
                // compounds across samples.
                Color.colorToHSV(drawingPath.getPaintColor(), hsv);
                hsv[1] = hsv[1] * saturation;
            } else {
                // Smoothed velocity: a last value of 10 and a current value of 20 give 12, which
                // reducedWidth turns into a width; the smoothed value carries over to the next
                // sample.
                float currentVelocity = point.velocityFrom(lastPoint);
                currentVelocity = lastVelocity * 0.8f + currentVelocity * 0.2f; // 与上次的速度加权结果
                scaledRadius = reducedWidth(currentVelocity);
                lastVelocity = currentVelocity;
            }

            // The segment ends halfway to the new point; the remaining half is drawn by the next
            // sample or by endStroke.
            Point endPoint = midpoint(lastPoint, point);

            if (pointCount == 1) {
                /**
                 * 只有一个点时 涂鸦直线
                 */
                drawingPath.setCurrentPointXY(lastPoint.x, lastPoint.y);
                rect = drawPressureLinear(scaledRadius, lastPoint, endPoint, 0f, drawingPath, canvas);
            } else if (pointCount > 1) {
                /**
                 * 两个点以上 涂鸦贝塞尔曲线
                 */
                ArrayList<Point> points = drawingPath.getPoints();

                /**
                 * 起点取倒数第二个点与上一个点的中点
                 */
                Point ctrlPoint = midpoint(points.get(pointCount - 2), lastPoint);

                // The previous midpoint is the curve start and the new midpoint the end.
                // drawPressureBezier reads the control from drawingPath.getLastPoint(), so the new
                // point must be added only after this call.
                rect = drawPressureBezier(scaledRadius, ctrlPoint, endPoint, 0f, drawingPath, canvas);
            }
            // Stored as the start width for the next segment.
            if (isMaster) {
                lastPressureWidth = scaledRadius;
            } else {
                lastWidth = scaledRadius;
            }
            /**
             * 在DrawingPath记录下 现在画到的这一个点
             */
            drawingPath.addPoint(point);
        }

        return rect;
    }

    /**
     * 结束绘制（画一个点）
     *
     * @param point          画到的点
     * @param drawingPath 绘制路径信息
     * @param canvas         画布
     * @param isMaster       是否压感模式
     * @return 结束绘制（画一个点） 实际绘制区域
     */
    @Override
    public RectF endStroke(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean isMaster) {
        // A path with no points returns an empty rectangle.
        RectF drawedRect = new RectF();

        final int count = drawingPath.getPointCount();
        if (count == 0) {
            return drawedRect;
        }
        // When hasPoints is true, only a dot of the pen's base width is drawn at the first point.
        if (drawingPath.hasPoints()) {
            /**
             * 画点
             */
            drawedRect = drawDot(drawingPath.getFirstPoint(), strokeWidth, canvas);
        } else {
            Point endPoint = drawingPath.getLastPoint();

            ArrayList<Point> points = drawingPath.getPoints();
            // Needs at least two recorded points. The taper starts at the midpoint where the last
            // curve ended and runs to the given point, narrowing to width 0.
            Point lastPoint = midpoint(points.get(count - 2), endPoint);

            /**
             * 画线 ，velocity = 0f
             */
            drawedRect = drawPressureLinear(0f, lastPoint, point, 0f, drawingPath, canvas);

            // Only isMaster records the final point in the path.
            if (isMaster) {
                drawingPath.addPoint(point);
            }
        }

        return drawedRect;
    }
}
