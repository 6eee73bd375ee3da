/*
 * Holds a timeline row made of a text view that the caller fills through getTimelineView and a
 * show-all button whose visibility and click handler are set from outside.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class TimelineViewHolder extends RecyclerView.ViewHolder {
    private TextView timelineView;
    private TextView showAllButton;

    public TimelineViewHolder(Context context, ViewGroup viewGroup) {
        this(LayoutInflater.from(context).inflate(R.layout.note_gallery_recycle_item_timeline, viewGroup, false));
    }

    public TimelineViewHolder(View view) {
        super(view);
        timelineView = view.findViewById(R.id.tv_timeline_display);
        showAllButton = view.findViewById(R.id.show_all);
    }

    public TextView getTimelineView() {
        return timelineView;
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setShowAllVisibility(int visibility) {
        showAllButton.setVisibility(visibility);
    }

    public void setOnShowAllBtnClickListener(View.OnClickListener onClickListener) {
        // Replaces any listener set before, since a View keeps a single click listener.
        showAllButton.setOnClickListener(onClickListener);
    }
}
