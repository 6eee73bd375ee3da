/*
 * Checks the home screen, GalleryActivity: its three tabs, the category pager's covers, the
 * starred-notes popup and the prompt to sync pages stored on the board. setUp inserts a favorite
 * Work category before the screen opens, so the pager is built with a cover for it. openHome waits
 * until the pager's adapter holds more than four pages. shown finds the visible tab fragment, and
 * pager and cover reach the current page's cover view. Each test taps views and then reads the
 * next started activity, a popup or the database.
 */
package com.calnefen.rydrawing.home;

import static com.calnefen.rydrawing.home.HomeTestSupport.idle;
import static com.calnefen.rydrawing.home.HomeTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.fragment.SettingFragment;
import com.calnefen.rydrawing.fragment.ShoppingFragment;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.ui.home.gallery.CategoryPagerAdapter;
import com.calnefen.rydrawing.ui.home.gallery.GalleryFragment;
import com.calnefen.rydrawing.widget.CustomTabView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen: its three tabs, the category covers of the gallery tab, the starred notes and
 * the board's stored pages synced from the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Kept so the sync test can close the screen through BoardTestSupport; openHome then reopens
     * it and replaces both this and home.
     */
    private org.robolectric.android.controller.ActivityController<GalleryActivity> controller;
    private GalleryActivity home;
    private Category work;

    @Before
    public void setUp() {
        HomeTestSupport.start();
        // Marked favorite and stored before openHome runs, so the gallery's first load already
        // includes it.
        work = new Category("Work");
        work.setFavorite(true);
        com.calnefen.rydrawing.db.CategoryDBHelper.insertCategory(work);
        openHome();
    }

    private void openHome() {
        controller = HomeTestSupport.open(GalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class));
        home = controller.get();
        // settle gives up after 10 seconds without failing, so a pager that never fills shows up
        // as a failure in the test's own asserts.
        settle(() -> pager().getAdapter() != null && pager().getAdapter().getCount() > 4);
    }

    /**
     * Returns the first fragment that is added, not hidden and has a view, or null; a null fails
     * every instanceof check below.
     */
    private Fragment shown() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // the tabs are fragments with a view; Glide adds a headless one of its own
            if (fragment.isAdded() && !fragment.isHidden() && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    private ViewPager pager() {
        return home.findViewById(R.id.vp_category);
    }

    /** The cover of the page the pager shows. */
    private View cover() {
        CategoryPagerAdapter adapter = (CategoryPagerAdapter) pager().getAdapter();
        // getViewAt maps the pager's current page to its view, and the cover image is looked up
        // only inside that view.
        return adapter.getViewAt(pager().getCurrentItem()).findViewById(R.id.iv_category_cover);
    }

    @Test
    public void theHomeScreenHoldsTheGalleryStoreAndSettingsTabs() {
        assertTrue(shown() instanceof GalleryFragment);
        CustomTabView tabs = home.findViewById(R.id.custom_tab_view);
        // Index 2 of the tab view is expected to show settings, 1 the store and 0 the gallery.
        // Each click is followed by 100 ms of main-looper time so the fragment switch can run.
        tabs.getChildAt(2).performClick();
        idle(100);
        assertTrue(shown() instanceof SettingFragment);
        tabs.getChildAt(1).performClick();
        idle(100);
        assertTrue(shown() instanceof ShoppingFragment);
        tabs.getChildAt(0).performClick();
        idle(100);
        assertTrue(shown() instanceof GalleryFragment);
    }

    @Test
    public void aCategorysCoverOpensItsNotes() {
        CategoryPagerAdapter adapter = (CategoryPagerAdapter) pager().getAdapter();
        // the covers: the default notebook the gallery made and Work, between the "all" page and "add"
        int index = adapter.getCategoryPosition(work);
        assertTrue(index >= 0);
        // false switches the page at once, with no scroll animation left to run.
        pager().setCurrentItem(adapter.getPagerPosition(index), false);
        idle(100);
        cover().performClick();
        // Runs the main looper for 2 seconds so work posted by the click has run before the
        // started activity is read.
        idle(2000);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(NoteGalleryActivity.class.getName(), open.getComponent().getClassName());
        // The id travels as a long under KEY_CATEGORY_ID; -1 comes back if the extra is missing,
        // which fails the check.
        assertEquals((long) work.getId(), open.getLongExtra("KEY_CATEGORY_ID", -1));
    }

    @Test
    public void theAddCoverOpensTheNewCategoryScreen() {
        CategoryPagerAdapter adapter = (CategoryPagerAdapter) pager().getAdapter();
        // count - 2 is the page this test expects to hold the add cover.
        pager().setCurrentItem(adapter.getCount() - 2, false);
        idle(100);
        cover().performClick();
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryInfoActivity.class.getName(), create.getComponent().getClassName());
        // 1 is the same k_s_i value CategoriesTest uses to open the screen for a new category.
        assertEquals(1, create.getIntExtra("k_s_i", -1));
    }

    @Test
    public void theStarredNotesButtonListsTheStarredNotes() {
        // Stored first and then updated with importance type 1, so the starred list's database
        // read finds it as starred.
        Note starred = HomeTestSupport.note("Starred", work, System.currentTimeMillis());
        starred.setImportanceType(1);
        NoteDbHelper.updateNote(starred);
        HomeTestSupport.tap(home.findViewById(R.id.tv_starred_notes));
        idle(500);
        // The latest popup window known to the application is the one the starred-notes tap
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }

    @Test
    public void theBoardsStoredPagesAreSyncedFromTheGallery() {
        // the user's board (bound while the home screen was closed), and a page written on it
        // while it was away: the gallery asks on connecting whether to sync it
        BoardTestSupport.close(controller);
        // Connects, binds the board to user 123456, then disconnects without the home screen
        // running. The page stored next is therefore waiting on the board when it connects again.
        BoardTestSupport.connect();
        BoardTestSupport.bindToUser("123456");
        com.calnefen.rydrawing.ble.BleManager.getInstance().disconnectDevice(false);
        // The page holds three points; its content is never checked, only that exactly one note is
        // added.
        RyDrawingManager.getInstance().storePage(new int[][]{{1000, 1000, 500}, {3000, 2000, 500}, {3000, 2000, 0}}, false);
        openHome();
        // Counted after reopening and before connecting, so the comparison sees only the note the
        // sync adds.
        int before = NoteDbHelper.queryAllNotes().size();
        BoardTestSupport.connect();
        idle(500);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        List<app.data.model.NoteData> synced = new java.util.ArrayList<>();
        // Subscribed before the confirm click, so the NoteData event posted once the note is
        // stored is not missed.
        app.data.model.RxBus.getInstance().toObservable(app.data.model.NoteData.class).subscribe(synced::add);
        prompt.findViewById(R.id.positiveButton).performClick();
        // the new note is announced once it is stored
        settle(() -> !synced.isEmpty());
        // Exactly one note more than before the prompt was confirmed.
        assertEquals(before + 1, NoteDbHelper.queryAllNotes().size());
    }
}
