/*
 * Wraps note_recycle_header_view as a RecyclerView holder with no bound data or listeners. The
 * Context constructor inflates it unattached so that RecyclerView adds it.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class RecycleHeaderViewHolder extends RecyclerView.ViewHolder {

    public RecycleHeaderViewHolder(Context context, ViewGroup viewGroup) {
        this(LayoutInflater.from(context).inflate(R.layout.note_recycle_header_view, viewGroup, false));
    }

    public RecycleHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
