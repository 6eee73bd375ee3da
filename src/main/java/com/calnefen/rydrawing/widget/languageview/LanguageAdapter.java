/*
 * Binds a list of RecoLanguage entries to swipeable rows, styling each row from the entry's
 * integer state and tagging its clickable views with the entry's key. The list passed to the
 * constructor is kept by reference, so the caller and removeItem change the same list. Clicks on
 * each row's delete button, status icon and body come back to this adapter and are forwarded to
 * one external listener, which tells rows apart by the tag. A single progress value is shared by
 * every row; setProgress only stores it, and it appears on the next full bind in state 3 or on a
 * payload bind.
 */
package com.calnefen.rydrawing.widget.languageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;

import java.util.List;

/**
 * Implements OnClickListener itself so one adapter instance serves as the click listener for the
 * views of every bound row.
 */
public class LanguageAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {
    public static final String TAG = "LangRecyclerViewAdapter";
    private LayoutInflater inflater;
    private List<RecoLanguage> languages;
    private RecyclerView.ViewHolder cachedHolder;
    private int pendingState;
    private int pendingPosition;
    /**
     * One progress value for the whole list, not one per row; it is cast to int when shown on a
     * bar.
     */
    private long progress;
    private Context context;
    private View.OnClickListener clickListener;

    public LanguageAdapter(Context context, List<RecoLanguage> manager) {
        this.context = context;

        inflater = LayoutInflater.from(context);

        languages = manager;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout params from the row's XML are kept.
        View v = inflater.inflate(R.layout.note_item_langviewholder, parent, false);
        return new LanguageViewHolder(v);
    }

    /**
     * Removes the entry at the given adapter position from the shared list and rebinds every row;
     * a position outside 0..size-1 makes List.remove throw.
     */
    public void removeItem(int position) {
        languages.remove(position);
        notifyDataSetChanged();
        languages.size();
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return languages != null ? languages.size() : 0;
    }

    /**
     * Receives clicks from each row's delete button, status icon and body; with no listener set,
     * the click is dropped.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LanguageViewHolder languageViewHolder = (LanguageViewHolder) holder;
        languageViewHolder.nameText.setText(languages.get(position).getName());
        // Rows are recycled, and LanguageRecyclerView scrolls itemContainer sideways to expose the
        // delete button, so the offset is reset here or a rebound row could appear already swiped
        // open.
        languageViewHolder.itemContainer.scrollTo(0, 0);
        languageViewHolder.deleteButton.setOnClickListener(this);
        languageViewHolder.statusIcon.setOnClickListener(this);
        // The same key goes on all three clickable views so the forwarded listener can find the
        // entry from whichever view was tapped.
        languageViewHolder.deleteButton.setTag(languages.get(position).getKey());
        languageViewHolder.statusIcon.setTag(languages.get(position).getKey());
        languageViewHolder.itemLayout.setTag(languages.get(position).getKey());
        // Copied onto the holder because LanguageRecyclerView reads it on touch-down to decide
        // whether this row may be swiped.
        languageViewHolder.deletable = languages.get(position).isIsdeleteable();
        languageViewHolder.itemLayout.setOnClickListener(this);
        languageViewHolder.progressBar.setProgressFormatter(null);
        languageViewHolder.logoView.setImageResource(languages.get(position).getLogoId());
        // Each state sets the progress bar, select icon, name color and status area; a state
        // outside 0 to 5 leaves the recycled views as they were.
        switch (languages.get(position).getState()) {
            case 0: {
                languageViewHolder.progressBar.setVisibility(View.INVISIBLE);
                languageViewHolder.selectIcon.setVisibility(View.GONE);
                languageViewHolder.nameText.
                        setTextColor(context.getResources().getColor(R.color.color_cc000000));
                languageViewHolder.itemLayout.setClickable(true);
                languageViewHolder.statusContainer.setVisibility(View.GONE);
                break;
            }
            case 1: {
                languageViewHolder.progressBar.setVisibility(View.INVISIBLE);
                languageViewHolder.selectIcon.setImageResource(R.drawable.select);
                languageViewHolder.selectIcon.setVisibility(View.VISIBLE);
                languageViewHolder.nameText.
                        setTextColor(context.getResources().getColor(R.color.reco_select));
                languageViewHolder.itemLayout.setClickable(true);
                languageViewHolder.statusContainer.setVisibility(View.GONE);
                break;
            }
            // Shows the progress bar filled to the stored progress, so setProgress(42) followed by
            // a rebind shows 42, and makes the row body unclickable.
            case 3: {
                languageViewHolder.selectIcon.setVisibility(View.GONE);
                languageViewHolder.progressBar.setVisibility(View.VISIBLE);
                languageViewHolder.progressBar.setProgress((int) progress);
                languageViewHolder.nameText.
                        setTextColor(context.getResources().getColor(R.color.reco_disenable));
                languageViewHolder.itemLayout.setClickable(false);
                languageViewHolder.statusContainer.setVisibility(View.GONE);
                break;
            }
            // Shows the status area with the update text in place of the status icon.
            case 4: {
                languageViewHolder.progressBar.setVisibility(View.INVISIBLE);
                languageViewHolder.selectIcon.setVisibility(View.GONE);
                languageViewHolder.nameText.
                        setTextColor(context.getResources().getColor(R.color.color_cc000000));
                languageViewHolder.statusContainer.setVisibility(View.VISIBLE);
                languageViewHolder.statusIcon.setVisibility(View.GONE);
                languageViewHolder.statusUpdateText.setVisibility(View.VISIBLE);
                break;
            }
            // Shows the status area with the status icon instead of the update text, and makes the
            // row body unclickable.
            case 2: {
                languageViewHolder.progressBar.setVisibility(View.INVISIBLE);
                languageViewHolder.selectIcon.setVisibility(View.GONE);
                languageViewHolder.nameText.
                        setTextColor(context.getResources().getColor(R.color.reco_disenable));
                languageViewHolder.itemLayout.setClickable(false);
                languageViewHolder.statusContainer.setVisibility(View.VISIBLE);
                languageViewHolder.statusIcon.setVisibility(View.VISIBLE);
                languageViewHolder.statusUpdateText.setVisibility(View.GONE);
                break;
            }
            case 5: {
                languageViewHolder.progressBar.setVisibility(View.INVISIBLE);
                languageViewHolder.selectIcon.setVisibility(View.GONE);
                languageViewHolder.nameText.
                        setTextColor(context.getResources().getColor(R.color.reco_select));
                languageViewHolder.statusContainer.setVisibility(View.VISIBLE);
                languageViewHolder.statusIcon.setVisibility(View.GONE);
                languageViewHolder.statusUpdateText.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Payload binds skip the full restyle and only refresh the progress bar, so a progress update
     * does not reset name, colors and listeners; an empty payload list falls through to the
     * library default, which calls the two-argument onBindViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            LanguageViewHolder languageViewHolder = (LanguageViewHolder) holder;
            // The bar is made visible here whatever the row's state is.
            languageViewHolder.progressBar.setVisibility(View.VISIBLE);
            languageViewHolder.progressBar.setProgress((int) progress);
        }
    }
}
