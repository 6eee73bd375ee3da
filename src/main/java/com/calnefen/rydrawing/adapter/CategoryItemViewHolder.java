/*
 * Holds the views of one category row inflated from note_item_layout_category and turns taps on
 * its name or popup menu button into GalleryItem.GalleryItemClickListener callbacks. onClick
 * reports whatever item and listener were last passed to setItem and setClickListener, together
 * with the holder's current adapter position. The getters expose the child views so the binding
 * code can fill them.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;

public class CategoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView nameView;
    private TextView countView;
    private ImageView coverView;
    private ImageView menuButton;
    private View batchLayout;
    private GalleryItem item;
    private GalleryItem.GalleryItemClickListener clickListener;

    /**
     * Inflates with attachToRoot false so that RecyclerView adds the view itself; the parent is
     * used only for layout parameters.
     */
    public CategoryItemViewHolder(Context context, ViewGroup viewGroup) {
        this(LayoutInflater.from(context).inflate(R.layout.note_item_layout_category, viewGroup, false));
    }

    public CategoryItemViewHolder(View view) {
        super(view);

        nameView = view.findViewById(R.id.name);
        countView = view.findViewById(R.id.tv_num);
        coverView = view.findViewById(R.id.image);
        menuButton = view.findViewById(R.id.popup_menu_btn);
        batchLayout = view.findViewById(R.id.rl_batch);

        // Only the name and the menu button use this holder as their click listener; other child
        // views do not reach onClick.
        nameView.setOnClickListener(this);
        menuButton.setOnClickListener(this);
    }

    public View getBatchLayout() {
        return batchLayout;
    }

    public TextView getCountView() {
        return countView;
    }

    public ImageView getCoverView() {
        return coverView;
    }

    public ImageView getMenuButton() {
        return menuButton;
    }

    public TextView getNameView() {
        return nameView;
    }

    public void setItem(GalleryItem item) {
        this.item = item;
    }

    public void setClickListener(GalleryItem.GalleryItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped until setClickListener has been given a non-null listener.
        if (clickListener == null) {
            return;
        }

        // getAdapterPosition is read at tap time, so it reflects moves made since binding. It can
        // be NO_POSITION (-1) while the adapter is being updated.
        if (v.getId() == R.id.name) {
            clickListener.onGalleryItemNameClickListener(getAdapterPosition(), item);
        } else if (v.getId() == R.id.popup_menu_btn) {
            clickListener.onGalleryItemMenuClickListener(getAdapterPosition(), item, menuButton);
        }
    }
}
