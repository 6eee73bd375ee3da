/*
 * Draws a variable-width stroke from smoothed input points. Width follows each point's p value in
 * isMaster mode, and otherwise shrinks as smoothed pointer velocity rises. drawMoveSegment turns
 * each sample into a target width and draws from the last midpoint to the new one: a straight line
 * for the second point, otherwise a quadratic curve through drawPressureBezier. That curve steps
 * about one unit at a time, interpolating from the width stored after the previous segment.
 * endStroke tapers the final half-segment to zero width or stamps a dot.
 */
package com.calnefen.rydrawing.widget.drawingview.pens;

import androidx.annotation.NonNull;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PaintUtils;

import java.util.ArrayList;

/**
 * 可变线宽 二阶贝塞尔 绘制模式 变速
 */
public class FountainPen extends BasePen {
    private static final String TAG = "FountainPen";

    /**
     * Length a constant-width run in drawPressureBezier may reach before it is flushed to the
     * canvas.
     */
    private static final int MIN_LENGTH = 10;

    private Paint dotPaint;
    private Paint strokePaint;

    /**
     * Shared across calls; each drawing method rewinds it and leaves it positioned at its last
     * drawn position or at the segment end.
     */
    private Path path = new Path();

    public FountainPen() {
        // Both paints are assigned only here, so the drawing methods never meet a null paint;
        // applyPathSettings later gives them the path's width and colour.
        strokePaint = PaintUtils.createPaint();
        PaintUtils.setStrokeStyle(strokePaint);

        dotPaint = PaintUtils.createPaint();
        PaintUtils.setFillStyle(dotPaint);
    }

    /**
     * 应用颜色 到画点
     *
     * @param drawingPath 绘制路径信息
     */
    private void applyDotColor(DrawingPath drawingPath) {
        dotPaint.setColor(drawingPath.getPaintColor());
    }

    /**
     * 应用画笔画布样式
     *
     * @param drawingPath 绘制路径信息
     */
    private void applyStrokePaint(DrawingPath drawingPath) {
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
        // Same curve that drawMoveSegment sets up: start and end are midpoints and the control is
        // the path's last raw point. It is sampled in ceil(distance) steps, so a chord of 12.3
        // gives 13 steps.
        RectF drawedRectF = new RectF();
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;
        Point ctrlPoint = drawingPath.getLastPoint();
        float numStep = (float) Math.ceil(currentPoint.distanceTo(lastPoint));

        // The start width continues from the end width stored after the previous segment.
        float strokeVal;
        if (drawingPath.isFirstPointValid()) {
            strokeVal = lastPressureWidth;
        } else {
            strokeVal = lastWidth;
        }

        Point drawedPoint = drawingPath.getCurrentPoint();
        float lastX = lastPoint.x;
        float lastY = lastPoint.y;
        path.moveTo(lastX, lastY);

        strokePaint.setStrokeWidth(strokeVal);

        // Measures the pending run so constant-width steps are flushed every MIN_LENGTH units, not
        // only when the width changes.
        PathMeasure measure = new PathMeasure();

        for (int i = 1; i <= numStep; i++) {
            float w = i / numStep;
            float bezierX = (float) (Math.pow(1 - w, 2) * lastPoint.x + 2 * w * (1 - w) * ctrlPoint.x
                    + Math.pow(w, 2) * currentPoint.x);
            float bezierY = (float) (Math.pow(1 - w, 2) * lastPoint.y + 2 * w * (1 - w) * ctrlPoint.y
                    + Math.pow(w, 2) * currentPoint.y);
            float strokeWidth = ((endWidth - strokeVal) * w) + strokeVal;
            // When either end is under 3, each step is drawn as its own line with its own width; a
            // 0 target is skipped so the previous width stays.
            if (endWidth < 3f || strokeVal < 3f) {
                if (strokeWidth != 0) {
                    strokePaint.setStrokeWidth(strokeWidth);
                }
                canvas.drawLine(lastX, lastY, bezierX, bezierY, strokePaint);
                drawedPoint.set(bezierX, bezierY);
            } else if (i < numStep && Math.abs(strokePaint.getStrokeWidth() - strokeWidth) < 0.1f) {
                // With steps about 1 unit apart, a constant-width run is flushed roughly every 11
                // steps, once its measured length passes 10.
                path.lineTo(bezierX, bezierY);
                // 线宽不变时累积路径，长度超过阈值再绘制
                measure.setPath(path, false);
                float len = measure.getLength();
                if (len > MIN_LENGTH) {
                    canvas.drawPath(path, strokePaint);
                    path.rewind();
                    path.moveTo(bezierX, bezierY);
                }
            } else {
                // The width changed by 0.1 or more, or this is the final step. The run is drawn at
                // the width it was built with, then the paint switches to the new width and a new
                // run starts here.
                path.lineTo(bezierX, bezierY);
                measure.getLength();
                canvas.drawPath(path, strokePaint);

                strokePaint.setStrokeWidth(strokeWidth);

                drawedPoint.set(bezierX, bezierY);

                path.rewind();
                path.moveTo(bezierX, bezierY);
            }

            // Bounds start at 0, so the rectangle also spans the origin; half the stroke width is
            // added after the loop.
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

            lastX = bezierX;
            lastY = bezierY;
        }

        // Padding by half the larger end width makes the rectangle cover the stroke's thickness:
        // end widths 4 and 10 add 5 on each side.
        float halfWidth = Math.max(strokeVal, endWidth) / 2;
        drawedRectF.left = minX - halfWidth;
        drawedRectF.top = minY - halfWidth;
        drawedRectF.right = maxX + halfWidth;
        drawedRectF.bottom = maxY + halfWidth;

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
        dotPaint.setStrokeWidth(strokeWidth);
        canvas.drawPoint(drawingPath.x, drawingPath.y, dotPaint);
        // The rectangle is a strokeWidth square centred on the point.
        float half = strokeWidth / 2;
        RectF rectf = new RectF(drawingPath.x - half, drawingPath.y - half, drawingPath.x + half, drawingPath.y + half);

        return rectf;
    }

    /**
     * 根据速度缩减线宽
     *
     * @param penPressure 速度
     * @return 线宽
     */
    @Override
    float reducedWidth(float penPressure) {
        // Velocity is subtracted one-for-one from the base width, floored at 2 when the base is 5
        // or more and at 1 otherwise. Base 6 at velocity 2.5 gives 3.5, and at velocity 9 gives 2.
        float originWidth = this.strokeWidth;
        float pressureWidth = penPressure * 1;
        float changedWidth = originWidth - pressureWidth;
        if (originWidth >= 5) {
            return Math.max(changedWidth, 2);
        } else {
            return Math.max(changedWidth, 1);
        }
    }

    /**
     * 应用 线宽、画笔的画布样式、颜色到DrawingPath
     *
     * @param drawingPath 绘制路径信息
     */
    @Override
    public void applyPathSettings(@NonNull DrawingPath drawingPath) {
        // Base settings are applied first, then the path's width and colour go onto both paints.
        super.applyPathSettings(drawingPath);
        applyStrokePaint(drawingPath);
        applyDotColor(drawingPath);
    }

    /**
     * 变换线宽 直线绘制
     *
     * @param endWidth    变换线宽之后的线宽
     * @param lastPoint   上一个点
     * @param currentPoint   下一个点
     * @param startWidth  当前线宽
     * @param drawingPath 绘制路径信息
     * @param canvas      画布
     */
    @Override
    RectF drawPressureLinear(float endWidth, Point lastPoint, Point currentPoint,
                             float startWidth, DrawingPath drawingPath, Canvas canvas) {
        // Draws one straight line per step, with width interpolated from the stored start width to
        // endWidth. endStroke passes 0 so the stroke tapers: starting at 3 over 3 steps gives 2
        // and 1, then stays at 1 because 0 is not applied.
        RectF rectf = new RectF();
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;
        float numStep = (float) Math.ceil(currentPoint.distanceTo(lastPoint));
        LogUtils.info(TAG, "linearShiftyWidth:step = " + numStep);
        float strokeVal;
        if (drawingPath.isFirstPointValid()) {
            strokeVal = lastPressureWidth;
        } else {
            strokeVal = lastWidth;
        }

        Point drawedPoint = drawingPath.getCurrentPoint();
        float lastX = lastPoint.x;
        float lastY = lastPoint.y;
        path.moveTo(lastX, lastY);
        strokePaint.setStrokeWidth(strokeVal);

        LogUtils.debug(TAG, "linearShiftyWidth: ");
        for (int i = 1; i <= numStep; i++) {
            float u = i / numStep;
            float linearX = currentPoint.x * u + lastPoint.x * (1 - u);
            float linearY = currentPoint.y * u + lastPoint.y * (1 - u);

            float strokeWidth = ((endWidth - strokeVal) * u) + strokeVal;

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

        // The rectangle covers the step points and the origin, without stroke-width padding.
        rectf.left = minX;
        rectf.top = minY;
        rectf.right = maxX;
        rectf.bottom = maxY;

        //路径起点移到终点
        path.rewind();
        path.moveTo(currentPoint.x, currentPoint.y);

        return rectf;
    }

    /**
     * Processes one move sample. With no last point it restarts the stroke and returns
     * beginStroke's rectangle. Samples within 1 unit of the last point are neither drawn nor
     * recorded.
     */
    @Override
    public RectF drawMoveSegment(@NonNull Point point, @NonNull DrawingPath drawingPath,
                                 @NonNull Canvas canvas, boolean isMaster) {
        RectF rect = new RectF();

        Point lastPoint = drawingPath.getLastPoint();
        if (lastPoint == null) {
            android.util.Log.e(TAG, "last point is null pointer");
            applyPathSettings(drawingPath);
            return beginStroke(point, drawingPath, isMaster);
        }

        int pointCount = drawingPath.getPointCount();

        if (point.distanceTo(lastPoint) > 1f) {
            float scaledRadius;
            if (isMaster) {
                int p = point.p;
                // p 1400 maps to the base width, and above 1500 width rises 2.5 times as fast. So
                // base 8 at p 1600 gives 8·1750/1400 = 10.
                if (p >= 1500) {
                    scaledRadius = (float) ((strokeWidth * (1500 + 2.5 * (p - 1500))) / 1400);
                } else {
                    scaledRadius = strokeWidth * p / 1400;
                }
            } else {
                // Exponential smoothing: a last value of 5 and a current value of 15 give 7, which
                // becomes the next sample's lastVelocity.
                float currentVelocity = point.velocityFrom(lastPoint);
                currentVelocity = lastVelocity * 0.8f + currentVelocity * 0.2f; // 与上次的速度加权结果
                scaledRadius = reducedWidth(currentVelocity);
                lastVelocity = currentVelocity;
            }

            // Drawing stops halfway to the new point; the rest is covered by the next curve or by
            // endStroke.
            Point midPoint = midpoint(lastPoint, point);

            if (pointCount == 1) {
                /**
                 * 只有一个点时 涂鸦直线
                 */
                drawingPath.setCurrentPointXY(lastPoint.x,lastPoint.y);
                // union on the fresh empty rectangle takes the drawn rectangle as it is; a drawn
                // rectangle with no width or height leaves it empty.
                rect.union(drawPressureLinear(scaledRadius, lastPoint, midPoint, 0f, drawingPath, canvas));
            } else if (pointCount > 1) {
                /**
                 * 两个点以上 涂鸦贝塞尔曲线
                 */
                ArrayList<Point> points = drawingPath.getPoints();

                /**
                 * 起点取倒数第二个点与上一个点的中点
                 */
                Point ctrlPoint = midpoint(points.get(pointCount - 2), lastPoint);

                // drawPressureBezier reads the last recorded point as its control, so the new
                // point is added only after this call.
                rect.union(drawPressureBezier(scaledRadius, ctrlPoint, midPoint, 0f, drawingPath, canvas));
            }

            // Stored as the start width of the next segment.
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

    @Override
    public RectF endStroke(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean isMaster) {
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
            drawedRect.union(drawDot(drawingPath.getFirstPoint(), strokeWidth, canvas));
        } else {
            Point endPoint = drawingPath.getLastPoint();
            ArrayList<Point> points = drawingPath.getPoints();
            // Requires at least two recorded points. The taper starts where the last curve ended
            // and finishes at the given point.
            Point lastPoint = midpoint(points.get(count - 2), endPoint);
            drawedRect.union(drawPressureLinear(0f, lastPoint, point, 0f, drawingPath, canvas));

            // Only isMaster records the final point.
            if (isMaster) {
                drawingPath.addPoint(point);
            }
        }

        return drawedRect;
    }
}
