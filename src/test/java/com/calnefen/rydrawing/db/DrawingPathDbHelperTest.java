/*
 * Checks that a stroke stored for a note comes back from the drawing-path store with its width,
 * point count, last point and data size intact, and that another note's uuid finds no strokes.
 */
package com.calnefen.rydrawing.db;

import static org.junit.Assert.assertEquals;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;

import java.util.Collections;
import java.util.List;

import app.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawingPathDbHelperTest {

    @Test
    public void strokesOfANoteAreStoredAndReadBack() {
        DbHelper.getInstance().initDatabase(RuntimeEnvironment.getApplication(), "strokes.db");
        // A stroke as the drawing view ends it: points added, then packed into bytes.
        DrawingPath stroke = new DrawingPath();
        stroke.setNoteUuid("note-1");
        stroke.setNumber(1);
        stroke.setPaintColor(0xFF000000);
        stroke.setPaintWidth(5f);
        stroke.addPoint(new Point(10, 20, 1500, 100));
        stroke.addPoint(new Point(30, 40, 0, 116));
        // Packs the two added points into the stroke's byte data, which is what gets stored and
        // what the read-back below is checked against.
        stroke.copyBytesToArray();
        DrawingPathDbHelper.insertDrawingPaths(Collections.singletonList(stroke));
        // Clearing the cache makes getDrawingPaths read the stored row instead of returning the
        // inserted object.
        DrawingPathDbHelper.clearDao();

        List<DrawingPath> paths = DrawingPathDbHelper.getDrawingPaths("note-1");
        assertEquals(1, paths.size());
        DrawingPath read = paths.get(0);
        assertEquals(5f, read.getPaintWidth(), 0f);
        assertEquals(2, read.getPointCount());
        Point last = read.getLastPoint();
        assertEquals(30f, last.x, 0f);
        assertEquals(40f, last.y, 0f);
        assertEquals(116, last.time);
        assertEquals(20, read.getDataSize());
        assertEquals(0, DrawingPathDbHelper.getDrawingPaths("note-2").size());
    }
}
