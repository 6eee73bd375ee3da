/*
 * Wraps note_gallery_footer_view as a RecyclerView holder with no bound data. The Context
 * constructor inflates it unattached, leaving RecyclerView to add it.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class GalleryFooterViewHolder extends RecyclerView.ViewHolder {
    public GalleryFooterViewHolder(Context context, ViewGroup viewGroup) {
        this(LayoutInflater.from(context).inflate(R.layout.note_gallery_footer_view, viewGroup, false));
    }

    public GalleryFooterViewHolder(View view) {
        super(view);
    }
}
