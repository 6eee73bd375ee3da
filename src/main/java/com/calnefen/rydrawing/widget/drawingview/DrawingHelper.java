/*
 * Renders stored strokes onto Android canvases by picking one of five pen objects from each path's
 * paint type and handing the work to it. drawPath draws one finished path. drawPaths and
 * drawPathsToBitmap replay a list in order and report each index to an optional listener. The
 * point-level methods serve a stroke while it is being drawn. Each pen instance lives as long as
 * the helper and is shared by every path of its type, so it holds whatever settings the last
 * applyPathSettings call gave it. For live drawing, getPointBounds or preparePath must therefore
 * run for a path before drawAndGetDirtyRect or eraseAndGetDirtyRect, which apply no settings
 * themselves.
 */
package com.calnefen.rydrawing.widget.drawingview;

import androidx.annotation.NonNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.drawingview.pens.BrushPen;
import com.calnefen.rydrawing.widget.drawingview.pens.Eraser;
import com.calnefen.rydrawing.widget.drawingview.pens.FountainPen;
import com.calnefen.rydrawing.widget.drawingview.pens.Marker;
import com.calnefen.rydrawing.widget.drawingview.pens.PencilPen2;

import java.util.List;

public class DrawingHelper {
    private static final String TAG = "DrawingHelper";

    /**
     * There is one reusable pen per paint type, mapped the same way in every switch below: 0
     * fountain, 1 pencil, 2 marker, 3 brush and 4 eraser.
     */
    private FountainPen normalPen = new FountainPen();
    private PencilPen2 pencilPen = new PencilPen2();
    private Marker highlighterPen = new  Marker();
    private BrushPen brushPen = new BrushPen();
    private Eraser eraserPen = new Eraser();

    /**
     * Draws a whole path with the pen chosen by its paint type, loading that path's settings into
     * the pen first. A paint type outside 0 to 4 matches no case, and nothing is drawn.
     */
    public void drawPath(DrawingPath drawingPath, Canvas canvas){
        List<Point> points = drawingPath.getPoints();

        // A null or empty point list is logged and skipped, but the replay loops still report its
        // index to their listener.
        if (points == null || points.size() < 1) {

            LogUtils.error(TAG, "DrawingPathHelper drawPath()  -> path is invalid");
            return;
        }

        switch (drawingPath.getPaintType()) {
            case 0:
                // 将绘制好的画笔信息设置到画笔对象中
                normalPen.applyPathSettings(drawingPath);
                normalPen.drawStroke(drawingPath, canvas);
                break;
            case 3:
                // 将绘制好的画笔信息设置到画笔对象中
                brushPen.applyPathSettings(drawingPath);
                brushPen.drawStroke(drawingPath, canvas);
                break;
            case 1:
                // 将绘制好的画笔信息设置到画笔对象中
                pencilPen.applyPathSettings(drawingPath);
                pencilPen.drawStroke(drawingPath, canvas);
                break;
            case 2:
                // 将绘制好的画笔信息设置到画笔对象中
                highlighterPen.applyPathSettings(drawingPath);
                highlighterPen.drawStroke(drawingPath, canvas);
                break;
            case 4:
                // 将绘制好的画笔信息设置到画笔对象中
                eraserPen.applyPathSettings(drawingPath);
                eraserPen.drawStroke(drawingPath, canvas);
                break;

        }
    }

    /**
     * Replays paths so that each non-eraser stroke is drawn alone on canvas1 and then composited
     * onto canvas2 as bitmap, with its alpha applied once to the whole stroke. Eraser paths go
     * straight to canvas2, so they remove content that is already composited. Unlike drawPaths,
     * this method needs a non-null mUndoPathQueue.
     */
    public void drawPathsToBitmap(List<DrawingPath> mUndoPathQueue, Bitmap bitmap, Canvas canvas1, Canvas canvas2, PathDrawListener listener) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fresh Matrix is the identity, so the bitmap lands at canvas2's origin without scaling.
        final Matrix matrix = new Matrix();
        for (int i = 0; i < mUndoPathQueue.size(); i++) {
            DrawingPath drawingPath = mUndoPathQueue.get(i);
            if (drawingPath.getPaintType() == 4) {
                // the eraser works directly on the target canvas
                drawPath(drawingPath, canvas2);
            } else {
                drawPath(drawingPath, canvas1);
                // The alpha paint is used only when alpha is not 0xFF and the type is not pencil
                // (1). Other paths are composited with a null paint, at full opacity. For example,
                // a marker path with alpha 0x80 blends at about half strength, while a pencil path
                // with the same alpha is copied as is.
                paint.setAlpha(drawingPath.getPaintAlpha());
                canvas2.drawBitmap(bitmap, matrix,
                        drawingPath.getPaintAlpha() != 0xFF && drawingPath.getPaintType() != 1 ? paint : null);
                // Clearing the scratch canvas after each composite keeps one stroke from being
                // composited again along with the next.
                BitmapUtils.clearCanvas(canvas1);
            }
            if (listener != null) {
                listener.onPathDrawn(i);
            }
        }
    }

    /**
     * Draws every path straight onto one canvas in list order, with no compositing per stroke. A
     * null list draws nothing and never calls the listener.
     */
    public void drawPaths(List<DrawingPath> mUndoPathQueue, Canvas canvas, PathDrawListener listener) {
        if (mUndoPathQueue == null) {
            return;
        }

        for (int i = 0; i < mUndoPathQueue.size(); i++) {
            DrawingPath drawingPath = mUndoPathQueue.get(i);

            drawPath(drawingPath, canvas);
            LogUtils.info(TAG, "draw path index:   " + i);

            if (listener != null) {
                listener.onPathDrawn(i);
            }
        }
    }

    /**
     * Draws a single dot at point with the path's width, after loading the path's settings into
     * the matching pen.
     */
    public void drawPathWithPoint(Point point, DrawingPath drawingPath, Canvas canvas) {
        switch (drawingPath.getPaintType()) {
            case 0:
                // 将绘制好的画笔信息设置到画笔对象中
                normalPen.applyPathSettings(drawingPath);
                normalPen.drawDot(point, drawingPath.getPaintWidth(), canvas);
                break;
            case 3:
                // 将绘制好的画笔信息设置到画笔对象中
                brushPen.applyPathSettings(drawingPath);
                brushPen.drawDot(point, drawingPath.getPaintWidth(), canvas);
                break;
            case 1:
                // 将绘制好的画笔信息设置到画笔对象中
                pencilPen.applyPathSettings(drawingPath);
                pencilPen.drawDot(point, drawingPath.getPaintWidth(), canvas);
                break;
            case 2:
                // 将绘制好的画笔信息设置到画笔对象中
                highlighterPen.applyPathSettings(drawingPath);
                highlighterPen.drawDot(point, drawingPath.getPaintWidth(), canvas);
                break;
            case 4:
                // 将绘制好的画笔信息设置到画笔对象中
                eraserPen.applyPathSettings(drawingPath);
                eraserPen.drawDot(point, drawingPath.getPaintWidth(), canvas);
                break;

        }
    }

    /**
     * Loads a path's settings into its pen without drawing anything, so later segment calls for
     * that path use them.
     */
    public void preparePath(DrawingPath drawingPath) {
        switch (drawingPath.getPaintType()) {
            case 0:
                // 将绘制好的画笔信息设置到画笔对象中
                normalPen.applyPathSettings(drawingPath);
                break;
            case 3:
                // 将绘制好的画笔信息设置到画笔对象中
                brushPen.applyPathSettings(drawingPath);
                break;
            case 1:
                // 将绘制好的画笔信息设置到画笔对象中
                pencilPen.applyPathSettings(drawingPath);
                break;
            case 2:
                // 将绘制好的画笔信息设置到画笔对象中
                highlighterPen.applyPathSettings(drawingPath);
                break;
            case 4:
                // 将绘制好的画笔信息设置到画笔对象中
                eraserPen.applyPathSettings(drawingPath);
                break;

        }
    }

    /**
     * Starts a stroke at point through the pen's beginStroke, after applying the path's settings,
     * and returns the rectangle the pen reports. An unknown paint type returns an all-zero RectF
     * rather than null.
     */
    public RectF getPointBounds(Point point, DrawingPath drawingPath, boolean calculateOrdernalPoint) {
        RectF rect = new RectF();
        switch (drawingPath.getPaintType()) {
            case 0:
                // 将绘制好的画笔信息设置到画笔对象中
                normalPen.applyPathSettings(drawingPath);
                rect = normalPen.beginStroke(point, drawingPath, calculateOrdernalPoint);
                break;
            case 3:
                // 将绘制好的画笔信息设置到画笔对象中
                brushPen.applyPathSettings(drawingPath);
                rect = brushPen.beginStroke(point, drawingPath, calculateOrdernalPoint);
                break;
            case 1:
                // 将绘制好的画笔信息设置到画笔对象中
                pencilPen.applyPathSettings(drawingPath);
                rect = pencilPen.beginStroke(point, drawingPath, calculateOrdernalPoint);
                break;
            case 2:
                // 将绘制好的画笔信息设置到画笔对象中
                highlighterPen.applyPathSettings(drawingPath);
                rect = highlighterPen.beginStroke(point, drawingPath, calculateOrdernalPoint);
                break;
            case 4:
                // 将绘制好的画笔信息设置到画笔对象中
                eraserPen.applyPathSettings(drawingPath);
                rect = eraserPen.beginStroke(point, drawingPath, calculateOrdernalPoint);
                break;
        }
        return rect;
    }

    /**
     * Draws the segment that reaches point through the pen's drawMoveSegment and returns its dirty
     * rectangle. No settings are applied here, so the pen must already hold this path's settings.
     * An unknown type returns an empty RectF.
     */
    public RectF drawAndGetDirtyRect(@NonNull Point point
            , @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean drawOrdinalPoint) {
        RectF rect = new RectF();
        switch (drawingPath.getPaintType()) {
            case 0:
                rect = normalPen.drawMoveSegment(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 3:
                rect = brushPen.drawMoveSegment(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 1:
                rect = pencilPen.drawMoveSegment(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 2:
                rect = highlighterPen.drawMoveSegment(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 4:
                rect = eraserPen.drawMoveSegment(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            default :
                break;
        }
        return rect;
    }

    /**
     * Ends the stroke at point through the pen's endStroke for every paint type, not only the
     * eraser, and returns its dirty rectangle, or an empty one for an unknown type. Like
     * drawAndGetDirtyRect, it relies on settings applied earlier.
     */
    public RectF eraseAndGetDirtyRect(@NonNull Point point
            , @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean drawOrdinalPoint) {
        RectF rect = new RectF();
        switch (drawingPath.getPaintType()) {
            case 0:
                rect = normalPen.endStroke(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 3:
                rect = brushPen.endStroke(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 1:
                rect = pencilPen.endStroke(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 2:
                rect = highlighterPen.endStroke(point, drawingPath, canvas, drawOrdinalPoint);
                break;
            case 4:
                rect = eraserPen.endStroke(point, drawingPath, canvas, drawOrdinalPoint);
                break;
        }
        return rect;
    }

    /**
     * Receives each path's list index, in ascending order, after that path has been handled.
     */
    public interface PathDrawListener {
        void onPathDrawn(int index);
    }
}
