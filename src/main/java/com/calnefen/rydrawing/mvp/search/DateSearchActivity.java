/*
 * Shows a grid of gallery notes filtered by a date range. On the first window focus, and on taps
 * of the search bar, a DateRangePopup drops down under the title bar. Choosing a range writes it
 * into the filter label and asks the presenter to load items for that range. showItems diffs each
 * new list against the adapter's current one and shows an empty-state layout when the list is
 * empty. Tapping an item of type 1 or 5 opens SalonActivity for its note.
 */
package com.calnefen.rydrawing.mvp.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.mvp.gallery.GalleryContract;
import com.calnefen.rydrawing.mvp.gallery.GalleryPresenter;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.TimeLineUtils;
import com.calnefen.rydrawing.widget.datefilter.DateRangePopup;
import com.calnefen.rydrawing.adapter.GalleryAdapter;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;
import com.calnefen.rydrawing.widget.gallery.GalleryItemDecoration;

import java.util.List;

@Route(path = "/note/search/date")
public class DateSearchActivity extends BaseActivity<GalleryPresenter> implements SearchContract.View,
        GalleryContract.View {
    private static final String LOG_TAG = DateSearchActivity.class.getSimpleName();

    /**
     * 是否显示日期选择控制器
     */
    private boolean pendingDateFilter = true;

    /**
     * Anchor under which the date popup drops down.
     */
    private RelativeLayout titleBar;
    private TextView dateFilterText;
    /**
     * Created lazily by showDatePicker and then reused; cleared to null in onDestroy.
     */
    private DateRangePopup dateFilterPopup;
    private RecyclerView noteRecyclerView;
    private LinearLayout noNoteLayout;
    private LinearLayout searchBar;

    private GalleryAdapter galleryAdapter;

    private void initViews() {

        titleBar = findViewById(R.id.rl_title);
        searchBar = findViewById(R.id.ll_search_bar);
        dateFilterText = findViewById(R.id.tv_filter_date);
        noteRecyclerView = findViewById(R.id.rv_search_note);
        noNoteLayout = findViewById(R.id.ll_no_note);
    }

    /**
     * Tapping the search bar reopens the picker only when no popup is currently open.
     */
    private void initSearchBarClick() {
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(dateFilterPopup != null && dateFilterPopup.isShowing())) {
                    showDatePicker();
                }
            }
        });
    }

    private void initGallery() {

        galleryAdapter = new GalleryAdapter(this);
        galleryAdapter.setItemListener(new GalleryAdapter.GalleryItemListener() {

            @Override
            public void onDownloadClick(GalleryItem item, TextView tvDownloadStart) {
            }

            @Override
            public void onItemUpdated(int position) {
            }

            @Override
            public void onItemClick(View sharedView, int position, GalleryItem item) {

                // Only items of type 1 or 5 react to a tap. The note UUID is always passed, the
                // parent UUID only when it is non-empty, plus two flags marking the launch as
                // coming from the gallery.
                if (item.getType() == 1 || item.getType() == 5) {
                    Intent intent = new Intent(DateSearchActivity.this, SalonActivity.class);

                    intent.putExtra("KEY_NOTE_UUID", item.getNote().getUuid());
                    if (!TextUtils.isEmpty(item.getNote().getParentUuid())) {
                        intent.putExtra("KEY_PARENT_UUID", item.getNote().getParentUuid());
                    }
                    intent.putExtra("isFromGallery", true);
                    intent.putExtra("KEY_IS_FROM_GALLERY", 0);
                    DateSearchActivity.this.startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(int position, GalleryItem item) {
                return false;
            }

            @Override
            public void onItemViewClick(View v, GalleryItem item) {

            }
        });

        // Two columns on normal screens and three on large ones; isFirstColumn below recomputes
        // the same value, so both must change together.
        final boolean largeScreen = UiUtils.isLargeScreen(getResources());
        int spanCount = largeScreen ? 3 : 2;
        noteRecyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));

        noteRecyclerView.addItemDecoration(new GalleryItemDecoration(this, new GalleryItemDecoration.SpanSizeProvider() {

            @Override
            public int getSpanCount(int position) {
                // Delegates to the adapter's span type for each position; isFirstColumn treats
                // types 4, 0 and 5 as row breaks.
                return galleryAdapter.getSpanType(position);
            }

            @Override
            public boolean isFirstColumn(int position) {

                // Negative positions, such as RecyclerView.NO_POSITION, count as first column.
                if (position < 0) {
                    return true;
                }

                // For a normal item, the walk back stops at the nearest break item or at index 0,
                // which is never counted, and a count of 1 modulo the column count marks the first
                // column. Example with a header at 0 and two columns: position 3 counts items 3, 2
                // and 1, so count is 3 and 3 % 2 == 1, first column; position 2 gives count 2 and
                // 2 % 2 == 0, second column.
                if (getSpanCount(position) != 4 &&
                    getSpanCount(position) != 0 &&
                    getSpanCount(position) != 5 && position > 0) {
                    // count the items since the previous full-line item to find the column
                    int count = 0;
                    int i = position;
                    while (i > 0 && getSpanCount(i) != 4 && getSpanCount(i) != 0
                           && getSpanCount(i) != 5) {
                        count++;
                        i--;
                    }

                    final boolean largeScreen = UiUtils.isLargeScreen(getResources());
                    int spanCount = largeScreen ? 3 : 2;
                    return count % spanCount == 1;
                }
                // Break items and position 0 always report first column.
                return true;
            }
        }, getResources().getDimensionPixelSize(R.dimen.gallery_item_left_padding), getResources().getDimensionPixelOffset(R
                .dimen.search_result_padding_top)));

        noteRecyclerView.setAdapter(galleryAdapter);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateSearchActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void showDatePicker() {
        // The popup and its listener are built on the first call only and reused afterwards.
        if (dateFilterPopup == null) {
            dateFilterPopup = new DateRangePopup(this);

            dateFilterPopup.setListener(new DateRangePopup.DateRangeListener() {
                @Override
                public void onRangeSelected(long startDate, long endDate) {

                    String startDateFormat = TimeLineUtils.formatDateTime(startDate);
                    String endDateFormat = TimeLineUtils.formatDateTime(endDate);

                    // The label is the two formatted dates joined by a hyphen.
                    String filterText = startDateFormat + "-" + endDateFormat;
                    dateFilterText.setText(filterText);
                    // Reloads the gallery for the chosen range, passing null as the third
                    // argument.
                    presenter.loadItems(startDate, endDate, null);
                }
            });
        }

        // Prevents showing the same popup a second time when called while it is already open.
        if (!dateFilterPopup.isShowing()) {
            dateFilterPopup.showAsDropDown(titleBar);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open date popup and consumes the press; the activity handles back
        // only when no popup is showing.
        if (dateFilterPopup != null && dateFilterPopup.isShowing()) {
            dateFilterPopup.dismiss();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_date_search);

        // initViews must run first, since initGallery and initSearchBarClick use the views it
        // looks up.
        initViews();
        initGallery();
        initSearchBarClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the popup's window from outliving the activity; clearing the field
        // then drops the reference to it.
        if (dateFilterPopup != null && dateFilterPopup.isShowing()) {
            dateFilterPopup.dismiss();
        }

        dateFilterPopup = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The picker waits until the window first gains focus, when the title bar anchor is
        // attached; the flag then becomes false so later focus changes do not reopen it.
        if (hasFocus && pendingDateFilter) {
            showDatePicker();

            pendingDateFilter = false;
        }
    }

    @Override
    public void showItems(final List<GalleryItem> galleryItems) {

        // An empty list shows the empty-state layout; a non-empty one hides it.
        noNoteLayout.setVisibility(ListUtils.isEmpty(galleryItems) ? View.VISIBLE : View.GONE);

        List<GalleryItem> oldItems = galleryAdapter.getItems();
        GalleryDiffCallback diffCallback = new GalleryDiffCallback(oldItems, galleryItems);
        // The diff compares the adapter's old list with the new one, with move detection on. The
        // new list is installed before the updates are dispatched, so the adapter already reports
        // the new item count when the notifications arrive.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffCallback, true);

        galleryAdapter.setItems(galleryItems);

        result.dispatchUpdatesTo(galleryAdapter);
    }
}
