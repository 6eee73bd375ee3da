/*
 * Shows notes as a two-column grid of thumbnails with names, closed by a close button. initViews
 * runs during super(context), sets up the grid and creates the adapter; the constructor then fills
 * the adapter and attaches it. Each bound cell loads the note's image file through Glide and sets
 * a background from the note's background type and file. A tap on a thumbnail reports its position
 * to the listener given through setOnItemClickListener.
 */
package com.calnefen.rydrawing.widget.popup;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.adapter.GenericListAdapter;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import java.io.File;
import java.util.List;

public class StarNotesPopup extends BasePopupWindow {

    private RecyclerView recyclerView;

    private StarNotesAdapter adapter;

    private ImageView closeButton;

    public StarNotesPopup(Context context, List<Note> notes) {
        super(context);

        // adapter and recyclerView exist here only because initViews already ran inside
        // super(context).
        adapter.setItems(notes);
        recyclerView.setAdapter(adapter);

        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationEnabled(false);
    }

    @Override
    public void initViews() {
        closeButton = getContentView().findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        recyclerView = getContentView().findViewById(R.id.rv_star_notes);
        // Two columns, and the adapter's span lookup keeps every cell one column wide.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        adapter = new StarNotesAdapter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_star_note_list;
    }

    /**
     * The adapter exists once the constructor returns, so this can be called at any time after
     * construction.
     */
    public void setOnItemClickListener(GenericListAdapter.OnItemClickListener positionListener) {
        adapter.setPositionListener(positionListener);
    }

    class StarNoteViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailView;

        private TextView nameView;

        public StarNoteViewHolder(@NonNull View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_name);
            thumbnailView = itemView.findViewById(R.id.iv_note_bg);
        }
    }

    class StarNotesAdapter extends GenericListAdapter<Note> {

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            // The lookup is set only for a GridLayoutManager, which initViews installs before the
            // adapter is attached.
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {

                ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Each cell takes one span; for example, positions 0 and 1 share the first
                        // row of two.
                        return 1;
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StarNoteViewHolder starNoteHolder = (StarNoteViewHolder) holder;
            Note note = getItem(position);
            starNoteHolder.nameView.setText(note.getNoteName());

            // Resolved from the note's image file name; Glide loads this file into the thumbnail.
            File file = MediaStoreUtils.getRoWriteFile(note.getImageFileName());
            // Cleared first so a recycled holder does not keep the previous note's background
            // before the new one is set.
            starNoteHolder.thumbnailView.setBackground(null);
            starNoteHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positionListener != null) {
                        // position is the value captured when this cell was bound.
                        positionListener.onItemClick(position);
                    }
                }
            });
            // DiskCacheStrategy.ALL lets Glide keep both the original and the transformed image in
            // its disk cache.
            GlideApp.with(getContext())
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(starNoteHolder.thumbnailView);

            NoteUtils.setBackgroundImage(getContext(),
                    starNoteHolder.thumbnailView,
                    note.getBgImgType(),
                    note.getBgFileName());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
            LayoutInflater inflater = LayoutInflater.from(recyclerView.getContext());

            View root = inflater.inflate(R.layout.note_rv_holder_star_note,
                    null,
                    false);
            return new StarNoteViewHolder(root);
        }
    }
}
