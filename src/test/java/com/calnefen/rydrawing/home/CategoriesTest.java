/*
 * Drives the category screens end to end in Robolectric and reads each outcome back from
 * CategoryDBHelper, not from the screens. Every test starts from HomeTestSupport.start. The helper
 * named looks a category up by name in the database, sent gives a screen a parceled copy as a real
 * intent would, and categoryScreen opens CategoryInfoActivity and waits for its name field. The
 * tests tap, confirm dialogs and settle until the activity finishes or the list shrinks. Only then
 * do they check the database. settle never fails on a timeout, so a wait that runs out shows up in
 * the assert that follows it.
 */
package com.calnefen.rydrawing.home;

import static com.calnefen.rydrawing.home.HomeTestSupport.idle;
import static com.calnefen.rydrawing.home.HomeTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.adapter.CategoryManageAdapter;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.ui.category.manage.AllCategoryActivity;
import com.calnefen.rydrawing.utils.CategoryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Categories: created, edited and deleted on the category screen; reordered and deleted on the
 * screen of all categories.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Before
    public void setUp() {
        // Each test begins in the world HomeTestSupport.start builds: the board tests' world,
        // granted storage permissions, the storage and update servers, and a reinitialised
        // UpdateManager.
        HomeTestSupport.start();
    }

    /**
     * Scans every stored category for an exact, case-sensitive name match and returns the first
     * one. It returns null when none matches, and the deletion checks below rely on that null.
     */
    private static Category named(String name) {
        for (Category category : CategoryDBHelper.getAllCategories()) {
            if (name.equals(category.getName())) {
                return category;
            }
        }
        return null;
    }

    /** The category as a screen receives it in its intent: a copy (Robolectric hands over the object). */
    private static Category sent(Category category) {
        // The category is written first and the position is then rewound to 0; without
        // setDataPosition(0) the read would start past the written data. The parcel is recycled
        // only after the copy has been read.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(category, 0);
        parcel.setDataPosition(0);
        Category copy = parcel.readParcelable(Category.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    private static CategoryInfoActivity categoryScreen(Intent intent) {
        // setClass fills in the target component on the caller's own intent, so callers pass only
        // the extras.
        CategoryInfoActivity screen = HomeTestSupport.open(CategoryInfoActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), CategoryInfoActivity.class)).get();
        // Waits, up to settle's 10 seconds, until the layout holds the name field that the callers
        // type into.
        settle(() -> screen.findViewById(R.id.et_name) != null);
        return screen;
    }

    @Test
    public void aNewCategoryIsCreatedWithItsName() {
        // Opened with only k_s_i set to 1 and no k_c category; the home screen's add cover sends
        // this same value, as HomeScreenTest checks.
        CategoryInfoActivity screen = categoryScreen(new Intent().putExtra("k_s_i", 1));
        ((EditText) screen.findViewById(R.id.et_name)).setText("Travel");
        // tap clears the fast-click timestamps first, so this press is not dropped as too soon
        // after an earlier one.
        HomeTestSupport.tap(screen.findViewById(R.id.tv_ok));
        // The screen finishes once it has saved, and that is awaited before the result code and
        // the database are read.
        settle(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotNull(named("Travel"));
        // among the categories the home screen shows and "Frequent notebooks" lists
        assertTrue(CategoryUtils.getFavoriteCategories(CategoryDBHelper.getAllCategories()).contains(named("Travel")));
    }

    @Test
    public void aCategoryIsRenamedThenDeleted() {
        // Inserted directly, so the screen edits a category that already exists; the name field
        // must come up prefilled with "Work".
        Category work = HomeTestSupport.category("Work");
        // Passed through sent, so the screen works on a parceled copy rather than the test's own
        // object, with k_s_i 2.
        CategoryInfoActivity screen = categoryScreen(new Intent().putExtra("k_c", sent(work)).putExtra("k_s_i", 2));
        EditText name = screen.findViewById(R.id.et_name);
        assertEquals("Work", name.getText().toString());
        name.setText("Office");
        HomeTestSupport.tap(screen.findViewById(R.id.tv_ok));
        settle(screen::isFinishing);
        assertNotNull(named("Office"));

        // Reopened with the renamed category read back from the database; the earlier copy still
        // holds the old name.
        CategoryInfoActivity again = categoryScreen(new Intent().putExtra("k_c", sent(named("Office"))).putExtra("k_s_i", 2));
        RecyclerView covers = again.findViewById(R.id.rv_cover);
        // Scrolls the cover picker to its last item and runs the main looper for 100 ms before the
        // delete tap.
        covers.scrollToPosition(covers.getAdapter().getItemCount() - 1);
        idle(100);
        HomeTestSupport.tap(again.findViewById(R.id.btn_delete));
        // Deleting goes through a confirmation dialog; the latest dialog shown is the one the
        // delete button opened.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        settle(again::isFinishing);
        // The screen reports the deletion in its result intent under key_cate_deleted;
        // getBooleanExtra returns the default false if that extra is absent.
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("key_cate_deleted", false));
        assertEquals(null, named("Office"));
    }

    @Test
    public void allCategoriesAreReorderedAndOneIsDeleted() {
        // A and B are added to whatever categories already exist; the wait below needs more than
        // three items before it drags between the last two.
        HomeTestSupport.category("A");
        HomeTestSupport.category("B");
        AllCategoryActivity screen = HomeTestSupport.open(AllCategoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllCategoryActivity.class)).get();
        RecyclerView list = screen.findViewById(R.id.rv_all_category);
        CategoryManageAdapter adapter = (CategoryManageAdapter) list.getAdapter();
        settle(() -> adapter.getItemCount() > 3);
        HomeTestSupport.tap(screen.findViewById(R.id.tv_manage));
        idle(100);
        // The tv_manage tap toggles manage mode; the same tap at the end of the test turns it off
        // again.
        assertTrue(adapter.isInManageMode());

        // a drag of the last category onto the one before it, as the touch helper reports it
        int last = adapter.getItemCount() - 1;
        String lastName = adapter.getItem(last).getCategory().getName();
        // The adapter's private touch helper and its callback are reached by reflection. The move
        // then goes through the callback a real drag would use, without simulated touch events.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(
                ReflectionHelpers.getField(adapter, "touchHelper"), "mCallback");
        // onMove must return true to accept moving the last holder onto the one above it. Both
        // holders have to be laid out, or findViewHolderForAdapterPosition gives null.
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(last),
                list.findViewHolderForAdapterPosition(last - 1)));
        // Reports the idle state, as the touch helper does when the finger lifts, which ends the
        // drag before the new order is checked.
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        assertEquals(lastName, adapter.getItem(last - 1).getCategory().getName());

        // delete it from manage mode
        int shown = adapter.getItemCount();
        // After the swap the dragged category sits at last - 1, so that row's delete icon is the
        // one clicked.
        list.findViewHolderForAdapterPosition(last - 1).itemView.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // the list drops it once the database has (the list is awaited, not the database)
        settle(() -> adapter.getItemCount() < shown);
        // named returns null because the category is gone from the database as well as from the
        // list.
        assertEquals(null, named(lastName));

        HomeTestSupport.tap(screen.findViewById(R.id.tv_manage));
        // Leaving manage mode may land after the tap, so it is awaited before the assert.
        settle(() -> !adapter.isInManageMode());
        assertFalse(adapter.isInManageMode());
    }
}
