/*
 * Builds a vertical panel with two horizontal lists: category titles from StampData.categories
 * above stickers from StampData.stickers. The two lists stay in step both ways. When the sticker
 * list stops scrolling, the title of the first visible sticker's category is selected, and tapping
 * a title scrolls the stickers to that category's first entry. Tapping a sticker reports an add,
 * import or stamp choice to the PanelListener, according to the sticker's action. The sticker data
 * is static, shared by all panels, and tied to categories by id.
 */
package com.calnefen.rydrawing.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class StampChoosePanel extends LinearLayout {
    /**
     * Category ids are matched against StickerItem.getCategory; StampData holds categories only
     * for CATEGORY_HOT and CATEGORY_BG.
     */
    public static final int CATEGORY_HOT = 1;
    public static final int CATEGORY_STAMP = 2;
    public static final int CATEGORY_BG = 3;
    /**
     * Sticker actions: TYPE_ADD and TYPE_IMPORT have their own listener callbacks, and any other
     * action, such as TYPE_BG, goes to onStampSelected.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_IMPORT = 1;
    public static final int TYPE_STAMP = 2;
    public static final int TYPE_BG = 3;
    public static final boolean DEBUG = false;

    private RecyclerView titleList;
    private RecyclerView stampList;

    private TitleAdapter titleAdapter;
    private StickerAdapter stampAdapter;

    public StampChoosePanel(Context context) {
        this(context, null);
    }

    public StampChoosePanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StampChoosePanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StampChoosePanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Inflates the layout into this panel and wires both lists; note_stamp_choose_panel must
     * provide the titleList and stampList ids.
     */
    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.note_stamp_choose_panel, this, true);

        titleList = findViewById(R.id.titleList);
        titleList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false));
        // Both adapters receive the static lists themselves, so the scroll and click handlers
        // below can index StampData directly with adapter positions.
        titleAdapter = new TitleAdapter(context, StampData.categories);
        titleList.setAdapter(titleAdapter);
        titleList.addItemDecoration(new TitleSpacingDecoration(context));

        stampList = findViewById(R.id.stampList);
        stampList.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false));
        stampAdapter = new StickerAdapter(context, StampData.stickers);
        stampList.setAdapter(stampAdapter);
        stampList.addItemDecoration(new StickerSpacingDecoration(context));

        stampList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                // 0 is RecyclerView.SCROLL_STATE_IDLE.
                if (newState == 0) {
                    // once scrolling stops, select the title of the first visible sticker's category
                    int firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstVisibleItem == RecyclerView.NO_POSITION) {
                        // When no item is fully visible, the first partly visible item is used
                        // instead.
                        firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    }
                    StickerItem item = StampData.stickers.get(firstVisibleItem);
                    int titleIndex;
                    // Linear search by category id. If nothing matches, titleIndex ends equal to
                    // the size and the selection is left as it was. Example: when the first
                    // visible sticker is at position 2, a background sticker, the loop stops at
                    // index 1 and that title is selected.
                    for (titleIndex = 0; titleIndex < StampData.categories.size(); titleIndex++) {
                        StampCategory category = StampData.categories.get(titleIndex);
                        if (item.getCategory() == category.getId()) {
                            break;
                        }
                    }
                    if (titleIndex < StampData.categories.size()) {
                        titleAdapter.setSelectedIndex(titleIndex);
                    }
                }

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int i, int i1) {
                super.onScrolled(recyclerView, i, i1);
            }
        });
    }

    public void setPanelListener(PanelListener listener) {
        this.listener = listener;
    }

    private PanelListener listener;

    public interface PanelListener {
        void onAddClicked();

        void onImportClicked();

        void onStampSelected(StickerItem o);
    }

    private class TitleAdapter extends RecyclerView.Adapter<TitleViewHolder> {

        private Context context;
        private LayoutInflater inflater;

        /**
         * Starts at 0, so the first title shows as selected before any scroll or click.
         */
        private int selectedIndex;

        private List<StampCategory> categories;

        TitleAdapter(Context context, List<StampCategory> categories2) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.categories = categories2;
        }

        @NonNull
        @Override
        public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.note_stamp_title, parent, false);
            return new TitleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TitleViewHolder holder, int position) {
            StampCategory item = categories.get(position);
            holder.titleView.setText(item.getNameResId());
            // Selection is shown through the view's selected state, which the title layout can
            // style.
            holder.titleView.setSelected(position == selectedIndex);
        }

        /**
         * Ignores a repeat of the current index. Otherwise it refreshes every title, because both
         * the old and the new selected rows must redraw.
         */
        public void setSelectedIndex(int index) {
            if (selectedIndex == index) {
                return;
            }

            selectedIndex = index;
            notifyDataSetChanged();

        }

        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(categories);
        }

    }

    private class TitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            titleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder is no longer tied to a row, so the click is ignored.
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // The adapter position indexes StampData.categories directly, the same list the
            // adapter shows.
            StampCategory category2 = StampData.categories.get(pos);

            titleAdapter.setSelectedIndex(pos);

            // Reused as the search result: -1 equals RecyclerView.NO_POSITION and stays so when no
            // sticker has this category.
            pos = -1;

            // scroll the sticker list to the first sticker of the clicked category
            for (int i = 0; i < StampData.stickers.size(); i++) {
                StickerItem item1 = StampData.stickers.get(i);
                if (item1.getCategory() == category2.getId()) {
                    pos = i;
                    break;
                }
            }

            // Example: tapping the background title finds its first sticker at index 2.
            // scrollToPosition only brings that sticker into view, while
            // scrollToPositionWithOffset(2, 0) aligns it to the start edge.
            if (pos != RecyclerView.NO_POSITION) {
                stampList.scrollToPosition(pos);
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) stampList.getLayoutManager();
                linearLayoutManager.scrollToPositionWithOffset(pos, 0);
            }
        }
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerViewHolder> {

        private static final int TYPE_ZERO = 0;
        private static final int TYPE_ONE = 1;
        private static final int TYPE_TWO = 2;

        private LayoutInflater inflater;
        private List<StickerItem> stickers;

        public StickerAdapter(Context context, List<StickerItem> stickers) {
            this.inflater = LayoutInflater.from(context);
            this.stickers = stickers;
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every view type gets the same sticker layout.
            View view = inflater.inflate(R.layout.note_stamp_sticker, parent, false);
            return new StickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
            StickerItem item = stickers.get(position);
            holder.imageView.setImageResource(item.getImageResId());
            // The item is stored as the image's tag, so the click handler can read it back without
            // looking up a position.
            holder.imageView.setTag(item);
        }

        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(stickers);
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case TYPE_ONE:
                    return TYPE_TWO;
                case TYPE_ZERO:
                    return TYPE_ONE;
                default:
                    return TYPE_ZERO;
            }
        }
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;

        public StickerViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.ivSticker);
            setupClickListener();

        }

        private void setupClickListener() {
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            Object object = v.getTag();
            StickerItem tag = null;
            if (object != null) {
                tag = (StickerItem) object;
                // With the built-in data, the first two hot stickers trigger onAddClicked and
                // onImportClicked, and the ten background stickers go to onStampSelected.
                if (tag.getAction() == TYPE_ADD) {
                    listener.onAddClicked();
                } else if (tag.getAction() == TYPE_IMPORT) {
                    listener.onImportClicked();
                } else {
                    listener.onStampSelected(tag);
                }
            }
        }
    }

    class TitleSpacingDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        TitleSpacingDecoration(Context context) {
            this.margin = context.getResources().getDimensionPixelOffset(R.dimen
                    .note_stamp_sticker_margin);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull
                RecyclerView parent, @NonNull RecyclerView.State state) {
            // Only a leading gap before each title.
            outRect.set(margin, 0, 0, 0);
        }
    }

    class StickerSpacingDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        StickerSpacingDecoration(Context context) {
            this.margin = context.getResources().getDimensionPixelOffset(R.dimen
                    .note_stamp_sticker_margin);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull
                RecyclerView parent, @NonNull RecyclerView.State state) {
            // A gap before each sticker plus equal top and bottom gaps, all taken from the same
            // dimension the titles use.
            outRect.set(margin, margin, 0, margin);
        }
    }

    /**
     * Category record: its id is the value stickers carry in their category field, and nameResId
     * is the string shown as its title.
     */
    public static class StampCategory {

        private int id;

        private int nameResId;

        public StampCategory(int id, @StringRes int nameResId) {
            this.id = id;
            this.nameResId = nameResId;
        }

        public int getNameResId() {
            return nameResId;
        }

        public int getId() {
            return id;
        }

        public void setNameResId(@StringRes int nameResId) {
            this.nameResId = nameResId;
        }

        public void setId(int id) {
            this.id = id;
        }

    }

    /**
     * Static data shared by every panel and filled once when the class loads: 2 categories and 12
     * stickers. Stickers are listed category by category, so the first match in the title-click
     * search is where that category's run begins.
     */
    public static class StampData {
        public static List<StampCategory> categories = new ArrayList<>(16);
        public static List<StickerItem> stickers = new ArrayList<>(64);

        static {
            categories.add(new StampChoosePanel.StampCategory(CATEGORY_HOT,
                    R.string.stamp_category_hot));
            categories.add(new StampChoosePanel.StampCategory(CATEGORY_BG,
                    R.string.stamp_category_bg));

            // The add and import entries carry index -1; their action, not their image, decides
            // what a tap does.
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_HOT,
                    TYPE_ADD, -1, R.drawable.stamp_category_custom1));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_HOT,
                    TYPE_IMPORT, -1, R.drawable.stamp_category_custom2));

            // The third argument is stored as the item's index, read back through getIndex, and
            // its values are not in the same order as the drawables listed with them.
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 5, R.drawable.item_paper_drawing_0));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 8, R.drawable.item_paper_drawing_8));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 9, R.drawable.item_paper_drawing_9));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 0, R.drawable.item_paper_drawing_1));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 1, R.drawable.item_paper_drawing_2));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 2, R.drawable.item_paper_drawing_3));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 3, R.drawable.item_paper_drawing_4));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 4, R.drawable.item_paper_drawing_5));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 6, R.drawable.item_paper_drawing_6));
            stickers.add(new StampChoosePanel.StickerItem(CATEGORY_BG,
                    TYPE_BG, 7, R.drawable.item_paper_drawing_7));
        }

    }

    /**
     * Sticker entry: category links it to a StampCategory id, action selects the tap callback, and
     * imageResId is the picture bound into the list.
     */
    public static class StickerItem {
        private int category;
        private int action;
        private int index;
        private int imageResId;
        /**
         * Only set through setName; neither constructor fills it.
         */
        private String name;

        /**
         * Shorter form that stores an index of 0.
         */
        public StickerItem(int category, int action, int imageResId) {
            this(category, action, 0, imageResId);
        }

        public StickerItem(int category, int action, int index, int imageResId) {
            this.category = category;
            this.action = action;
            this.index = index;
            this.imageResId = imageResId;
        }

        public int getCategory() {
            return category;
        }

        public String getName() {
            return name;
        }

        public int getAction() {
            return action;
        }

        public int getImageResId() {
            return imageResId;
        }

        public int getIndex() {
            return index;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public void setImageResId(int imageResId) {
            this.imageResId = imageResId;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }
}
