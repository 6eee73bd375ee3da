/*
 * Wraps a list of items in a RecyclerView adapter that can put one optional header view before
 * them and one optional footer view after them. Whenever a header is set, adapter positions and
 * data positions differ by one. toDataPosition and toAdapterPosition convert between the two, and
 * lookups, change notifications and click callbacks all go through them. View types 0 and 1 are
 * kept for the header and footer. The subclass's content types are shifted up by two in
 * getItemViewType and shifted back down in onCreateViewHolder. Subclasses supply the content view
 * types, holders and binding, while grid and staggered-grid layouts give the header and footer a
 * full-width row.
 */
package com.calnefen.rydrawing.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;

    /**
     * Shifted type constants; note that the span lookup compares an unshifted content type against
     * TYPE_FOUR, so it is content type 4, not view type 4, that gets a full grid row.
     */
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;

    private View footerView;
    private View headerView;
    /**
     * Holds the items by data position. getItems hands out this same list, but setItems replaces
     * it with a new copy, so a list obtained earlier stops tracking the adapter after setItems.
     */
    protected ArrayList<T> items = new ArrayList<>();
    /**
     * Only stored and read back here; nothing in this class changes layout or loading because of
     * it.
     */
    protected boolean loadMoreEnabled;

    private HeaderFooterAdapter.OnItemClickListener<T> onItemClickListener;

    /**
     * Drops the header slot to get an index into items: with a header, adapter position 1 is data
     * 0, and without one the positions are equal. The footer needs no adjustment because it comes
     * after the last item.
     */
    public int toDataPosition(int adapterPosition) {
        return headerView != null ? adapterPosition - 1 // just remove head
                : adapterPosition;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public List<T> getItems() {
        return items;
    }

    public View getFooterView() {
        return footerView;
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Uses the layout position, which matches what is currently drawn, whereas the click handlers
     * read getAdapterPosition at click time.
     */
    public int getDataPosition(RecyclerView.ViewHolder holder) {
        return toDataPosition(holder.getLayoutPosition());
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    /**
     * Inverse of toDataPosition, so that change notifications name the on-screen row: data 2
     * becomes adapter 3 when a header is set.
     */
    public int toAdapterPosition(int dataPosition) {
        return headerView != null ? dataPosition + 1 : dataPosition;
    }

    public void removeItemAt(int location) {
        items.remove(location);
        notifyItemRemoved(toAdapterPosition(location));
    }

    /**
     * Finds the first equal element before removing, so the index given to notifyItemRemoved is
     * the one remove(item) actually takes; an absent item changes nothing.
     */
    public void removeItem(T item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(item);
            notifyItemRemoved(toAdapterPosition(position));
        }
    }

    /**
     * removeAll drops every equal occurrence, possibly at scattered positions, so a full refresh
     * is sent rather than per-item removals.
     */
    public void removeItems(List<T> items) {
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    /**
     * Replaces the item in place without notifying, so the row keeps showing the old item until it
     * is rebound.
     */
    public void setItem(int index, T item) {
        items.set(index, item);
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    /**
     * Copies the given list into a new ArrayList and sends no change notification itself.
     */
    public void setItems(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * The field is set first, so getItemCount already counts the footer and the last position is
     * the new footer row; the full refresh that follows redraws everything anyway.
     */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
        notifyItemInserted(getItemCount() - 1);
        notifyDataSetChanged();
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
        notifyDataSetChanged();
    }

    /**
     * Unlike setItems, this keeps the same list object, so a list from getItems sees the new
     * contents, and it refreshes all rows.
     */
    public void replaceItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // content types 0 and 4 take the whole row
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int itemViewType = getItemViewType(position);
                    if (itemViewType == TYPE_HEADER || itemViewType == TYPE_FOOTER) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return (getContentViewType(toDataPosition(position)) != 0
                            && getContentViewType(toDataPosition(position)) !=
                            HeaderFooterAdapter.TYPE_FOUR) ? 1 : gridLayoutManager.getSpanCount();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (headerView != null && viewType == TYPE_HEADER) {
            return new HeaderFooterAdapter.HeaderFooterViewHolder(headerView);
        } else if (footerView != null && viewType == TYPE_FOOTER) {
            return new HeaderFooterAdapter.HeaderFooterViewHolder(footerView);
        }

        return createContentViewHolder(parent, viewType - 2);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows have nothing to bind.
        if (getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER) {
            return;
        }
        // The click listeners capture the item at bind time and look up the data position when
        // clicked. They are attached
        // only if a listener was set before binding.
        final int dataPosition = getDataPosition(holder);
        final T item = items.get(dataPosition);
        bindContentViewHolder(holder, dataPosition, item);
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time so the reported data position follows
                    // later insertions or removals. NO_POSITION means the holder no longer has a
                    // row, and the click is dropped.
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onItemClickListener.onItemClick(v, toDataPosition(current), item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    // The listener's result is returned so the framework knows whether the long
                    // click was consumed.
                    return onItemClickListener.onItemLongClick(toDataPosition(current), item);
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // In a staggered grid, only the header and footer holders span all columns.
        if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(
                    holder.getItemViewType() == TYPE_HEADER || holder.getItemViewType() == TYPE_FOOTER);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (headerView == null) {
            if (footerView == null) {
                count = items.size();
            } else {
                count = items.size() + 1;
            }
        } else {
            if (footerView == null) {
                count = items.size() + 1;
            } else {
                count = items.size() + 2;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (headerView != null) {
            if (position == 0) {
                return TYPE_HEADER;
            } else if (footerView != null && position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            viewType = getContentViewType(toDataPosition(position));
        } else {
            if (footerView != null && position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            viewType = getContentViewType(position);
        }
        return viewType + 2; // viewType increased by 2
    }

    public abstract void bindContentViewHolder(RecyclerView.ViewHolder holder, int dataPosition, T
            item);

    public abstract RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int
            viewType);

    /**
     * Receives a data position and returns a content type; the value is shifted by two before
     * RecyclerView sees it.
     */
    public abstract int getContentViewType(int dataPosition);

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int dataPosition, T item);

        boolean onItemLongClick(int dataPosition, T item);
    }

    /**
     * Plain holder for the header and footer views; it adds nothing to RecyclerView.ViewHolder.
     */
    public class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
