/*
 * Shows RecoLanguage entries as rows with a logo, a name and a status view: state 0 hides the
 * status view and uses the default text color, and any other state shows it with the name in the
 * selection color. Each row layout routes clicks to the adapter, which passes them to the listener
 * set through setmOnClickListener, and the row's tag carries the entry's name so that listener can
 * tell which row was tapped.
 */
package com.calnefen.rydrawing.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.utils.ResourceHelper;
import com.calnefen.rydrawing.model.RecoLanguage;

import java.util.ArrayList;
import java.util.List;

/***识别语言界面*/
public class RecoLanguageViewAdapter
        extends RecyclerView.Adapter
        implements View.OnClickListener {
    public static final String TAG = "RecoLanguageViewAdapter";
    private Context             context;
    private LayoutInflater      inflater;
    private List<RecoLanguage>  languages = new ArrayList<>();
    private View.OnClickListener itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_drawing_recolang_viewholder, parent, false);
        return new RecoLanguageViewHolder(view);
    }

    /**
     * The list is kept by reference, so the caller's changes appear after a notify call.
     */
    public RecoLanguageViewAdapter(Context c, List<RecoLanguage> datas) {
        context = c;
        inflater = LayoutInflater.from(context);
        languages = datas;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecoLanguageViewHolder viewholder = (RecoLanguageViewHolder) holder;
        RecoLanguage data = languages.get(position);
        viewholder.logoView.setImageResource(data.logoID);
        viewholder.nameView.setText(data.name);
        // Only 0 counts as unselected; for example, a state of 3 shows the status view and colors
        // the name with reco_select.
        viewholder.statusView.setVisibility((data.state == 0) ? View.GONE : View.VISIBLE);
        viewholder.nameView.setTextColor((data.state == 0) ?
                ResourceHelper.getResources().getColor(R.color.color_cc000000) :
                ResourceHelper.getResources().getColor(R.color.reco_select));
        viewholder.itemLayout.setOnClickListener(this);
        // The tag is the display name, not the key, so two entries with the same name cannot be
        // told apart by the listener.
        viewholder.itemLayout.setTag(data.name);
    }

    public void setmOnClickListener(View.OnClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(view);
        }
    }
}
