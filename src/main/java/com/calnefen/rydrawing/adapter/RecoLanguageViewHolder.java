/*
 * Holds a recognition-language row's logo, name, status icon and clickable layout, each looked up
 * once by id when the holder is created so every bind reuses them.
 */
package com.calnefen.rydrawing.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class RecoLanguageViewHolder extends RecyclerView.ViewHolder{

    public ImageView logoView;
    public TextView nameView;
    public ImageView statusView;
    public RelativeLayout itemLayout;

    public RecoLanguageViewHolder(View itemView) {
        super(itemView);

        logoView = (ImageView) itemView.findViewById(R.id.iv_drawing_recolang_item_logo);
        nameView = (TextView) itemView.findViewById(R.id.tv_drawing_recolan_item_name);
        statusView = (ImageView) itemView.findViewById(R.id.iv_drawing_recolan_item_status);

        // The row's root layout, which the adapter makes clickable and tags with the language
        // name.
        itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_reco_lan_item);
    }
}
