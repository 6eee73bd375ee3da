/*
 * Pager adapter for the gallery's category carousel, with two extra pages before the categories
 * and two after them. Its pages are a placeholder, each category and an add page. The first and
 * last pager positions are wrap-around copies of the add page and the placeholder, and the
 * position helpers translate between pager positions, virtual positions and list indexes.
 * instantiateItem builds each page and tags its cover with either a Category or an Integer virtual
 * position. The shared click handler uses that tag to choose which OnCategoryClickListener
 * callback to call. Live pages are kept by pager position so setCoverBitmap can update them in
 * place.
 */
package com.calnefen.rydrawing.ui.home.gallery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CategoryUtils;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.widget.coverview.CoverView;

import java.util.ArrayList;
import java.util.List;

public class CategoryPagerAdapter extends PagerAdapter {

    /**
     * Callbacks for taps on the pages; a null listener makes every tap a no-op.
     */
    interface OnCategoryClickListener {

        void onCategoryClick(CoverView cover, Category category);

        void onAddClick();

        void onPlaceholderClick();

        void onCategorySettingsClick(Category category);
    }

    /**
     * Also the offset between a list index and its pager position, for example index 0 is pager
     * position 2.
     */
    private static final int PADDING = 2;//Item views in front of the category list

    /**
     * Holds a copy of the list passed to setData, so later changes to the caller's list do not
     * reach the adapter.
     */
    private List<Category> categories = new ArrayList<>(10);
    private LayoutInflater inflater;
    private OnCategoryClickListener listener;
    /**
     * Keyed by real pager position, not virtual position; entries are added in instantiateItem and
     * removed in destroyItem.
     */
    private SparseArray<View> viewsByPosition;
    /**
     * Drawn on placeholder pages; null until setCoverBitmap is called.
     */
    private Bitmap coverBitmap;

    public CategoryPagerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        viewsByPosition = new SparseArray<>();
    }

    public void setData(List<Category> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // With 3 categories: getCategoryPageCount is 5, so the pager has 7 positions, 0 to 6.
        return getCategoryPageCount() + PADDING;  //Add two item view
    }

    /**
     * 0 wraps around to the add position
     * 1 is the placeholder
     * 2 to size + 1 are category list positions
     * size + 2 is the add position
     * size + 3 wraps around to the placeholder
     */
    public boolean isCategoryPosition(int position) {
        // Half-open range: with 3 categories, positions 2, 3 and 4 are categories and 5 is the add
        // page.
        return position >= getPadding() && position < ListUtils.sizeOf(categories) + PADDING;
    }

    public int toCategoryIndex(int position) {
        if (isCategoryPosition(position)) {
            // Returns a list index, for example pager position 3 gives index 1; any other position
            // gives -1.
            return position - PADDING;
        }
        return -1;
    }

    public boolean isDefaultCategory(int position) {
        if (isCategoryPosition(position)) {
            // Non-category positions answer false without touching the list.
            return categories.get(toCategoryIndex(position)).isDefault();
        }
        return false;
    }

    public boolean isPlaceholderPosition(int position) {
        return position == 1;
    }

    public int getPadding() {
        return PADDING;
    }

    public int getPagerPosition(int position) {
        // Inverse of toCategoryIndex: list index 0 gives pager position 2.
        return position + PADDING;
    }

    public int getCategoryPosition(Category category) {
        // Returns a list index, not a pager position, found with equals; -1 when the category is
        // absent.
        return categories.indexOf(category);
    }

    public Category getCategory(int position) {
        // Takes a list index; pass pager positions through toCategoryIndex first.
        return categories.get(position);
    }

    public boolean isAddPosition(int position) {
        // Takes a virtual position: with 3 categories only 5 matches, while the wrap copy at 0
        // must first go through wrapPosition.
        return position == ListUtils.sizeOf(categories) + PADDING;
    }

    public int getCategoryPageCount() {
        return ListUtils.sizeOf(categories) + PADDING;
    }

    public int getPreviousPosition(int position) {
        if (position == 0) {
            // From the leading copy at 0 it goes to the last category page: with 3 categories, 5 -
            // 1 = 4. The trailing copy goes back to 0.
            return getCategoryPageCount() - 1;
        } else if (position == getCount() - 1) {
            return 0;
        }
        return position - 1;
    }

    /**
     * Maps the two wrap copies onto the real pages they mirror: with 3 categories (7 positions), 0
     * gives 5 (add) and 6 gives 1 (placeholder); other positions are unchanged.
     */
    public int wrapPosition(int position) {
        if (position == 0) {
            return getCount() - 2;
        } else if (position == getCount() - 1) {
            return 1;
        }
        return position;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new view is inflated for every page, so each page gets its own ViewHolder and
        // listeners.
        View view = inflater.inflate(R.layout.note_gallery_category_item, null, false);

        ViewHolder holder = (ViewHolder) view.getTag();
        // Creates the holder only when the view has no tag yet, then stores it as the tag.
        if (holder == null) {
            holder = new ViewHolder();
            holder.cover = view.findViewById(R.id.iv_category_cover);
            holder.settingsButton = view.findViewById(R.id.iv_category_settings);
            view.setTag(holder);
        }

        //Circulatory item view need position mapping
        int virtualPosition = position;
        // Same mapping as wrapPosition, so the wrap copies render the page they mirror.
        if (position == getCount() - 1) {
            virtualPosition = 1;
        } else if (position == 0) {
            virtualPosition = getCount() - 2;
        }

        //Category item view
        if (isCategoryPosition(virtualPosition)) {
            Category category = categories.get(toCategoryIndex(virtualPosition));

            holder.cover.setContentVisibility(View.VISIBLE);
            holder.cover.setCoverImageResource(CategoryUtils.getGalleryCoverResId(category.getCoverId()));
            holder.cover.setCoverScaleType(ImageView.ScaleType.FIT_XY);
            holder.cover.setContentImageResource(R.drawable.category_cover_content);
            // The Category tag makes the cover click go to onCategoryClick.
            holder.cover.setTag(category);

            holder.settingsButton.setVisibility(View.VISIBLE);
            holder.settingsButton.setTag(category);
        } else if (isAddPosition(virtualPosition)) { // Add category view
            holder.cover.setCoverImageResource(R.drawable.category_add);
            holder.cover.setCoverScaleType(ImageView.ScaleType.FIT_XY);
            holder.cover.setContentVisibility(View.INVISIBLE);
            // An Integer tag holding the virtual position; the click handler checks it with
            // isAddPosition.
            holder.cover.setTag(virtualPosition);

            holder.settingsButton.setVisibility(View.GONE);
            holder.settingsButton.setTag(null);
        } else if (isPlaceholderPosition(virtualPosition)) { //Placeholder view
            // Uses whatever bitmap is current, so pages built after setCoverBitmap already show
            // it.
            holder.cover.setCoverImageResource(coverBitmap);
            holder.cover.setContentImageResource(R.drawable.item_background_gallery_base);
            holder.cover.setCoverScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.cover.setContentVisibility(View.VISIBLE);

            holder.settingsButton.setVisibility(View.GONE);
            // Only the virtual position 1 reaches this branch, and the click handler maps it to
            // onPlaceholderClick.
            holder.cover.setTag(virtualPosition);
        }

        bindClickListeners(holder);
        container.addView(view);
        // Stored under the real position, so the wrap copy of the placeholder sits at getCount() -
        // 1, not at 1.
        viewsByPosition.put(position, view);
        return view;
    }

    public void setCoverBitmap(Bitmap cover) {
        this.coverBitmap = cover;
        // Both getCount() - 1 and 1 render the placeholder, so each live copy gets the new bitmap.
        // Positions not instantiated yet return null and are skipped.
        View addView = getViewAt(getCount() - 1);
        View emptyView = getViewAt(1);

        if (addView != null) {
            CoverView cover1 = addView.findViewById(R.id.iv_category_cover);
            cover1.setCoverImageResource(coverBitmap);
        }

        if (emptyView != null) {
            CoverView cover2 = emptyView.findViewById(R.id.iv_category_cover);
            cover2.setCoverImageResource(coverBitmap);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        // Removing the entry keeps getViewAt from returning a view that has left the container.
        viewsByPosition.remove(position);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    public static class ViewHolder {
        CoverView cover;
        ImageView settingsButton;
    }

    private void bindClickListeners(ViewHolder holder) {
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // The tag type set in instantiateItem chooses the callback; a missing or other tag
                // does nothing.
                if (tag instanceof Category) {
                    if (listener != null) {
                        listener.onCategoryClick((CoverView) v, (Category) tag);
                    }
                } else if (tag instanceof Integer) {
                    int position = (int) tag;
                    if (isAddPosition(position)) {
                        if (listener != null) {
                            listener.onAddClick();
                        }
                    } else if (isPlaceholderPosition(position)) {
                        if (listener != null) {
                            listener.onPlaceholderClick();
                        }
                    }
                }
            }
        });

        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that FastClickUtils reports as too fast are dropped before reaching the
                // listener.
                if (FastClickUtils.isFastClickDefault()) {
                    return;
                }
                Category category = (Category) v.getTag();
                if (listener != null) {
                    listener.onCategorySettingsClick(category);
                }
            }
        });
    }

    public
    @Nullable
    View getViewAt(int position) {
        // Returns null for positions that are not currently instantiated.
        return viewsByPosition.get(position);
    }
}
