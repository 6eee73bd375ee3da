/*
 * Shows a drop-down list of sort choices, marks the current one and reports the chosen code to a
 * SortListener. The constructor stores the current code and then runs initViews again so the
 * matching marker is visible. A second constructor hides rows by code. Each row click reports that
 * row's code when a listener is set, and then closes the popup.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.calnefen.rydrawing.note.R;

// sort types: 0 = default, 1 = time ascending, 2 = time descending, 3 = time filter
public class SortPopup extends BasePopupWindow {

    LinearLayout defaultContainer;
    LinearLayout timeAscContainer;
    LinearLayout timeDescContainer;
    LinearLayout filterContainer;

    /**
     * Read only by initViews, so changing it later does not move the marker until initViews runs
     * again.
     */
    int sortType;

    private View defaultItem;
    private View timeDescItem;
    private View timeAscItem;
    private View filterItem;

    public interface SortListener {

        void onSortSelected(int sortType);
    }

    SortListener listener;

    public SortPopup(Context context, int sortType) {
        super(context);

        this.sortType = sortType;
        // The base constructor ran initViews before sortType was set, so the markers showed
        // "default" whatever the sort; they are set again for this sort.
        initViews();

        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationEnabled(false);
        setAnimationStyle(R.style.DropDownMenuAnimation);
    }

    /**
     * Each listed code hides its row, and unknown codes are ignored. Example: new
     * SortPopup(context, 2, 3) marks time descending and hides the time filter row.
     */
    public SortPopup(Context context, int sortType, int... types) {
        this(context, sortType);

        for (int type : types) {
            switch (type) {
                case 0:
                    defaultContainer.setVisibility(View.GONE);
                    break;
                case 2:
                    timeDescContainer.setVisibility(View.GONE);
                    break;
                case 1:
                    timeAscContainer.setVisibility(View.GONE);
                    break;
                case 3:
                    filterContainer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initViews() {
        // Views are looked up again on every call, so the second call from the constructor
        // refreshes each field and replaces each click listener.
        defaultItem = getContentView().findViewById(R.id.item_default_select);
        timeDescItem = getContentView().findViewById(R.id.item_timedesc_select);
        timeAscItem = getContentView().findViewById(R.id.item_timeasc_select);
        filterItem = getContentView().findViewById(R.id.item_time_filter_select);

        defaultContainer = getContentView().findViewById(R.id.ll_item_default);
        timeAscContainer = getContentView().findViewById(R.id.ll_item_timeasc);
        timeDescContainer = getContentView().findViewById(R.id.ll_item_timedesc);
        filterContainer = getContentView().findViewById(R.id.ll_item_time_filter);

        // Exactly one marker becomes visible for codes 0 to 3. Any other code leaves the markers
        // as the layout declares them.
        switch (sortType) {
            case 0:
                defaultItem.setVisibility(View.VISIBLE);
                timeDescItem.setVisibility(View.INVISIBLE);
                timeAscItem.setVisibility(View.INVISIBLE);
                filterItem.setVisibility(View.INVISIBLE);
                break;
            case 1:
                defaultItem.setVisibility(View.INVISIBLE);
                timeDescItem.setVisibility(View.INVISIBLE);
                timeAscItem.setVisibility(View.VISIBLE);
                filterItem.setVisibility(View.INVISIBLE);
                break;
            case 2:
                defaultItem.setVisibility(View.INVISIBLE);
                timeDescItem.setVisibility(View.VISIBLE);
                timeAscItem.setVisibility(View.INVISIBLE);
                filterItem.setVisibility(View.INVISIBLE);
                break;
            case 3:
                filterItem.setVisibility(View.VISIBLE);
                defaultItem.setVisibility(View.INVISIBLE);
                timeDescItem.setVisibility(View.INVISIBLE);
                timeAscItem.setVisibility(View.INVISIBLE);
                break;
        }

        // Each row reports its own fixed code whatever the current sort is, and the popup closes
        // even when no listener is set.
        defaultContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSortSelected(0);
                }
                dismiss();
            }
        });

        timeAscContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSortSelected(1);
                }
                dismiss();
            }
        });

        timeDescContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSortSelected(2);
                }
                dismiss();
            }
        });
        filterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSortSelected(3);
                }
                dismiss();
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_gallery_popup_sortingtype;
    }

    public void setListener(SortListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the code. The visible markers and rows are not updated here.
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
}
