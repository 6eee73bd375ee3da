/*
 * Robolectric tests of the note store: storeNote builds a note with one two-point stroke, renders
 * the stroke to an image file, then inserts the note and its stroke. The tests rename and pin
 * notes, move them between categories, delete synced and unsynced notes, and search by name. As in
 * the category tests, the database is initialised before each test and RxJava's io scheduler
 * becomes the trampoline, so blockingFirst results are ready at once; the plugins are reset
 * afterwards.
 */
package com.calnefen.rydrawing.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.widget.drawingview.Point;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class NoteDbHelperTest {

    @Before
    public void openDatabase() {
        DbHelper.getInstance().initDatabase(RuntimeEnvironment.getApplication(), "notes.db");
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    /** A note with one stroke, its image rendered into files/RoWrite, stored in a category. */
    static Note storeNote(String name, String categoryUuid) {
        Note note = new Note();
        note.setNoteName(name);
        note.setParentUuid(categoryUuid);
        DrawingPath stroke = new DrawingPath();
        // The Note already has its uuid before it is inserted, so the stroke can be tied to it
        // first.
        stroke.setNoteUuid(note.getUuid());
        stroke.setPaintAlpha(255);
        stroke.setPaintWidth(5f);
        stroke.addPoint(new Point(100, 100, 1500, 0));
        stroke.addPoint(new Point(400, 300, 1500, 16));
        stroke.copyBytesToArray();
        // The returned image file name is what the move test later expects as a category's cover.
        note.setImageFileName(NoteUtils.renderPathsToFile(Collections.singletonList(stroke), ""));
        NoteDbHelper.insertNote(note);
        DrawingPathDbHelper.insertDrawingPaths(Collections.singletonList(stroke));
        return note;
    }

    @Test
    public void noteIsAddedRenamedAndPinned() {
        Note note = storeNote("Page", null);
        note.setNoteName("Shopping");
        // markModified on a note that was never synced is expected to leave its status at 1.
        NoteDbHelper.markModified(note);
        note.setImportanceType(1);
        // Importance type 1 is what the test expects getPinnedNotes to pick up.
        NoteDbHelper.updateNote(note);
        // Clears the cache so getNoteByUuid reads the stored row.
        NoteDbHelper.clearDao();

        Note stored = NoteDbHelper.getNoteByUuid(note.getUuid());
        assertEquals("Shopping", stored.getNoteName());
        assertEquals(1, stored.getStatus());
        assertEquals(note.getUuid(), NoteDbHelper.getPinnedNotes().get(0).getUuid());
        // A synced note that changes is marked modified for the next sync.
        stored.setStatus(2);
        NoteDbHelper.markModified(stored);
        assertEquals(3, NoteDbHelper.getNoteByUuid(note.getUuid()).getStatus());
    }

    @Test
    public void movedNotesUpdateCoverAndCountOfBothCategories() {
        Category from = new Category("From");
        Category to = new Category("To");
        CategoryDBHelper.insertCategory(from);
        CategoryDBHelper.insertCategory(to);
        Note moved = storeNote("moved", from.getUuid());
        Note stays = storeNote("stays", from.getUuid());
        // Counts are refreshed once before the first check; after that, moveNotesToCategory alone
        // is expected to keep both categories' counts and covers right.
        CategoryDBHelper.updateCategoryCreateDate(from.getUuid());
        assertEquals(2, CategoryDBHelper.getByUuid(from.getUuid()).getCount());

        // Moving one of the two notes leaves 1 in each category, and each cover becomes the image
        // of the note left in it.
        assertTrue(NoteDbHelper.moveNotesToCategory(from.getUuid(),
                Collections.singletonList(moved), to).blockingFirst());

        Category target = CategoryDBHelper.getByUuid(to.getUuid());
        Category source = CategoryDBHelper.getByUuid(from.getUuid());
        assertEquals(1, target.getCount());
        assertEquals(moved.getImageFileName(), target.getCoverImageFileName());
        assertEquals(1, source.getCount());
        assertEquals(stays.getImageFileName(), source.getCoverImageFileName());
        assertEquals(to.getUuid(), NoteDbHelper.getNoteByUuid(moved.getUuid()).getParentUuid());
    }

    @Test
    public void syncedNotesAreMarkedDeletedAndUnsyncedOnesRemovedWithTheirFiles() {
        Note synced = storeNote("synced", null);
        synced.setServiceId("server-1");
        // A service id and status 2 make this note synced.
        synced.setStatus(2);
        NoteDbHelper.updateNote(synced);
        Note local = storeNote("local", null);
        File image = MediaStoreUtils.getRoWriteFile(local.getImageFileName());
        // The image must exist now so that the later assertFalse shows removeNote deleted it.
        assertTrue(image.exists());

        // The synced note is expected to keep its row and stroke with status 4; the local note's
        // row, image file and strokes are expected to go.
        NoteDbHelper.removeNote(synced);
        NoteDbHelper.removeNote(local);
        NoteDbHelper.clearDao();

        assertEquals(4, NoteDbHelper.getNoteByUuid(synced.getUuid()).getStatus());
        // getVisibleNotes leaves out the marked note, and the local one is gone, so nothing is
        // visible.
        assertTrue(NoteDbHelper.getVisibleNotes().isEmpty());
        assertNull(NoteDbHelper.getNoteByUuid(local.getUuid()));
        assertFalse(image.exists());
        assertTrue(DrawingPathDbHelper.getDrawingPaths(local.getUuid()).isEmpty());
        assertEquals(1, DrawingPathDbHelper.getDrawingPaths(synced.getUuid()).size());
    }

    @Test
    public void notesAreFoundByName() {
        storeNote("Grocery list", null);
        storeNote("Recipe", "category-1");
        storeNote("Drawing", null);
        Note deleted = storeNote("Old recipe", null);
        deleted.setServiceId("server-2");
        // The removed note has a service id, so it stays stored as deleted, and the search must
        // skip it even though "Old recipe" contains "rec".
        NoteDbHelper.removeNote(deleted);

        // "rec" is expected to find "Recipe", so the match ignores letter case.
        List<Note> found = NoteDbHelper.searchNotesByName("rec");
        assertEquals(1, found.size());
        assertEquals("Recipe", found.get(0).getNoteName());
        // Among the notes without a category only.
        assertTrue(NoteDbHelper.searchNotesInParent("rec", "").isEmpty());
        // "list" matches the end of "Grocery list", so the match is not only at the start of the
        // name.
        assertEquals("Grocery list", NoteDbHelper.searchNotesInParent("list", "").get(0).getNoteName());
    }
}
