/*
 * Binds a list of recognition languages to rows showing a logo and name, marking rows whose state
 * is non-zero with a visible status icon and the reco_select text color. Every row layout shares
 * this adapter as its click listener and is tagged with the language name, so the single outer
 * listener can tell rows apart by that tag.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.note.R;

import java.util.List;

public class RecoLanguageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public static final String TAG = "RecoLanguageViewAdapter";
    private LayoutInflater inflater;
    private Context context;
    private List<RecoLanguage> languages;

    private View.OnClickListener clickListener;

    public RecoLanguageAdapter(Context context, List<RecoLanguage> lists) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.languages = lists;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecoLanguageViewHolder(inflater.inflate(R.layout.note_item_drawing_recolang_viewholder, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecoLanguageViewHolder viewHolder = (RecoLanguageViewHolder) holder;
        RecoLanguage recoLanguage = languages.get(position);


        viewHolder.logoView.setImageResource(recoLanguage.getLogoId());

        viewHolder.nameView.setText(recoLanguage.getName());

        viewHolder.statusView.setVisibility(recoLanguage.getState() == 0 ? View.GONE : View.VISIBLE);

        viewHolder.nameView.setTextColor(recoLanguage.getState() == 0 ?
                context.getResources().getColor(R.color.color_cc000000) : context.getResources().getColor(R.color.reco_select));

        viewHolder.itemLayout.setOnClickListener(this);

        viewHolder.itemLayout.setTag(recoLanguage.getName());

    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Sets the listener for row taps; until one is set, taps are dropped.
     */
    public void setmOnClickListener(View.OnClickListener listener) {

        this.clickListener = listener;
    }

    /**
     * Forwards the tapped row layout, whose tag holds the language name.
     */
    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
