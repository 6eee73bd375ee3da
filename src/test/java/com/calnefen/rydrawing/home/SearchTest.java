/*
 * Robolectric tests drive the search screen and the date search screen against notes seeded in
 * setUp, then read what they show back out of the screens' private state. setUp stores a default
 * folder, a "Work" folder and three notes, all stamped with the current time, and attaches
 * recognised text to one of them. Each test opens a screen, then types a query, submits it or
 * picks a date range. It waits with idle and settle before checking result lists, headers, history
 * or empty views. The results, header and tab helpers reach the private "fragments" field and
 * "switchTab" method by name, so they rely on both keeping those names.
 */
package com.calnefen.rydrawing.home;

import static com.calnefen.rydrawing.home.HomeTestSupport.idle;
import static com.calnefen.rydrawing.home.HomeTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.activity.SearchActivity;
import com.calnefen.rydrawing.adapter.GalleryAdapter;
import com.calnefen.rydrawing.adapter.GalleryItemViewHolder;
import com.calnefen.rydrawing.adapter.TimelineViewHolder;
import com.calnefen.rydrawing.fragment.SearchResultFragment;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.RecoResultDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.mvp.search.DateSearchActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.TimeLineUtils;
import com.calnefen.rydrawing.widget.SearchHistoryLayout;
import com.calnefen.rydrawing.widget.datefilter.DateRangePopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Search: by name and by recognised text, in this folder or all, its history, and by date.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The default folder, marked with setDefault before it is stored through CategoryDBHelper.
     */
    private Category home;
    /**
     * Its uuid scopes the folder searches through PARENT_UUID_KEY; two of the three seeded notes
     * belong to it.
     */
    private Category work;

    @Before
    public void setUp() {
        // Comes first, so every insert below runs after the shared test setup.
        HomeTestSupport.start();
        home = new Category("My notebook");
        home.setDefault();
        CategoryDBHelper.insertCategory(home);
        // Created through the helper, unlike home, which is built by hand so setDefault can be
        // called before it is stored.
        work = HomeTestSupport.category("Work");
        // One timestamp for all three notes, so the one-hour window in notesAreFoundByDate covers
        // each of them and they fall under a single day's header.
        long now = System.currentTimeMillis();
        HomeTestSupport.note("Grocery list", work, now);
        // The folder here is null, so this note matches "grocery" only in the all-folders tab:
        // Work's tab finds 2 notes, the all-folders tab finds 3.
        HomeTestSupport.note("Grocery plan", null, now);
        // Its name does not contain "grocery"; only its recognised text does, which is why it
        // shows up as "Receipt (text)".
        Note receipt = HomeTestSupport.note("Receipt", work, now);
        RecoResult text = new RecoResult();
        text.setNoteUuid(receipt.getUuid());
        text.setRecoText("grocery receipt, two apples");
        // Linked to the note only by its uuid, set above.
        RecoResultDbHelper.saveResult(text);
    }

    /**
     * Lists the note names in a tab's results, skipping items without a note (such as the header
     * that header() reads), and appends " (text)" to items of type 5, which these tests treat as
     * matches on recognised text; Work's "grocery" search gives ["Grocery list", "Receipt
     * (text)"].
     */
    private static List<String> results(SearchActivity screen, int slot) {
        // Read by field name through reflection, which fails if the field is renamed.
        SearchResultFragment[] fragments = ReflectionHelpers.getField(screen, "fragments");
        RecyclerView list = fragments[slot].getView().findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (GalleryItem item : ((GalleryAdapter) list.getAdapter()).getItems()) {
            if (item.getNote() != null) {
                // Type 5 is the only marker the assertions use to tell a text match from a name
                // match.
                names.add(item.getNote().getNoteName() + (item.getType() == 5 ? " (text)" : ""));
            }
        }
        return names;
    }

    /** The header over the results of a tab. */
    private static String header(SearchActivity screen, int slot) {
        // Assumes the first adapter item is the tab's header; on an empty list, get(0) throws
        // IndexOutOfBoundsException.
        SearchResultFragment[] fragments = ReflectionHelpers.getField(screen, "fragments");
        RecyclerView list = fragments[slot].getView().findViewById(R.id.recycler_view);
        return ((GalleryAdapter) list.getAdapter()).getItems().get(0).getContent();
    }

    /** Selects a result tab as a tap on its title does (tab positions count from the first shown). */
    private static void tab(SearchActivity screen, int position) {
        // ClassParameter.from(int.class, …) makes the reflective lookup match a switchTab(int)
        // signature rather than one taking Integer.
        ReflectionHelpers.callInstanceMethod(screen, "switchTab",
                ReflectionHelpers.ClassParameter.from(int.class, position));
        // Gives the main looper time to run the switch and load the tab's results.
        idle(300);
    }

    @Test
    public void notesAreFoundByNameAndRecognisedTextInThisFolderOrAll() {
        // Scoped to Work through PARENT_UUID_KEY; get() hands back the created activity.
        SearchActivity screen = HomeTestSupport.open(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                        .putExtra(SearchActivity.PARENT_UUID_KEY, work.getUuid())).get();
        EditText field = screen.findViewById(R.id.et_search);
        // A lower-case query against capitalised names, so it passes only if matching ignores
        // case.
        field.setText("grocery");
        idle(300);
        // The null check on slot 0 comes first, because results() dereferences that element.
        settle(() -> ReflectionHelpers.<SearchResultFragment[]>getField(screen, "fragments")[0] != null
                && results(screen, 0).size() == 2);
        // this folder: the name and the recognised text of Work's notes
        assertTrue(results(screen, 0).contains("Grocery list"));
        assertTrue(results(screen, 0).contains("Receipt (text)"));
        // The header counts the tab's matches: two notes gives "All (2)".
        assertEquals("All (2)", header(screen, 0));

        // Slot 1 searches all folders: 3 results, adding the folderless "Grocery plan".
        tab(screen, 1);
        settle(() -> results(screen, 1).size() == 3);
        assertTrue(results(screen, 1).contains("Grocery plan"));
        // Slot 3 holds only matches on recognised text, so its one item is the receipt.
        tab(screen, 3);
        settle(() -> results(screen, 3).size() == 1);
        assertEquals("Receipt (text)", results(screen, 3).get(0));
    }

    @Test
    public void aSearchWithoutResultsSaysSo() {
        // Same Work scope, with a query that matches no name and no recognised text.
        SearchActivity screen = HomeTestSupport.open(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                        .putExtra(SearchActivity.PARENT_UUID_KEY, work.getUuid())).get();
        ((EditText) screen.findViewById(R.id.et_search)).setText("nothing like it");
        idle(300);
        // Waits only until the fragment exists, because the empty view can turn visible later; the
        // settle below covers that.
        settle(() -> ReflectionHelpers.<SearchResultFragment[]>getField(screen, "fragments")[0] != null);
        ViewGroup empty = ReflectionHelpers.<SearchResultFragment[]>getField(screen, "fragments")[0]
                .getView().findViewById(R.id.empty_layout);
        settle(() -> empty.getVisibility() == View.VISIBLE);
        // Compared with the string resource, so the check holds in any locale.
        assertEquals(screen.getString(R.string.notelist_search_bar_no_result),
                ((TextView) empty.getChildAt(0)).getText().toString());
    }

    @Test
    public void aSearchIsKeptInTheHistory() {
        // The controller is kept so the first screen can be destroyed; the second open is then a
        // new instance that has to read the history back.
        ActivityController<SearchActivity> controller = HomeTestSupport.open(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        EditText field = controller.get().findViewById(R.id.et_search);
        field.setText("plan");
        idle(300);
        // Submits the query through the keyboard's search action, as the user would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(300);
        // Runs the whole lifecycle to destroy before the screen is reopened.
        controller.pause().stop().destroy();

        SearchActivity again = HomeTestSupport.open(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).get();
        SearchHistoryLayout history = again.findViewById(R.id.cslayout);
        // The only entry, so it sits at index 0.
        assertEquals("plan", history.getItem(0).getText());
        // a tap on it searches it again
        history.getChildAt(0).performClick();
        idle(300);
        // The tapped history entry is put back into the search field.
        assertEquals("plan", ((EditText) again.findViewById(R.id.et_search)).getText().toString());
    }

    @Test
    public void notesAreFoundByDate() {
        // A window from one hour before now to one hour after (3,600,000 ms each way).
        long now = System.currentTimeMillis();
        DateSearchActivity screen = searchByDate(now - 3600_000L, now + 3600_000L);
        RecyclerView list = screen.findViewById(R.id.rv_search_note);
        settle(() -> list.getAdapter().getItemCount() > 0);
        // Type 1 items are the notes; all 3 seeded notes fall inside the window.
        long notes = ((GalleryAdapter) list.getAdapter()).getItems().stream().filter(i -> i.getType() == 1).count();
        assertEquals(3, notes);
        // each note shows its name, under its day's header
        GalleryAdapter adapter = (GalleryAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder is created and bound by hand, so every row is checked, not only those
            // laid out on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder instanceof GalleryItemViewHolder) {
                shown.add(((GalleryItemViewHolder) holder).getNameView().getText().toString());
            } else if (holder instanceof TimelineViewHolder) {
                shown.add(((TimelineViewHolder) holder).getTimelineView().getText().toString());
            }
        }
        assertTrue(shown.containsAll(Arrays.asList(TimeLineUtils.getTimelineLabel(screen, now), "Grocery list",
                "Grocery plan", "Receipt")));
        // the list's head row, the day's header, its notes; the footer placeholders last
        assertEquals(Arrays.asList(0, 4, 1, 1, 1, 3, 3),
                adapter.getItems().stream().map(GalleryItem::getType).collect(Collectors.toList()));
    }

    @Test
    public void aDayWithoutNotesSaysSo() {
        // 365 × 86,400,000 ms = 31,536,000,000, which is past the int range; the L suffix makes
        // the product a long, so it does not overflow.
        long yearAgo = System.currentTimeMillis() - 365 * 86400_000L;
        // A one-hour window a year back, where setUp stored no notes.
        DateSearchActivity screen = searchByDate(yearAgo, yearAgo + 3600_000L);
        ViewGroup none = screen.findViewById(R.id.ll_no_note);
        settle(() -> none.getVisibility() == View.VISIBLE);
        // An extra pause before the height is read, so layout has run.
        idle(300);
        // Checks that the view was laid out with room, not just marked visible.
        assertTrue(none.getHeight() > 0);
        assertEquals(screen.getString(R.string.notelist_bg_empty_text),
                ((TextView) none.getChildAt(0)).getText().toString());
    }

    /** The date search screen with the range chosen in its date popup, which then closes as its submit does. */
    private static DateSearchActivity searchByDate(long start, long end) {
        // Opens the screen with no extras; the date range alone drives its results.
        DateSearchActivity screen = HomeTestSupport.open(DateSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DateSearchActivity.class)).get();
        // The popup is read from its field only after showDatePicker, the step that shows it.
        screen.showDatePicker();
        DateRangePopup popup = ReflectionHelpers.getField(screen, "dateFilterPopup");
        // Calls the popup's private listener directly with the start and end in milliseconds,
        // skipping the picker's own controls.
        ReflectionHelpers.<DateRangePopup.DateRangeListener>getField(popup, "listener").onRangeSelected(start, end);
        // Closes the popup after the range is handed over, as its submit button would.
        popup.dismiss();
        return screen;
    }
}
