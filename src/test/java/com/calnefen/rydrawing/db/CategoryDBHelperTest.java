/*
 * Robolectric tests of the category store: each test inserts categories, often with notes made by
 * NoteDbHelperTest.storeNote, then reads them back to check favourites, renaming, deletion by sync
 * state, merging and note counts. Before each test the database is initialised and RxJava's io
 * scheduler is swapped for the trampoline, so the helpers' Observables run on the test thread. The
 * plugins are reset afterwards so later tests get the normal schedulers.
 */
package com.calnefen.rydrawing.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;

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
public class CategoryDBHelperTest {

    @Before
    public void openDatabase() {
        DbHelper.getInstance().initDatabase(RuntimeEnvironment.getApplication(), "categories.db");
        // With the trampoline, work the helpers schedule on Schedulers.io() runs on the calling
        // thread and has finished before the next assertion.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        // Removes the trampoline handler so it does not carry over into other tests in the same
        // JVM.
        RxJavaPlugins.reset();
    }

    /**
     * Inserts a category with type 2 and the given sort timestamp, and returns the inserted object
     * so tests can use its uuid.
     */
    private static Category favourite(String name, long sortTime) {
        Category category = new Category(name);
        category.setCategoryType(2);
        category.setSortTimeStamp(sortTime);
        CategoryDBHelper.insertCategory(category);
        return category;
    }

    @Test
    public void defaultCategoryFavouritesKeptToThreeAndRenamed() {
        // As the home screen does when no default category exists yet.
        Category home = new Category("My notebook");
        home.setDefault();
        CategoryDBHelper.insertCategory(home);
        // A default category that has just been inserted is expected to be the top favourite.
        assertEquals(home.getUuid(), CategoryDBHelper.getTopFavorite().getUuid());

        for (int i = 1; i <= 4; i++) {
            favourite("favourite " + i, i);
        }
        // Four type-2 categories with sort times 1 to 4 exist, yet only three are expected back,
        // with favourite 3 in third place.
        List<Category> favourites = CategoryDBHelper.getFavorites();
        assertEquals(3, favourites.size());
        assertEquals("favourite 3", favourites.get(2).getName());

        home.setName("Notes");
        CategoryDBHelper.updateCategory(home);
        // Detaching the cached entities makes getByUuid read the stored row rather than hand back
        // the renamed object itself.
        CategoryDBHelper.detachAll();
        Category renamed = CategoryDBHelper.getByUuid(home.getUuid());
        assertEquals("Notes", renamed.getName());
        // Never synced, so it stays new for the next sync.
        assertEquals(1, renamed.getStatus());
    }

    @Test
    public void deletedSyncedCategoryIsMarkedAndItsNotesFollow() {
        // The synced category and one of its notes get service ids; the second note and the local
        // category have none.
        Category synced = favourite("synced", 1);
        synced.setServiceId("server-category");
        CategoryDBHelper.saveCategory(synced);
        Note syncedNote = NoteDbHelperTest.storeNote("synced note", synced.getUuid());
        syncedNote.setServiceId("server-note");
        NoteDbHelper.updateNote(syncedNote);
        Note localNote = NoteDbHelperTest.storeNote("local note", synced.getUuid());
        Category local = favourite("local", 2);

        // Deletion is expected to depend on the service id: the synced category and its synced
        // note keep their rows with status 4, while the note and the category without one are
        // removed.
        CategoryDBHelper.setDeleteStatus(synced);
        CategoryDBHelper.setDeleteStatus(local);
        // Clears the note cache so the status reads below come from the database.
        NoteDbHelper.clearDao();

        // getByUuid is expected to hide a category marked deleted, while getCategoryByUuid still
        // finds its row.
        assertNull(CategoryDBHelper.getByUuid(synced.getUuid()));
        assertEquals(4, CategoryDBHelper.getCategoryByUuid(synced.getUuid()).getStatus());
        assertEquals(4, NoteDbHelper.getNoteByUuid(syncedNote.getUuid()).getStatus());
        assertNull(NoteDbHelper.getNoteByUuid(localNote.getUuid()));
        assertNull(CategoryDBHelper.getCategoryByUuid(local.getUuid()));
    }

    @Test
    public void mergedCategoryHandsOverItsNotes() {
        Category dest = favourite("dest", 1);
        Category src = favourite("src", 2);
        NoteDbHelperTest.storeNote("kept", dest.getUuid());
        NoteDbHelperTest.storeNote("moved 1", src.getUuid());
        NoteDbHelperTest.storeNote("moved 2", src.getUuid());
        // In the last test, calling updateCategoryCreateDate is what brings getCount in line with
        // the stored notes, so both categories are refreshed before the merge.
        CategoryDBHelper.updateCategoryCreateDate(dest.getUuid());
        CategoryDBHelper.updateCategoryCreateDate(src.getUuid());

        // After the merge dest holds its own note plus the two from src, 1 + 2 = 3, and src is
        // gone, leaving one category.
        assertTrue(NoteDbHelper.mergeCategories(dest, src).blockingFirst());

        assertEquals(3, NoteDbHelper.getNotesByParent(dest.getUuid()).size());
        assertEquals(3, CategoryDBHelper.getByUuid(dest.getUuid()).getCount());
        assertNull(CategoryDBHelper.getByUuid(src.getUuid()));
        assertEquals(1, CategoryDBHelper.getAllCategories().size());
    }

    @Test
    public void categoryWhoseLastNoteIsDeletedCountsNoNotes() {
        Category travel = favourite("travel", 1);
        Note ticket = NoteDbHelperTest.storeNote("ticket", travel.getUuid());
        CategoryDBHelper.updateCategoryCreateDate(travel.getUuid());
        assertEquals(1, CategoryDBHelper.getByUuid(travel.getUuid()).getCount());

        NoteDbHelper.removeNote(ticket);
        // The count is refreshed again after the removal; the test expects it to drop from 1 to 0.
        CategoryDBHelper.updateCategoryCreateDate(travel.getUuid());

        assertEquals(0, CategoryDBHelper.getByUuid(travel.getUuid()).getCount());
    }
}
