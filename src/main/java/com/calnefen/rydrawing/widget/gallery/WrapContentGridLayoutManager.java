package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The grids' layout manager. The lists are diff-updated while a layout may be pending, and
 * RecyclerView then throws IndexOutOfBoundsException ("Inconsistency detected") from the layout
 * pass: that pass is dropped here and the next one lays out the new items.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapContentGridLayout", "layout pass dropped", e);
        }
    }
}
