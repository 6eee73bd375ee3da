/*
 * Draws pencil strokes by stamping a single tinted pencil bitmap at a fixed width, where each dot
 * carries its own alpha. In pressure mode the alpha follows pen pressure and drawPressureLinear
 * fades it from the previous segment's value to the new one; in plain mode the alpha is 255. Moves
 * closer than 0.4 of the last width are ignored, and the others draw a straight run for the first
 * segment and midpoint-to-midpoint Bézier curves after that. endStroke tapers the width to zero in
 * pressure mode.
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
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.ArrayList;

/**
 * 铅笔行为控制Pen:
 * 1)对于压感能力有或者无的差别主要集中在，对绘图策略的选择
 * 2)压感时透明度随压力变化，非压感时透明度固定为 255
 */
public class PencilPen extends BasePen {
    private static final String TAG = "Pencil";

    /**
     * Mutable copy so applyPathSettings can tint it in place.
     */
    private Bitmap pencilBitmap;
    /**
     * startAlpha is the alpha at the start of the current segment and alpha the target at its end;
     * drawDot always stamps with the field alpha.
     */
    private float startAlpha = 255;
    private float alpha = 255;

    public PencilPen() {
        Bitmap bitmapSource = BitmapUtils.decodeScaledResource(R.drawable.pencil);
        pencilBitmap = bitmapSource.copy(Bitmap.Config.ARGB_8888, true);
        bitmapSource.recycle();
    }

    @Override
    RectF drawPressureBezier(float w, Point p0, Point p1, float minDistance, DrawingPath path, Canvas canvas) {
        // Same sampling as the base version, but each dot goes through drawDot and so uses the
        // segment's end alpha, with no fade along the curve.
        RectF rct = new RectF();
        Point ctrl = path.getLastPoint();
        float segmentDistance = p1.distanceTo(p0);
        float stepCount = (float) Math.ceil(segmentDistance);
        if (w < 3) {
            stepCount *= 2; //采样数加倍
        }
        float startWidth;
        if (path.isFirstPointValid()) {
            startWidth = lastPressureWidth;
        } else {
            startWidth = lastWidth;
        }
        Point bezier = new Point();
        Point current = path.getCurrentPoint();
        float widthDelta = w - startWidth;
        for (int step = 0; step < stepCount; step++) {
            float ratio = step / stepCount;
            float _ratio = 1 - ratio;
            float bx = (float) (Math.pow(_ratio, 2) * p0.x + 2 * ratio * _ratio * ctrl.x + Math.pow(ratio, 2) * p1.x);
            float by = (float) (Math.pow(_ratio, 2) * p0.y + 2 * ratio * _ratio * ctrl.y + Math.pow(ratio, 2) * p1.y);
            bezier.set(bx, by);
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
     * 对于开始绘制点需要满足基本的一些约束:
     * 1）最小线宽支持限制 1.5
     * 2）确保起始位置，重新初始化{@link DrawingPath}里面的currentPoint 点
     * 3）起始透明度取路径的 alpha
     *
     * @param point      起始点
     * @param path       路径
     * @param isPressure 是否压感设备
     * @return RectF "渲染区域矩形"
     */
    @Override
    public RectF beginStroke(Point point, DrawingPath path, boolean isPressure) {
        RectF rect = super.beginStroke(point, path, isPressure);
        // The 1.5 floor is written back into strokeWidth, so it holds for the rest of the stroke.
        strokeWidth = Math.max(strokeWidth, 1.5f); //铅笔最小线宽1.5
        // Both alphas start at the path's alpha, so the first segment begins without a fade.
        startAlpha = path.getPaintAlpha();
        alpha = path.getPaintAlpha();
        return rect;
    }

    @Override
    public RectF drawDot(Point point, float w, Canvas canvas) {
        return drawAlphaDot(point, w, alpha, canvas);
    }


    /**
     * 应用其他配置属性，比如颜色。
     *
     * @param path 笔画路径信息
     */
    @Override
    public void applyPathSettings(@NonNull DrawingPath path) {
        super.applyPathSettings(path);
        BitmapUtils.fillBitmapColor(pencilBitmap, path.getPaintColor());
    }

    @Override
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
        // Alpha is interpolated like width, e.g. startAlpha 100, target 200 at ratio 0.25 gives
        // 125.
        float alphaDelta = alpha - startAlpha;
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
            float r = (startWidth + widthDelta * ratio);
            // This local alpha shadows the field, so the field keeps the segment's end value.
            float alpha = startAlpha + alphaDelta * ratio;
            float distance = bezier.distanceTo(current);
            if (minDistance == 0 || distance > r * minDistance) {
                RectF rect = drawAlphaDot(bezier, r, alpha, canvas);
                current.set(bx, by);
                rct.union(rect);
            }
        }
        return rct;
    }

    @Override
    public RectF drawMoveSegment(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean isPressure) {
        RectF rect = new RectF();
        Point lastPoint = path.getLastPoint();
        if (lastPoint == null) {
            applyPathSettings(path);
            beginStroke(point, path, isPressure);
            // Starting a stroke stamps nothing, so an empty rectangle is returned.
            return rect;
        }
        LogUtils.debug(TAG, "mConsumer accept  END  x -> " + lastPoint.x + " y -> " + lastPoint.y + isPressure);
        int pointCount = path.getPointCount();
        float distanceTo = point.distanceTo(lastPoint);
        // The skip threshold uses lastWidth in both modes, e.g. a last width of 5 ignores moves of
        // 2 or less.
        if (distanceTo > lastWidth * 0.4f) {
            float paintWidth = strokeWidth;
            if (isPressure) {
                // Pressures at or above 1500 raise alpha 2.5 times faster, e.g. path alpha 255
                // gives about 159 at p 1400 and about 199 at p 1600, and the result is then capped
                // at 255.
                if (point.p >= 1500) {
                    alpha = path.getPaintAlpha() * ((point.p - 1500) * 2.5f + 1500.0f) / 1400.0f / 1.6f;//Magic Num for Alpha
                } else {
                    alpha = (path.getPaintAlpha() * point.p) / 1400 / 1.6f;  //Magic Num for Alpha
                }
                LogUtils.debug(TAG, "drawPoint: mAlpha00" + alpha);
                alpha = Math.min(255, alpha);
            } else {
                // 非压感 统一透明度 255
                alpha = 255;
            }

            LogUtils.debug(TAG, "move: strokeWidth" + paintWidth);
            // Width never varies with pressure here; only alpha does, and it stays at least 1.5.
            float w = Math.max(paintWidth, 1.5f);
            Point midPoint = midpoint(lastPoint, point);
            if (pointCount == 1) {
                if (isPressure) {
                    // The pressure helpers multiply 0.4 by the dot width, while the plain helpers
                    // take the already-scaled w * 0.4, so both skip dots within 0.4 widths.
                    rect = drawPressureLinear(w, lastPoint, midPoint, 0.4f, path, canvas);
                } else {
                    rect = drawLinear(lastPoint, midPoint, w * 0.4f, path, canvas);
                }
            } else if (pointCount > 1) {
                ArrayList<Point> points = path.getPoints();
                Point startPoint = midpoint(points.get(pointCount - 2), lastPoint);
                if (isPressure) {
                    rect = drawPressureBezier(w, startPoint, midPoint, 0.4f, path, canvas);
                } else {
                    rect = drawBezier(startPoint, midPoint, w * 0.4f, path, canvas);
                }
            }
            if (isPressure) {
                // The next segment fades from this segment's end alpha.
                startAlpha = alpha;
            }
            if (isPressure) {
                lastPressureWidth = w;
            } else {
                lastWidth = w;
            }
            // Added after drawing, because the helpers read the last point as the curve's control.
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
        if (smoothPath.hasPoints()) {
            // A single-dot path is drawn as one dot at its first point.
            rect = drawDot(smoothPath.getFirstPoint(), strokeWidth, canvas);
        } else {
            Point lastPoint = smoothPath.getLastPoint();
            ArrayList<Point> points = smoothPath.getPoints();
            // This branch reads the second-to-last point, so it relies on the path holding at
            // least two points.
            Point startPoint = midpoint(points.get(pointCount - 2), lastPoint);
            if (isPressure) {
                // The run ends at the last stored point, not at mPoint, with the width tapering to
                // 0; mPoint is then only recorded.
                rect = drawPressureLinear(0, startPoint, lastPoint, 0.4f, smoothPath, canvas);
                smoothPath.addPoint(mPoint);
            } else {
                // Plain strokes finish the same run at full strokeWidth and do not record mPoint.
                rect = drawLinear(startPoint, lastPoint, strokeWidth * 0.4f, smoothPath, canvas);
            }
        }
        return rect;
    }

    public RectF drawAlphaDot(Point center, float width, float alpha, Canvas canvas) {
        float mRadius1 = width / 2;
        LogUtils.debug(TAG, "drawPoint: Alpha" + alpha);
        // The alpha is truncated to an int, e.g. 159.375 becomes 159, and stays set on the shared
        // paint after the call.
        paint.setAlpha((int) alpha);
        // Scales the bitmap to a width × width square and centers it on the point; the returned
        // square is the area that changed.
        setBitmapScale(matrix, pencilBitmap, width);
        float x = center.x - mRadius1;
        float y = center.y - mRadius1;
        matrix.postTranslate(x, y);
        canvas.drawBitmap(pencilBitmap, matrix, paint);
        RectF result = new RectF();
        result.left = x;
        result.top = y;
        result.right = x + width;
        result.bottom = y + width;
        return result;
    }
}
