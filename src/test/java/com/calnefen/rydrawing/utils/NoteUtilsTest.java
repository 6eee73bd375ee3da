/*
 * Exercises NoteUtils with a Robolectric database and real files. It renders strokes into PNGs in
 * the app's RoWrite folder, merges notes into the first one with renumbered strokes and a new
 * image, cuts titles to a display width in which emoji count double, and draws each paper
 * background for pages and gallery cards. Before each test the database is opened on render.db and
 * RxJava's io scheduler is made trampoline, so work sent to io runs at once on the calling thread.
 * The handler is reset after each test so it does not carry into other classes.
 */
package com.calnefen.rydrawing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.widget.StampChoosePanel;
import com.calnefen.rydrawing.widget.drawingview.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.db.DbHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class NoteUtilsTest {

    @Before
    public void openDatabase() {
        DbHelper.getInstance().initDatabase(RuntimeEnvironment.getApplication(), "render.db");
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    /**
     * Builds a black, fully opaque stroke of width 20 lying flat at height y, through three points
     * at x 100, 600 and 900. copyBytesToArray is called only after all points are added.
     */
    private static DrawingPath stroke(String noteUuid, float y) {
        DrawingPath stroke = new DrawingPath();
        stroke.setNoteUuid(noteUuid);
        stroke.setPaintColor(Color.BLACK);
        stroke.setPaintAlpha(255);
        stroke.setPaintWidth(20f);
        stroke.addPoint(new Point(100, y, 1500, 0));
        stroke.addPoint(new Point(600, y, 1500, 16));
        stroke.addPoint(new Point(900, y, 1500, 32));
        stroke.copyBytesToArray();
        return stroke;
    }

    @Test
    public void strokesAreRenderedToAPngInRoWrite() {
        String fileName = NoteUtils.renderPathsToFile(
                Collections.singletonList(stroke("n", 300)), "");

        File file = MediaStoreUtils.getRoWriteFile(fileName);
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "RoWrite"),
                file.getParentFile());
        Bitmap page = BitmapFactory.decodeFile(file.getPath());
        assertEquals(1080, page.getWidth());
        assertEquals(1512, page.getHeight());
        // OR-ing in full alpha compares only the colour channels, so a black pixel passes whatever
        // its alpha. 600,300 is the stroke's middle point, while 600,1000 lies far below it and
        // must stay transparent.
        assertEquals(Color.BLACK, page.getPixel(600, 300) | 0xFF000000);
        assertEquals(0, Color.alpha(page.getPixel(600, 1000)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageWhoseImageIsNotYetDownloadedIsNotRendered() {
        // A non-empty image name whose file is absent makes renderPathsToFile give back "" instead
        // of rendering onto a page without its image.
        assertEquals("", NoteUtils.renderPathsToFile(
                Collections.singletonList(stroke("n", 300)), "not-downloaded.png"));
    }

    @Test
    public void mergedNotesBecomeTheFirstWithTheirStrokesRenumbered() {
        List<Note> notes = new ArrayList<>();
        // Note i gets strokes at heights 100 + 400i and 200 + 400i, which gives 100/200, 500/600
        // and 900/1000. The merged image can then be checked at a height only the third note drew.
        for (int i = 0; i < 3; i++) {
            Note note = new Note();
            List<DrawingPath> strokes = Arrays.asList(stroke(note.getUuid(), 100 + i * 400),
                    stroke(note.getUuid(), 200 + i * 400));
            // Numbered as the drawing screen saves them.
            strokes.get(0).setNumber(1);
            strokes.get(1).setNumber(2);
            note.setCurOprNo(2);
            note.setImageFileName(NoteUtils.renderPathsToFile(strokes, ""));
            NoteDbHelper.insertNote(note);
            DrawingPathDbHelper.insertDrawingPaths(strokes);
            notes.add(note);
        }
        String oldImage = notes.get(0).getImageFileName();
        // A list of one note is refused with false and nothing is merged.
        assertFalse(NoteUtils.mergeNotes(notes.subList(0, 1)));

        assertTrue(NoteUtils.mergeNotes(notes));

        Note merged = NoteDbHelper.getNoteByUuid(notes.get(0).getUuid());
        // Three notes of two strokes each, numbered 1 and 2, give 6 operations, and the last
        // stroke is renumbered to 6.
        assertEquals(6, merged.getCurOprNo());
        assertNotEquals(oldImage, merged.getImageFileName());
        // The first note's old image file is deleted, and the merged note points to a newly
        // rendered one.
        assertFalse(MediaStoreUtils.getRoWriteFile(oldImage).exists());
        List<DrawingPath> strokes = DrawingPathDbHelper.getDrawingPaths(merged.getUuid());
        assertEquals(6, strokes.size());
        assertEquals(6, strokes.get(5).getNumber());
        // The absorbed notes are deleted; the third one is checked here.
        assertNull(NoteDbHelper.getNoteByUuid(notes.get(2).getUuid()));
        Bitmap image = BitmapFactory.decodeFile(
                MediaStoreUtils.getRoWritePath(merged.getImageFileName()));
        // 600,900 lies on the third note's first stroke, so the merged image holds strokes moved
        // over from another note.
        assertEquals(Color.BLACK, image.getPixel(600, 900) | 0xFF000000);
    }

    @Test
    public void aTitleWithEmojiCountsEachAsTwoAndKeepsThemWhole() {
        String wave = "\uD83C\uDF0A";
        // 5 + 8 * 2 = 21 fits the width of 24
        assertEquals("Trip " + wave.repeat(8), NoteUtils.truncateTitle("Trip " + wave.repeat(8)));
        // Thirteen emoji would be 26 wide. Twelve fill 24 exactly, and the cut falls between
        // emoji, never inside one.
        assertEquals(wave.repeat(12), NoteUtils.truncateTitle(wave.repeat(13)));
    }

    @Test
    public void eachPapersPageAndCardWearItsTilesColour() {
        int papers = 0;
        // Each sticker whose action is TYPE_BG is a paper. The pixel of its tile at 20,30 must
        // match the page background at 500,700 and the gallery card at 70,90, so both are filled
        // from that tile.
        for (StampChoosePanel.StickerItem paper : StampChoosePanel.StampData.stickers) {
            if (paper.getAction() != StampChoosePanel.TYPE_BG) {
                continue;
            }
            papers++;
            int tile = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                    paper.getImageResId()).getPixel(20, 30);
            assertEquals(tile, NoteUtils.loadBackgroundBitmap(paper.getIndex()).getPixel(500, 700));
            assertEquals(tile, NoteUtils.getGalleryBitmap(paper.getIndex()).getPixel(70, 90));
        }
        // Ten such papers exist among the stickers.
        assertEquals(10, papers);
        // paper 5, a new note's, is white
        assertEquals(Color.WHITE, NoteUtils.loadBackgroundBitmap(5).getPixel(500, 700));
    }
}
