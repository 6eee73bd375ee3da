/*
 * Exercises NoteGalleryActivity, the grid of one category's notes, against three notes in Work
 * made a day apart. setUp opens the screen with Work's id and waits until the grid's adapter holds
 * three items of type 1. items reads the adapter's list, notes keeps its type-1 items, and count
 * tallies any type, type 4 being the day timelines. row scrolls an item into view so its view
 * holder exists, and sortBy opens the sort popup and clicks one of its rows. Each test drives
 * popups, dialogs or listeners reached by reflection, then settles before reading the grid or the
 * database.
 */
package com.calnefen.rydrawing.home;

import static com.calnefen.rydrawing.home.HomeTestSupport.idle;
import static com.calnefen.rydrawing.home.HomeTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.fragment.DateFilterDialogFragment;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.drawing.DrawingMvpActivity;
import com.calnefen.rydrawing.widget.HeaderFooterAdapter;
import com.haibin.calendarview.CalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The notes of a category: the grid with day timelines, its sort and date filter, a new page,
 * the batch actions, renaming.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesOfACategoryTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The L on 24 keeps the product in
     * long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private Category work;
    private NoteGalleryActivity screen;
    private RecyclerView grid;

    @Before
    public void setUp() {
        HomeTestSupport.start();
        work = HomeTestSupport.category("Work");
        long now = System.currentTimeMillis();
        // Created now, one DAY ago and two DAYs ago, so the sort and filter tests can tell them
        // apart by date.
        HomeTestSupport.note("Today", work, now);
        HomeTestSupport.note("Yesterday", work, now - DAY);
        HomeTestSupport.note("Before", work, now - 2 * DAY);
        screen = HomeTestSupport.open(NoteGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NoteGalleryActivity.class)
                        .putExtra("KEY_CATEGORY_ID", (long) work.getId())).get();
        grid = screen.findViewById(R.id.recycler_view);
        // Waits for three note items only; header and timeline items in the list do not count
        // toward it.
        settle(() -> notes().size() == 3);
    }

    @SuppressWarnings("unchecked")
    private List<GalleryItem> items() {
        // Unchecked cast: the grid's adapter is taken to be a HeaderFooterAdapter of GalleryItem,
        // and a different adapter fails here with ClassCastException.
        return ((HeaderFooterAdapter<GalleryItem>) grid.getAdapter()).getItems();
    }

    private List<GalleryItem> notes() {
        List<GalleryItem> notes = new java.util.ArrayList<>();
        for (GalleryItem item : items()) {
            // Type 1 marks a note's card; the other types in the list, such as the type-4
            // timelines, are skipped.
            if (item.getType() == 1) {
                notes.add(item);
            }
        }
        return notes;
    }

    private long count(int type) {
        return items().stream().filter(item -> item.getType() == type).count();
    }

    private View row(GalleryItem item) {
        // indexOf relies on GalleryItem equality. An item no longer in the list gives -1, and the
        // holder lookup then returns null.
        int position = items().indexOf(item);
        // An item that is off screen has no view holder, so it is scrolled to and the main looper
        // runs 50 ms to bind it.
        grid.scrollToPosition(position);
        idle(50);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void sortBy(int container) {
        HomeTestSupport.tap(screen.findViewById(R.id.tv_sort_btn));
        // The latest popup window is the sort popup the tap just opened; container picks one of
        // its rows by id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(container).performClick();
        idle(100);
    }

    @Test
    public void theNotesShowInColumnsWithDayTimelinesAndAreFilteredByDate() {
        // The grid lays the note cards out two to a row.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        sortBy(R.id.ll_item_timedesc);
        // With newest first, one type-4 timeline is expected for each of the three notes' days.
        settle(() -> count(4) == 3);
        assertEquals(3, count(4));

        // the filter: yesterday only
        sortBy(R.id.ll_item_time_filter);
        DateFilterDialogFragment filter = (DateFilterDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("date_filter");
        assertNotNull(filter);
        // The calendar is looked up inside the dialog of the fragment that the filter row added
        // under the tag date_filter.
        CalendarView calendar = filter.getDialog().findViewById(R.id.calendar_view);
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.setTimeInMillis(System.currentTimeMillis() - DAY);
        // java.util.Calendar.MONTH counts from 0, so one is added for the calendar library; March,
        // for example, is 2 there and 3 here.
        com.haibin.calendarview.Calendar day = new com.haibin.calendarview.Calendar();
        day.setYear(yesterday.get(java.util.Calendar.YEAR));
        day.setMonth(yesterday.get(java.util.Calendar.MONTH) + 1);
        day.setDay(yesterday.get(java.util.Calendar.DAY_OF_MONTH));
        // The private range listener is called directly, making yesterday the picked day without
        // tapping the calendar's cells.
        CalendarView.OnCalendarRangeSelectListener pick = ReflectionHelpers.getField(calendar, "rangeSelectListener");
        pick.onCalendarRangeSelect(day, false);
        filter.getDialog().findViewById(R.id.submit).performClick();
        settle(() -> notes().size() == 1);
        // Only the note made one DAY ago passes a filter for yesterday's date.
        assertEquals("Yesterday", notes().get(0).getNote().getNoteName());
        // the day's timeline offers to show all again
        assertTrue(items().stream().filter(item -> item.getType() == 4).findFirst().get().isShowAll());
    }

    @Test
    public void eachSortRowGivesTheOrderItsWordsSay() {
        // Each pair is a sort row's label and the note expected first after choosing it. Oldest
        // first puts Before, two days old, on top; newest first puts Today.
        for (String[] row : new String[][] {{"Oldest first", "Before"}, {"Newest first", "Today"}}) {
            HomeTestSupport.tap(screen.findViewById(R.id.tv_sort_btn));
            ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // Rows are matched by the text of their first child, so the check depends on the
            // visible words and not on view ids.
            for (int i = 0; i < rows.getChildCount(); i++) {
                ViewGroup words = (ViewGroup) rows.getChildAt(i);
                if (row[0].equals(((TextView) words.getChildAt(0)).getText().toString())) {
                    words.performClick();
                }
            }
            // The new order comes from a background read, so the first note's name is awaited
            // before the assert.
            settle(() -> row[1].equals(notes().get(0).getNote().getNoteName()));
            assertEquals(row[1], notes().get(0).getNote().getNoteName());
        }
    }

    @Test
    public void aRowsTwoCardsHaveEqualMarginsAtTheScreensEdges() {
        // The first two notes are expected to share one row of the two-column grid.
        View left = row(notes().get(0));
        View right = row(notes().get(1));
        assertEquals(left.getTop(), right.getTop());
        // The left card's left margin must equal the right card's gap to the grid's right edge.
        // For example, with a 1080-wide grid and a right card ending at 1050, the left card must
        // start at 30.
        assertEquals(left.getLeft(), grid.getWidth() - right.getRight());
        assertEquals(left.getWidth(), right.getWidth());
    }

    @Test
    public void theSortPopupShowsAtItsWidth() {
        HomeTestSupport.tap(screen.findViewById(R.id.tv_sort_btn));
        idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // 200 dp converted to pixels with the display density and rounded; at density 2.0 that is
        // 400 px.
        assertEquals(Math.round(200 * screen.getResources().getDisplayMetrics().density),
                popup.getContentView().getWidth());
        // closed as a tap outside closes it, so no popup stays anchored to the screen when the
        // next test starts
        popup.dismiss();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu lays its buttons out along an arc
    public void aTopRowNotesMenuOpensOnTheScreen() {
        // The menu opens from the first note's button, then the main looper runs 1.5 seconds
        // before the button bounds are read.
        HomeTestSupport.tap(row(notes().get(0)).findViewById(R.id.popup_menu_btn));
        idle(1500);
        ViewGroup content = screen.findViewById(android.R.id.content);
        for (String tag : new String[] {"TAG_EDIT", "TAG_SHARE", "TAG_DELETE"}) {
            View button = content.findViewWithTag(tag);
            // Each tagged button must lie wholly inside the content view. The failure message
            // gives the tag and its top edge.
            assertTrue(tag + " at " + button.getTop(), button.getTop() >= 0 && button.getLeft() >= 0
                    && button.getBottom() <= content.getHeight() && button.getRight() <= content.getWidth());
        }
    }

    @Test
    public void aNewPageOpensTheDrawingScreenInThisCategory() {
        // The create button should start the drawing screen directly, with no dialog in between.
        HomeTestSupport.tap(screen.findViewById(R.id.create_page));
        Intent drawing = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawingMvpActivity.class.getName(), drawing.getComponent().getClassName());
        // The drawing screen receives the category's uuid under the extra uuid, not the numeric id
        // the grid was opened with.
        assertEquals(work.getUuid(), drawing.getStringExtra("uuid"));
    }

    @Test
    public void aNoteIsRenamed() {
        GalleryItem first = notes().get(0);
        // Clicked directly, without tap's reset of the fast-click timestamps; no earlier tap
        // precedes it in this test.
        row(first).findViewById(R.id.btn_rename).performClick();
        PopupWindow rename = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) rename.getContentView().findViewById(R.id.edit)).setText("Renamed");
        rename.getContentView().findViewById(R.id.confirm).performClick();
        // The rename is written in the background, so the database is polled until the new name
        // appears.
        settle(() -> "Renamed".equals(NoteDbHelper.getNoteByUuid(first.getNote().getUuid()).getNoteName()));
        assertEquals("Renamed", NoteDbHelper.getNoteByUuid(first.getNote().getUuid()).getNoteName());
    }

    @Test
    public void selectedNotesAreMergedThenDeleted() {
        List<GalleryItem> notes = notes();
        // A long click starts selection with this note selected, and the second card's checkbox
        // adds it before the merge is confirmed.
        row(notes.get(0)).performLongClick();
        idle(500);
        row(notes.get(1)).findViewById(R.id.item_cb).performClick();
        HomeTestSupport.tap(screen.findViewById(R.id.iv_merge_btn));
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Merging the two selected notes into one leaves two of the three.
        settle(() -> notes().size() == 2);
        assertEquals(2, notes().size());

        // A second round selects a single note, and the batch title and the dialog's wording are
        // checked for the count of one.
        row(notes().get(0)).performLongClick();
        idle(500);
        assertEquals("1 note selected", ((TextView) screen.findViewById(R.id.tv_batch_title)).getText().toString());
        HomeTestSupport.tap(screen.findViewById(R.id.iv_delete_btn));
        assertEquals("Delete 1 note?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        settle(() -> notes().size() == 1);
        assertEquals(1, notes().size());
    }

    @Test
    public void selectedNotesAreMovedAndShared() {
        // Created after the screen opened; the move popup is expected to list it all the same.
        Category other = HomeTestSupport.category("Other");
        GalleryItem moved = notes().get(0);
        row(moved).performLongClick();
        idle(500);
        HomeTestSupport.tap(screen.findViewById(R.id.iv_move_to));
        PopupWindow move = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView targets = move.getContentView().findViewById(R.id.rv_move_to_list);
        idle(100);
        // Only holders that are laid out are checked; a row off screen gives null and is skipped,
        // so Other must be visible in the list.
        for (int i = 0; i < targets.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = targets.findViewHolderForAdapterPosition(i);
            if (holder != null && "Other".contentEquals(((android.widget.TextView) holder.itemView.findViewById(R.id.tv_name)).getText())) {
                holder.itemView.performClick();
            }
        }
        move.getContentView().findViewById(R.id.tv_save_default).performClick();
        // the popup closes once the notes are moved
        settle(() -> !move.isShowing());
        // The moved note's parent uuid in the database must now be Other's.
        assertEquals(other.getUuid(), NoteDbHelper.getNoteByUuid(moved.getNote().getUuid()).getParentUuid());

        row(notes().get(0)).performLongClick();
        idle(500);
        // The share tap should add a fragment tagged note_share after 500 ms of main-looper time.
        HomeTestSupport.tap(screen.findViewById(R.id.tv_share_btn));
        idle(500);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("note_share"));
    }

    @Test
    public void pullingTheNotesDownSyncsThemWithTheCloud() {
        // the cloud as the app starts it for the signed-in user
        ReflectionHelpers.setStaticField(com.calnefen.rydrawing.cloud.CosManager.class, "instance", null);
        com.calnefen.rydrawing.cloud.CosManager.initInstance(RuntimeEnvironment.getApplication());
        com.calnefen.rydrawing.cloud.model.UserConfig.getInstance().initConfig();
        com.calnefen.rydrawing.cloud.CloudManager.getInstance().init();
        Note note = notes().get(0).getNote();
        com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout refresh = screen.findViewById(R.id.refresh_layout);
        // The refresh layout's private listener is called directly, standing in for a pull
        // gesture.
        com.lcodecore.tkrefreshlayout.RefreshListenerAdapter pull = ReflectionHelpers.getField(refresh, "listener");
        List<com.calnefen.rydrawing.cloud.CloudSyncEvent> sync = new java.util.ArrayList<>();
        // Subscribed before onRefresh, so no sync event posted during the refresh is missed.
        app.data.model.LegacyRxBus.getInstance().<com.calnefen.rydrawing.cloud.CloudSyncEvent>register(
                com.calnefen.rydrawing.cloud.CloudSyncEvent.class).subscribe(sync::add);
        pull.onRefresh(refresh);
        // the sync's end on the bus
        settle(() -> !sync.isEmpty() && sync.get(sync.size() - 1).state == 2);
        // After the sync, the note's status in the database is expected to be 2.
        assertEquals(2, NoteDbHelper.getNoteByUuid(note.getUuid()).getStatus());
        // The cloud manager is released at the end of this test, after its status check.
        com.calnefen.rydrawing.cloud.CloudManager.getInstance().release();
    }
}
