package com.calnefen.rydrawing.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.calnefen.rydrawing.widget.drawingview.Point;

import java.util.ArrayList;

/**
 * Draws a page the board stored offline as a note's strokes. The board's points come in order;
 * as on the drawing screen (DrawingView.drawBoardPoint) they are scaled from board units to the
 * 1080 x 1512 page, a pressed point begins or continues a stroke, and a lifted point (or a pause
 * of more than 300 ms) ends it. Each stroke is drawn with the given pen and kept as a DrawingPath
 * numbered from 1; getBitmap is the page with every finished stroke on it.
 */
public class NoteHelper {

    /** Board units to page pixels, the factor DrawingView.drawBoardPoint uses. */
    static final float BOARD_SCALE = 0.11953514F;
    private static final int PAGE_WIDTH = 1080;
    private static final int PAGE_HEIGHT = 1512;
    /** A pause longer than this between two pressed points ends the stroke. */
    private static final long STROKE_GAP_MS = 300;

    private final String noteUuid;
    private final Pen pen;
    private final DrawingHelper drawingHelper = new DrawingHelper();
    private final ArrayList<DrawingPath> paths = new ArrayList<>();

    private final Bitmap page = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas pageCanvas = new Canvas(page);
    // A stroke is drawn alone on this layer and then laid on the page with the pen's alpha once.
    private final Bitmap strokeLayer = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas strokeCanvas = new Canvas(strokeLayer);
    private final Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DrawingPath stroke;
    private long lastTime;

    public NoteHelper(String noteUuid, Pen pen) {
        this.noteUuid = noteUuid;
        this.pen = pen;
    }

    public void onBoardDrawing(int x, int y, int pressure, long time) {
        Point point = new Point(x * BOARD_SCALE, y * BOARD_SCALE, pressure, time);
        if (stroke == null) {
            // a lifted pen moving over the board draws nothing
            if (pressure > 0) {
                stroke = newPath();
                drawingHelper.getPointBounds(point, stroke, true);
            }
        } else if (pressure == 0 || time - lastTime > STROKE_GAP_MS) {
            // After a pause the stroke ends at its own last point, as the drawing screen's timer
            // ends it; the pressed point then begins the next stroke.
            Point last = stroke.getLastPoint();
            drawingHelper.eraseAndGetDirtyRect(pressure == 0 ? point
                    : new Point(last.x, last.y, 0, lastTime), stroke, canvasOf(stroke), true);
            endStroke();
            if (pressure > 0) {
                stroke = newPath();
                drawingHelper.getPointBounds(point, stroke, true);
            }
        } else {
            drawingHelper.drawAndGetDirtyRect(point, stroke, canvasOf(stroke), true);
        }
        lastTime = time;
    }

    public Bitmap getBitmap() {
        return page;
    }

    public ArrayList<DrawingPath> getPaths() {
        return paths;
    }

    private DrawingPath newPath() {
        DrawingPath path = new DrawingPath();
        path.setPaintType(pen.getType());
        path.setPaintAlpha(pen.getAlpha());
        path.setPaintColor(pen.getLineColor());
        path.setPaintWidth(pen.getLineWidth());
        path.setNoteUuid(noteUuid);
        path.setNumber(paths.size() + 1);
        return path;
    }

    // The eraser (type 4) works on the page itself.
    private Canvas canvasOf(DrawingPath path) {
        return path.getPaintType() == 4 ? pageCanvas : strokeCanvas;
    }

    private void endStroke() {
        if (stroke.getPaintType() != 4) {
            // Type 1 and opaque strokes go on unchanged, as on the drawing screen.
            alphaPaint.setAlpha(stroke.getPaintAlpha());
            boolean blend = stroke.getPaintAlpha() != 255 && stroke.getPaintType() != 1;
            pageCanvas.drawBitmap(strokeLayer, new Matrix(), blend ? alphaPaint : null);
            strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        stroke.copyBytesToArray();
        paths.add(stroke);
        stroke = null;
    }
}
