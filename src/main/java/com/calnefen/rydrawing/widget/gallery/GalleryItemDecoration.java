package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

/**
 * Spacing of the note grids (a category's notes, search results, date search, move-to): items of
 * a grid row (GalleryItem types 1 note, 2 category, 3 footer) get a top gap and side gaps, the
 * first of a row the full left padding and half of it on the right, the others the reverse, so a
 * row of two has equal margins at the screen's edges; full-width rows (0 header, 4
 * day timeline, 5 recognised text) get none. The provider tells each position's type and whether
 * it starts a row.
 */
public class GalleryItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Type and row start of a position. The screens name the pair differently (getItemType /
     * isFirstInRow, getSpanSize / shouldOffset, getSpanCount / isFirstColumn); each implements one
     * name of each pair and the others lead to it.
     */
    public interface SpanSizeProvider {

        /** The GalleryItem type of the position. */
        default int getItemType(int position) {
            return getSpanSize(position);
        }

        default int getSpanSize(int position) {
            return getSpanCount(position);
        }

        default int getSpanCount(int position) {
            return 1;
        }

        /** Whether the position is the first of its grid row. */
        default boolean isFirstInRow(int position) {
            return shouldOffset(position);
        }

        default boolean shouldOffset(int position) {
            return isFirstColumn(position);
        }

        default boolean isFirstColumn(int position) {
            return true;
        }
    }

    private final SpanSizeProvider provider;
    private final int leftPadding;
    private final int topPadding;

    public GalleryItemDecoration(Context context) {
        this(context, null);
    }

    public GalleryItemDecoration(Context context, SpanSizeProvider provider) {
        this(context, provider, context.getResources().getDimensionPixelSize(R.dimen.gallery_item_left_padding),
                context.getResources().getDimensionPixelSize(R.dimen.search_result_padding_top));
    }

    public GalleryItemDecoration(Context context, SpanSizeProvider provider, int leftPadding, int topPadding) {
        this.provider = provider;
        this.leftPadding = leftPadding;
        this.topPadding = topPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int type = provider != null ? provider.getItemType(position) : 1;
        if (type == 0 || type == 4 || type == 5) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        boolean first = provider == null || provider.isFirstInRow(position);
        outRect.set(first ? leftPadding : leftPadding / 2, topPadding, first ? leftPadding / 2 : leftPadding, 0);
    }
}
