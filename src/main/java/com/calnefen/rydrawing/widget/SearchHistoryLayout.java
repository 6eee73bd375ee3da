/*
 * Keeps the search history list and shows each entry as a single-line chip, wrapped across lines.
 * Every change to the list (setData, addItem, setItem, removeItem) and setDeleteMode throws away
 * all chips and builds them again from the list through resetLayout. Each chip's tap therefore
 * carries the index it had at build time. onMeasure and onLayout make the same left-to-right walk,
 * starting a new line when a chip would pass the right edge; the first finds the height, the
 * second places the chips. setData and setItem sort by date; addItem just puts the entry first.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnefen.rydrawing.model.SearchHistoryItem;
import com.calnefen.rydrawing.note.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The search screen's history: the past queries, newest first, as chips that flow from line to
 * line. A tap on a chip searches it again; in delete mode each chip shows a remove mark and a tap
 * removes it. The list is kept here; the screen stores it.
 */
public class SearchHistoryLayout extends ViewGroup {

    /** Taps on the chips. */
    public interface HistoryItemListener {
        void onItemClick(int position, View v);

        /**
         * Called in place of onItemClick while delete mode is on; viewGroup is this layout.
         */
        void onItemRemove(int position, View v, ViewGroup viewGroup);
    }

    /**
     * Reverses the dates' natural order, so the latest date sorts first.
     */
    private static final Comparator<SearchHistoryItem> NEWEST_FIRST = new Comparator<SearchHistoryItem>() {
        @Override
        public int compare(SearchHistoryItem a, SearchHistoryItem b) {
            return b.getDate().compareTo(a.getDate());
        }
    };

    /**
     * getData hands out this same list, not a copy, so a caller who changes it must call
     * resetLayout for the chips to follow.
     */
    private final ArrayList<SearchHistoryItem> data = new ArrayList<>();
    /**
     * 8dp in pixels: the space between chips and between lines, and the chip padding (twice this
     * at the sides). At density 2.0 it is 16px, so chips get 32px side padding.
     */
    private final int gap;
    private HistoryItemListener listener;
    private boolean deleteMode;

    public SearchHistoryLayout(Context context) {
        this(context, null);
    }

    public SearchHistoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // applyDimension gives a float; the cast drops the fraction.
        gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    public void setHistoryItemListener(HistoryItemListener listener) {
        this.listener = listener;
    }

    public void setData(List<SearchHistoryItem> items) {
        data.clear();
        // A null list just empties the history.
        if (items != null) {
            data.addAll(items);
        }
        Collections.sort(data, NEWEST_FIRST);
        resetLayout();
    }

    public ArrayList<SearchHistoryItem> getData() {
        return data;
    }

    /** Adds a query at the top; an earlier entry with the same text is replaced. */
    public void addItem(SearchHistoryItem item) {
        // Walks backwards so a removal does not shift an entry not yet checked; every entry with
        // equal text goes, not just the first.
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).getText().equals(item.getText())) {
                data.remove(i);
            }
        }
        // Not sorted here: the new entry goes first whatever its date.
        data.add(0, item);
        resetLayout();
    }

    public SearchHistoryItem getItem(int position) {
        return data.get(position);
    }

    /** Replaces the entry; the list is ordered by date again (a new date moves it to the top). */
    public void setItem(int position, SearchHistoryItem item) {
        // A position outside the list makes ArrayList throw. After sorting, the entry may sit at
        // another index.
        data.set(position, item);
        Collections.sort(data, NEWEST_FIRST);
        resetLayout();
    }

    public void removeItem(int position) {
        data.remove(position);
        resetLayout();
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        resetLayout();
    }

    /** Builds the chips again from the list. */
    public void resetLayout() {
        removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            // A final copy for the listener. It stays correct because each change to the list
            // rebuilds the chips.
            final int position = i;
            TextView chip = new TextView(getContext());
            chip.setText(data.get(i).getText());
            chip.setSingleLine(true);
            chip.setBackgroundResource(R.drawable.note_search_history_item_bg);
            chip.setPadding(gap * 2, gap, gap * 2, gap);
            // The remove mark sits at the end side only in delete mode; 0 means no drawable.
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    deleteMode ? R.drawable.note_search_history_delete : 0, 0);
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps do nothing.
                    if (listener == null) {
                        return;
                    }
                    if (deleteMode) {
                        listener.onItemRemove(position, v, SearchHistoryLayout.this);
                    } else {
                        listener.onItemClick(position, v);
                    }
                }
            });
            addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each chip may be at most a line's width and any height. A chip wider than the line
            // is capped there.
            child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Wraps only when the line already holds a chip, so a too-wide chip still takes a line
            // of its own. With 300px free, gap 16 and chips 120, 120, 100: x goes 0, 136, then
            // 272; 272+100 > 300, so the third starts a new line at y = first line height + 16.
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            // x includes the gap after the chip, and the next fit test counts it.
            x += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // Lines above add their height plus a gap; the last line adds only its own height. With no
        // chips the height is just the padding.
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Repeats onMeasure's walk from the measured sizes; both must break lines alike, or the
        // chips would not fit the measured height.
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
