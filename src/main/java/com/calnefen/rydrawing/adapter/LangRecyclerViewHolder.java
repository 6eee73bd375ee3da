/*
 * Holds the views of one language row, each looked up once by id when the holder is created so
 * binding can set them without searching again. The public fields are written directly by
 * LangRecyclerViewAdapter during binding.
 */
package com.calnefen.rydrawing.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.widget.progressbar.CircleProgressBar;

/**识别语言*/
public class LangRecyclerViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout    itemLayout;
    public TextView        nameText;
    public ImageView       selectStatusIcon;
    public ImageView       resStatusIcon;
    public RelativeLayout  deleteLayout;
    public RelativeLayout  itemRootLayout;
    public FrameLayout     statusLayout;
    public TextView        statusText;
    public CircleProgressBar downloadProgressBar;
    /**
     * Not a view: a flag copied from the bound entry, false until the first bind.
     */
    public boolean deletable = false;

    public LangRecyclerViewHolder(View itemView) {
        super(itemView);
        // Each cast must match the view type declared in the row layout, or construction throws
        // ClassCastException.
        itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_item_recycler);
        nameText = (TextView) itemView.findViewById(R.id.tv_reco_lan_name);
        selectStatusIcon = (ImageView) itemView.findViewById(R.id.iv_reco_lan_select_status);
        resStatusIcon = (ImageView) itemView.findViewById(R.id.iv_reco_lan_res_status);
        deleteLayout = (RelativeLayout) itemView.findViewById(R.id.rl_reco_item_delete);
        itemRootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_reco_lan_item);
        downloadProgressBar = (CircleProgressBar) itemView.findViewById(R.id.pb_reco_down_progress);
        statusText = (TextView) itemView.findViewById(R.id.tv_reco_lan_status_update);
        statusLayout = (FrameLayout) itemView.findViewById(R.id.fl_status);
    }
}
