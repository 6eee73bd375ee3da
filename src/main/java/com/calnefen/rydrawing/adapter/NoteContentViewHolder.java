/*
 * Holds a note-content row whose inflated root view is itself the TextView, so setContent writes
 * straight into it.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class NoteContentViewHolder extends RecyclerView.ViewHolder {
    private TextView contentView;

    public NoteContentViewHolder(Context context, ViewGroup viewGroup) {
        this(LayoutInflater.from(context).inflate(R.layout.note_item_note_content, viewGroup, false));
    }

    public NoteContentViewHolder(View view) {
        super(view);
        // The cast requires the root of note_item_note_content to be a TextView; any other root
        // throws ClassCastException here.
        contentView = (TextView)view;
    }

    public TextView getContentView() {
        return contentView;
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
