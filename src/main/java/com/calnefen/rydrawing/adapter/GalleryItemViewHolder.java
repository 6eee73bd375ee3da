/*
 * Holds the views of one gallery item cell from note_item_layout and forwards taps as
 * GalleryItem.GalleryItemClickListener callbacks. Binding code fills the exposed views and toggles
 * the star with setStarVisible. onClick passes along whatever item and listener were last given to
 * setItem and setClickListener, together with the holder's current adapter position. Taps on the
 * name and on the rename button produce the same name callback.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.gallery.GalleryItemCheck;

public class GalleryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView nameView;
    private ImageView imageView;
    private ImageView popupMenuButton;
    private RelativeLayout batchLayout;
    private GalleryItemCheck checkBox;
    private ImageView starView;
    private ImageView renameButton;
    private GalleryItem item;
    private GalleryItem.GalleryItemClickListener clickListener;

    public GalleryItemViewHolder(Context context, ViewGroup viewGroup) {
        this(LayoutInflater.from(context).inflate(R.layout.note_item_layout, viewGroup, false));
    }

    public GalleryItemViewHolder(View view) {
        super(view);

        nameView = view.findViewById(R.id.name);
        imageView = view.findViewById(R.id.image);
        popupMenuButton = view.findViewById(R.id.popup_menu_btn);
        batchLayout = view.findViewById(R.id.rl_batch);
        checkBox = view.findViewById(R.id.item_cb);
        starView = view.findViewById(R.id.iv_star);
        renameButton = view.findViewById(R.id.btn_rename);

        // Only the name and rename views are registered here with this holder as their click
        // listener.
        nameView.setOnClickListener(this);
        renameButton.setOnClickListener(this);
    }

    public RelativeLayout getBatchLayout() {
        return batchLayout;
    }

    public GalleryItemCheck getCheckBox() {
        return checkBox;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView getPopupMenuButton() {
        return popupMenuButton;
    }

    public TextView getNameView() {
        return nameView;
    }

    public View getRenameButton() {
        return renameButton;
    }

    public void setItem(GalleryItem item) {
        this.item = item;
    }

    public void setStarVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden star takes no layout space.
        starView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setClickListener(GalleryItem.GalleryItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while no listener has been set.
        if (clickListener == null) {
            return;
        }

        // getAdapterPosition is read at tap time and may be NO_POSITION (-1) during an adapter
        // update.
        if (v.getId() == R.id.name || v.getId() == R.id.btn_rename) {
            clickListener.onGalleryItemNameClickListener(getAdapterPosition(), item);
        } else if (v.getId() == R.id.popup_menu_btn) {
            clickListener.onGalleryItemMenuClickListener(getAdapterPosition(), item, popupMenuButton);
        }
    }
}
