/*
 * Shows a list of RecoLanguage entries as rows, each with a name and, depending on the entry's
 * state value from 0 to 5, a selection icon, a circular download progress bar, or a status area
 * holding an icon or text. Every clickable child view is wired to the adapter itself, which passes
 * the click on to one listener set through setOnClickListener, and each of these views carries the
 * entry's key as its tag so that listener can tell which entry was hit. Download progress is a
 * single value shared by all rows: setDownloadProgress stores it, and a later bind applies it,
 * either a full bind of a row in state 3 or a partial bind with a non-empty payload.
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

public class LangRecyclerViewAdapter
        extends RecyclerView.Adapter implements View.OnClickListener {
    public static final String TAG = "LangRecyclerViewAdapter";

    private Context                context;
    private LayoutInflater         inflater;
    private List<RecoLanguage>     languages         = new ArrayList<>();
    /**
     * Shared by every row; it is cast to int when applied to a progress bar, so a value of 42
     * shows as 42, while values beyond int range wrap.
     */
    private long                   downloadProgress  = 0;
    private int                    progressPercent;
    private RecyclerView.ViewHolder lastViewHolder;
    private View.OnClickListener   itemClickListener;
    private int lastPosition;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * The caller's list is kept by reference, not copied, so removeItem changes the caller's list
     * too; getItemCount reports 0 when the list is null.
     */
    public LangRecyclerViewAdapter(Context c, List<RecoLanguage> datas) {
        context = c;
        inflater = LayoutInflater.from(context);
        languages = datas;
    }

    public LangRecyclerViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent applies the layout_width and layout_height of the item's
        // root in XML, without attaching the view to the parent.
        View view = inflater.inflate(R.layout.item_langviewholder, parent, false);
        return new LangRecyclerViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List payloads) {
        // Any non-empty payload takes the partial path, whatever its contents; that path only
        // shows the progress bar and sets its value, leaving the name, icons and tags as the last
        // full bind left them.
        if (payloads == null || payloads.isEmpty())
            onBindViewHolder(holder, position);
        else {
            /**支持单项数据局部刷新机制*/
            LangRecyclerViewHolder holderItem = (LangRecyclerViewHolder) holder;
            holderItem.downloadProgressBar.setVisibility(View.VISIBLE);
            holderItem.downloadProgressBar.setProgress((int) downloadProgress);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        LangRecyclerViewHolder viewHolder = (LangRecyclerViewHolder) holder;
        viewHolder.nameText.setText(languages.get(position).name);
        /**每当item项内容变化或重绘时复位滚动位置*/
        viewHolder.itemLayout.scrollTo(0, 0);
        viewHolder.deleteLayout.setOnClickListener(this);
        viewHolder.resStatusIcon.setOnClickListener(this);
        //储存Tag来标记对那个一项进行删除
        viewHolder.deleteLayout.setTag(languages.get(position).key);
        viewHolder.resStatusIcon.setTag(languages.get(position).key);
        viewHolder.itemRootLayout.setTag(languages.get(position).key);
        // Copied onto the holder so code holding only the holder can read it.
        viewHolder.deletable = languages.get(position).isdeleteable;
        viewHolder.itemRootLayout.setOnClickListener(this);
        viewHolder.downloadProgressBar.setProgressFormatter(null);

        // States 2 and 3 make the row unclickable, and 0 and 1 make it clickable. States 4 and 5
        // do not set clickability, so it stays as the last binding of this holder left it, and any
        // other value changes no view at all.
        switch (languages.get(position).state) {
            case 0://未选中
                viewHolder.selectStatusIcon.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so rows do not
                // shift when a download starts.
                viewHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                viewHolder.nameText.setTextColor(
                        ResourceHelper.getResources().getColor(R.color.color_cc000000));
                viewHolder.itemRootLayout.setClickable(true);
                viewHolder.statusLayout.setVisibility(View.GONE);
                break;
            case 1://已经选中
                viewHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                viewHolder.selectStatusIcon.setImageResource(R.drawable.select);
                viewHolder.selectStatusIcon.setVisibility(View.VISIBLE);
                viewHolder.nameText
                        .setTextColor(ResourceHelper.getResources().getColor(R.color.reco_select));
                viewHolder.itemRootLayout.setClickable(true);
                viewHolder.statusLayout.setVisibility(View.GONE);
                break;
            case 2:
                viewHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                viewHolder.selectStatusIcon.setVisibility(View.GONE);
                viewHolder.nameText
                        .setTextColor(ResourceHelper.getResources().getColor(R.color.reco_disenable));
                viewHolder.itemRootLayout.setClickable(false);
                viewHolder.statusLayout.setVisibility(View.VISIBLE);
                viewHolder.resStatusIcon.setVisibility(View.VISIBLE);
                viewHolder.statusText.setVisibility(View.GONE);
                break;
            case 3://资源正在下载
                viewHolder.selectStatusIcon.setVisibility(View.GONE);
                viewHolder.downloadProgressBar.setVisibility(View.VISIBLE);
                // Uses the shared progress field; for example, after setDownloadProgress(42) any
                // state-3 row bound next shows 42.
                viewHolder.downloadProgressBar.setProgress((int) downloadProgress);
                viewHolder.nameText
                        .setTextColor(ResourceHelper.getResources().getColor(R.color.reco_disenable));
                viewHolder.itemRootLayout.setClickable(false);
                viewHolder.statusLayout.setVisibility(View.GONE);
                break;
            case 4:
                viewHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                viewHolder.selectStatusIcon.setVisibility(View.GONE);
                viewHolder.nameText
                        .setTextColor(ResourceHelper.getResources().getColor(R.color.color_cc000000));
                viewHolder.statusLayout.setVisibility(View.VISIBLE);
                viewHolder.resStatusIcon.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                break;
            case 5:
                viewHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                viewHolder.selectStatusIcon.setVisibility(View.GONE);
                viewHolder.nameText.setTextColor(ResourceHelper.getResources().getColor(R.color.reco_select));
                viewHolder.statusLayout.setVisibility(View.VISIBLE);
                viewHolder.resStatusIcon.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return languages != null ? languages.size() : 0;
    }

    /**
     * Only stores the value and notifies nothing, so the bar changes only when a row is bound
     * again.
     */
    public void setDownloadProgress(long progress) {
        downloadProgress = progress;
    }

    public void removeItem(int position) {
        // List.remove throws IndexOutOfBoundsException for a position outside the list;
        // notifyDataSetChanged then rebinds every visible row instead of animating the removal.
        languages.remove(position);
        notifyDataSetChanged();
        if (languages.size() == 0) {
        }
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped silently until a listener has been set.
        if (itemClickListener != null) {
            itemClickListener.onClick(view);
        }
    }
}
