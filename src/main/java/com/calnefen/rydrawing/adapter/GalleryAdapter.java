/*
 * Feeds a RecyclerView with gallery rows of several integer view types: notes (1), categories (2),
 * timeline headers (0 and 4), matching note text (5), and a footer for any other type. Each row's
 * type comes from its GalleryItem and selects both the holder built in onCreateViewHolder and the
 * branch taken in onBindViewHolder. When a search keyword is set, names and text get a background
 * highlight, and note text is first trimmed to start near the keyword using the width of the
 * attached RecyclerView. Taps on rows of types 1, 2 and 5 go to a PublishSubject and to an
 * optional listener, while menu and name taps from the holders are forwarded to a second listener.
 */
package com.calnefen.rydrawing.adapter;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter implements GalleryItem.GalleryItemClickListener {

    private static final String TAG = "l";

    /**
     * Number of randomly chosen characters measured to estimate the average glyph width in
     * ellipsizeToKeyword.
     */
    private static final int SAMPLE_COUNT = 5;
    /**
     * Row threshold for wrapTextAroundKeyword: trimming starts only once this many rows precede
     * the keyword, and it keeps two of them (this value minus one).
     */
    private static final int MIN_SPAN_COUNT = 3;

    /**
     * Held by reference: setItems swaps it without any notify call, and removeItem edits it in
     * place.
     */
    private List<GalleryItem> items;
    private GalleryItem.GalleryItemClickListener itemClickListener;
    private GalleryItemListener itemListener;
    /**
     * A null or empty keyword turns highlighting off, and highlightKeyword returns empty text when
     * it is either.
     */
    private String keyword;
    private BaseActivity activity;
    /**
     * Emits the bound GalleryItem on each tap of a type 1, 2 or 5 row, before itemListener is
     * called.
     */
    private final io.reactivex.subjects.PublishSubject<GalleryItem> clickSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Set on attach; until then ellipsizeToKeyword has no width to measure and returns the text
     * unchanged.
     */
    private RecyclerView recyclerView;

    /**
     * Starts with an empty list, so getItemCount is 0 until setItems is called.
     */
    public GalleryAdapter(BaseActivity activity) {
        this(new ArrayList<GalleryItem>(), activity);
    }

    public GalleryAdapter(ArrayList<GalleryItem> itemList, BaseActivity activity) {
        items = itemList;
        this.activity = activity;
    }

    /**
     * Builds a spannable of the whole text with a background span on every case-insensitive match
     * of keyword. It searches a lowercased copy, cuts that copy after each match and adds the
     * consumed length to offset to map positions back to the original. Example: text "abcabc",
     * keyword "bc": the first match spans 1..3, the copy becomes "abc" with offset 3, and the
     * second match spans 4..6.
     */
    private Spannable highlightKeyword(String originalText) {

        if (TextUtils.isEmpty(originalText) || TextUtils.isEmpty(keyword)) {
            return new SpannableString("");
        }
        // 用一个spannableString对象，以便于对文本进行着色操作
        String lowerKeyword = keyword.toLowerCase();

        Spannable spannable = new SpannableString(originalText);
        // 获得高亮的背景颜色
        int bgColor = activity.getResources().getColor(R.color.search_history_text_background);
        String tempContent = originalText.toLowerCase();
        // 遍历每一个符合条件的字符串，设置其颜色
        int offset = 0;
        while (tempContent.length() > 0) {
            int start = tempContent.indexOf(lowerKeyword);
            if (start == -1) {
                break;
            }
            int end = start + lowerKeyword.length();

            if (end > originalText.length()) {
                end = originalText.length();
            }

            spannable.setSpan(new BackgroundColorSpan(bgColor),
                    start + offset, end + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Dropping everything up to the match end keeps matches from overlapping; offset then
            // tells how far into the original tempContent begins.
            tempContent = tempContent.substring(end);
            offset += end;
        }
        return spannable;
    }

    /**
     * Returns content cut to begin at most about one row's worth of characters before the first
     * case-insensitive keyword match, or just after a line break met first while walking back, so
     * the match lands near the top of the view. It needs non-empty content and a non-null keyword,
     * since it samples characters and lowercases the keyword.
     */
    private String ellipsizeToKeyword(TextView textView, String content) {
        if (recyclerView == null) {
            return content;
        }
        // Inner width of the list, taken as the width of one text row.
        int width = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
        Paint p = textView.getPaint();

        // 随机取几个字符估算平均字宽
        float sum = 0F;
        // The sampled positions are random, so the estimate, and with it the cut point, can differ
        // between binds of the same text.
        for (int i = 0 ; i < SAMPLE_COUNT; i++) {
            int index = (int)(Math.random() * content.length());
            sum += p.measureText(String.valueOf(content.charAt(index)));
        }

        textView.getMaxLines();

        int index = content.toLowerCase().indexOf(keyword.toLowerCase());
        float avg = sum / SAMPLE_COUNT;
        // Approximate characters per row; example: width 600 and average width 20 give 30, so with
        // the keyword at index 100 the start is 70.
        int charCount = (int)(width / avg);
        int start = index - charCount;

        String ellipsizeContent = content;

        // An index of 0 or -1 (match at the very start, or no match) leaves the text whole.
        if (index > 0) {
            // Walks back from the character before the match: reaching start cuts there, a line
            // break cuts just after it, and when start is 0 or less, reaching index 0 keeps the
            // whole text. In the example above, a line break at 85 gives the text from 86,
            // otherwise the text from 70.
            for (int i = index - 1;; i--) {
                if (i < start || i == 0) {
                    break;
                } else if (i == start) {
                    ellipsizeContent = ellipsizeContent.substring(i);

                    break;
                } else if ("\n".equals(content.substring(i, i + 1))) {
                    ellipsizeContent = ellipsizeContent.substring(i + 1);

                    break;
                }
            }
        }
        return ellipsizeContent;
    }

    /**
     * Records the length of each row before the first case-sensitive keyword match, splitting
     * lines longer than charCount into full rows, then, once at least MIN_SPAN_COUNT rows are
     * recorded, cuts leading rows off one at a time until two remain before the keyword. Example:
     * four recorded rows of lengths 10, 10, 4 and 10 cut off the first 10 and then the next 10.
     */
    private String wrapTextAroundKeyword(String content, int charCount) {
        SparseIntArray lineLengthMap = new SparseIntArray();
        String tempContent = content;
        int keywordIndex = content.indexOf(keyword);
        int lineNum = 0;
        while (tempContent.length() > 0) {
            int enterIndex = tempContent.indexOf("\n");
            if (enterIndex != -1 && keywordIndex >= enterIndex) {
                if (enterIndex > charCount) {
                    int lines = enterIndex / charCount;
                    for (int i = 0; i < lines; i ++) {
                        lineLengthMap.append(lineNum, charCount);
                        lineNum ++;
                    }
                }
                lineLengthMap.append(lineNum, enterIndex % charCount + 2);
                lineNum ++;
                tempContent = tempContent.substring(enterIndex + 2);
            } else {
                int lines = keywordIndex / charCount;
                for (int i = 0; i < lines; i ++) {
                    lineLengthMap.append(lineNum, charCount);
                    lineNum ++;
                }
                break;
            }
        }
        if (lineLengthMap.size() >= MIN_SPAN_COUNT) {
            for (int j = 0; j <= (lineLengthMap.size() - MIN_SPAN_COUNT); j++) {
                content = content.substring(lineLengthMap.get(j));
            }
        }
        return content;
    }

    public GalleryItem getItem(int position) {
        return items.get(position);
    }

    public List<GalleryItem> getItems() {
        return items;
    }

    public io.reactivex.subjects.PublishSubject<GalleryItem> getClickSubject() {
        return clickSubject;
    }

    public int indexOfItem(GalleryItem item) {
        return items.indexOf(item);
    }

    /**
     * Removes at the adapter position and animates the removal; a position outside the list throws
     * from List.remove.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Row taps (types 1, 2 and 5) also go to this listener (the date search's list).
     */
    public void setItemListener(GalleryItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * The item type at the position, which decides its span (0, 4 and 5 take a whole row).
     */
    public int getSpanType(int position) {
        return getItemViewType(position);
    }

    public void setItemClickListener(GalleryItem.GalleryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Replaces the list reference without any notify call, so the caller has to refresh the
     * adapter afterwards.
     */
    public void setItems(List<GalleryItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The GalleryItem's own type drives holder choice, binding and span size alike.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Called by note and category holders, which get this adapter as their click listener in
     * onCreateViewHolder; dropped when no itemClickListener is set.
     */
    @Override
    public void onGalleryItemMenuClickListener(int position, GalleryItem item, View view) {
        if (itemClickListener != null) {
            itemClickListener.onGalleryItemMenuClickListener(position, item, view);
        }
    }

    /**
     * Same forwarding for name taps, also dropped when itemClickListener is null.
     */
    @Override
    public void onGalleryItemNameClickListener(int position, GalleryItem item) {
        if (itemClickListener != null) {
            itemClickListener.onGalleryItemNameClickListener(position, item);
        }
    }

    /**
     * Keeps the RecyclerView for width measuring and, for a GridLayoutManager only, installs a
     * span lookup so full-row types cover the whole grid while the rest take one column.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 类型 0、4、5 占满整行
                    return GalleryAdapter.this.getItemViewType(position) != 0
                            && GalleryAdapter.this.getItemViewType(position) != 4
                            && GalleryAdapter.this.getItemViewType(position) != 5
                            ? 1 : gridLayoutManager.getSpanCount();
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Resets visibility on every bind so a recycled view is never left hidden.
        holder.itemView.setVisibility(View.VISIBLE);

        final GalleryItem galleryItem = getItem(position);
        if (holder.getItemViewType() == 1
                || holder.getItemViewType() == 2
                || holder.getItemViewType() == 5) {
            // RecyclerView reuses holders only for the same view type, so holders of other types
            // never carry this listener; the position is read at tap time so it follows later
            // removals.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickSubject.onNext(galleryItem);
                    if (itemListener != null) {
                        itemListener.onItemClick(view, holder.getAdapterPosition(), galleryItem);
                    }
                }
            });
        }
        switch (holder.getItemViewType()) {
            case 1:
                GalleryItemViewHolder itemViewHolder = (GalleryItemViewHolder) holder;
                Note note = galleryItem.getNote();

                // Highlighting runs only when keyword is non-null; otherwise the plain name is
                // shown.
                itemViewHolder.getNameView().setText(keyword == null ? note.getNoteName() : highlightKeyword(note.getNoteName()), TextView.BufferType.SPANNABLE);
                itemViewHolder.setItem(galleryItem);
                // Clears the old background before the image load and before setBackgroundImage
                // applies the note's own background.
                itemViewHolder.getImageView().setBackground(null);
                GlideApp.with(activity)
                        .load(MediaStoreUtils.getRoWritePath(note.getImageFileName()))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(itemViewHolder.getImageView());
                NoteUtils.setBackgroundImage(activity, itemViewHolder.getImageView(), note.getBgImgType(), note.getBgFileName());
                // The tag ties the menu button to this row's item.
                itemViewHolder.getPopupMenuButton().setTag(galleryItem);
                break;
            case 2:
                CategoryItemViewHolder categoryItemHolder = (CategoryItemViewHolder) holder;
                categoryItemHolder.setItem(galleryItem);
                Category category = galleryItem.getCategory();
                categoryItemHolder.getNameView().setText(category.getName());
                // Here an empty keyword also skips highlighting, while the note branch checks only
                // for null.
                categoryItemHolder.getNameView().setText(TextUtils.isEmpty(keyword) ? category.getName() : highlightKeyword(category.getName()), TextView.BufferType.SPANNABLE);
                categoryItemHolder.getCountView().setText("" + category.getCount());

                String imagePath = category.getCoverImageFileName();
                // The cover image and its background are applied only when a cover file name is
                // set.
                if (!TextUtils.isEmpty(imagePath)) {
                    categoryItemHolder.getCoverView().setBackground(null);
                    GlideApp.with(activity)
                            .load(MediaStoreUtils.getRoWritePath(imagePath))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .into(categoryItemHolder.getCoverView());
                    NoteUtils.setBackgroundImage(activity, categoryItemHolder.getCoverView(), category.getBgImgType(), category.getBgFileName());

                }
                categoryItemHolder.getMenuButton().setTag(galleryItem);
                break;
            case 0:
            case 4:
                TimelineViewHolder timelineViewHolder = (TimelineViewHolder) holder;
                // Uses the timeline's name when one is attached, otherwise the item's plain
                // content.
                timelineViewHolder.getTimelineView().setText(galleryItem.getTimeLine() != null ? galleryItem.getTimeLine().getName() : galleryItem.getContent());
                break;
            case 5:
                NoteContentViewHolder contentViewHolder = (NoteContentViewHolder) holder;
                String content = galleryItem.getContent();
                // Trims first, so highlight spans are found in the text that is actually shown.
                content = ellipsizeToKeyword(contentViewHolder.getContentView(), content);
                Spannable keywordSpan = highlightKeyword(content);
                contentViewHolder.getContentView().setText(keywordSpan);
                break;
        }
    }

    /**
     * Types 1 and 2 register this adapter for menu and name taps; any type other than 0, 1, 2, 4
     * and 5 becomes a footer.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                GalleryItemViewHolder viewHolder = new GalleryItemViewHolder(parent.getContext(), parent);
                viewHolder.setClickListener(this);
                return viewHolder;
            case 2:
                CategoryItemViewHolder categoryItemViewHolder = new CategoryItemViewHolder(parent.getContext(), parent);
                categoryItemViewHolder.setClickListener(this);
                return categoryItemViewHolder;
            case 0:
            case 4:
                return new TimelineViewHolder(parent.getContext(), parent);
            case 5:
                return new NoteContentViewHolder(parent.getContext(), parent);
            default:
                return new GalleryFooterViewHolder(parent.getContext(), parent);
        }
    }

    /**
     * With a StaggeredGridLayoutManager only the row at layout position 0 spans all columns; other
     * layout params are left alone.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null && params instanceof StaggeredGridLayoutManager.LayoutParams) {
            final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) params;
            layoutParams.setFullSpan(holder.getLayoutPosition() == 0);
        }
    }


    /**
     * The date search's listener of its list.
     */
    public interface GalleryItemListener {
        /**
         * The one method this adapter calls: on a tap of a type 1, 2 or 5 row, with the tapped
         * view and its current adapter position.
         */
        void onItemClick(View sharedView, int position, GalleryItem item);

        boolean onItemLongClick(int position, GalleryItem item);

        void onItemViewClick(View v, GalleryItem item);

        void onDownloadClick(GalleryItem item, TextView tvDownloadStart);

        void onItemUpdated(int position);
    }
}
