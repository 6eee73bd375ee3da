/*
 * Base adapter that keeps a list of items and answers getItem and getItemCount from it, while
 * subclasses supply view holders and binding. replaceItems swaps in a new list and rebinds every
 * row.
 */
package com.calnefen.rydrawing.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericListAdapter<T> extends RecyclerView.Adapter {

    protected List<T> items = new ArrayList<>();

    protected OnItemClickListener positionListener;

    public T getItem(final int pos) {
        return items.get(pos);
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        // Keeps the caller's list itself, so later changes to it reach the screen only after a
        // notify call.
        this.items = items;
    }

    public void setPositionListener(final OnItemClickListener listener) {
        positionListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public int getItemCount() {
        return ListUtils.sizeOf(items);
    }

    public void replaceItems(List<T> newItems) {
        setItems(newItems);
        notifyDataSetChanged();
    }
}
