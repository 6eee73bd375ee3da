/*
 * Holds the child views of one language row, looked up once by id when the row is created so that
 * each bind only sets values on them.
 */
package com.calnefen.rydrawing.widget.languageview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.widget.progressbar.CircleProgressBar;

public class LanguageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Package-private so LanguageAdapter fills these at bind time and LanguageRecyclerView reads
     * itemContainer and deletable during touches; itemContainer is the view scrolled sideways to
     * reveal the delete button.
     */
    LinearLayout itemContainer;
    RelativeLayout deleteButton;
    RelativeLayout itemLayout;
    FrameLayout statusContainer;
    ImageView selectIcon;
    ImageView statusIcon;
    ImageView logoView;
    CircleProgressBar progressBar;

    TextView nameText;
    TextView statusUpdateText;

    /**
     * Set from the bound entry on each bind; LanguageRecyclerView lets a row be swiped only while
     * this is true.
     */
    boolean deletable;

    public LanguageViewHolder(View itemView) {
        super(itemView);

        itemContainer = itemView.findViewById(R.id.ll_item_recycler);
        nameText = itemView.findViewById(R.id.tv_reco_lan_name);
        selectIcon = itemView.findViewById(R.id.iv_reco_lan_select_status);
        statusIcon = itemView.findViewById(R.id.iv_reco_lan_res_status);
        deleteButton = itemView.findViewById(R.id.rl_reco_item_delete);
        itemLayout = itemView.findViewById(R.id.rl_reco_lan_item);
        progressBar = itemView.findViewById(R.id.pb_reco_down_progress);
        statusUpdateText = itemView.findViewById(R.id.tv_reco_lan_status_update);
        statusContainer = itemView.findViewById(R.id.fl_status);
        logoView = itemView.findViewById(R.id.im_reco_lan_logo);
    }
}
