/*
 * Shows a list or grid of categories split by a title row (item type 5), where drags reorder the
 * rows above and below the title. Moving a row across the title changes its category type and sort
 * timestamp. A drag is started by hand, either from a long-press on a cover or, in manage mode,
 * from the first touch on it. The ItemTouchHelper callback then calls moveItem, which bubbles the
 * row along with shiftItems and swaps sort timestamps so each timestamp stays with its slot, and
 * each touched category is reported to the CategoryActionListener. The inManageMode flag is shared
 * by binding, touch handling and moves, and it controls delete buttons, masks, clicks and whether
 * moves are accepted.
 */
package com.calnefen.rydrawing.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CategoryUtils;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryManageAdapter extends GenericListAdapter<GalleryItem> {

    private static final String TAG = "CategoryManageAdapter";

    /**
     * Highest index the title row may keep after a drag ends. Further down, the row just above it
     * is moved below it, once per drag end. Example: title at 5 → moveItem(4, 5) swaps them,
     * leaving the title at 4.
     */
    public static final int PINNED_ITEM_LIMIT = 4;

    /**
     * Only setManageMode changes this, by flipping it. While it is false, onMove refuses every
     * move.
     */
    private boolean inManageMode;

    private CategoryActionListener actionListener;
    /**
     * Swipe and long-press drag are both disabled, so the only drags are the ones started by
     * startDrag in the cover listeners set in onBindViewHolder.
     */
    private ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder viewHolder,
                                          @NonNull RecyclerView.ViewHolder target) {
            if (!inManageMode) {
                return false;
            }
            final int from = viewHolder.getAdapterPosition();
            final int to = target.getAdapterPosition();
            LogUtils.info(TAG, "onMove: " + from + " --> " + to);
            // Drops onto positions 0 and 1 are refused, as are moves onto the same slot. Returning
            // true tells ItemTouchHelper that the adapter has already moved the item.
            if (to > 1 && from != to) {
                moveItem(from, to);
                return true;
            }
            return false;
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // idle state
            if (actionState == 0) {
                // Runs when the drag finishes, because ItemTouchHelper's idle action state is 0.
                final int titlePosition = findTitlePosition();
                if (titlePosition > PINNED_ITEM_LIMIT) {
                    moveItem(titlePosition - 1, titlePosition);
                }
            }
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int actionState) {
            // do nothing
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                      @NonNull RecyclerView.ViewHolder viewHolder) {
            // 15 and 3 are bit unions of ItemTouchHelper's UP (1), DOWN (2), LEFT (4) and RIGHT
            // (8). Swipe flags are 0 in both cases.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                return ItemTouchHelper.Callback.makeMovementFlags(
                        // up, down, left and right
                        15,
                        0);
            } else {
                return ItemTouchHelper.Callback.makeMovementFlags(
                        // up and down
                        3,
                        0);
            }
        }

    });


    /**
     * Starts at index 1, so index 0 is never taken as the title. Returns -1 when no type-5 item
     * exists.
     */
    private int findTitlePosition() {
        for (int i = 1; i < ListUtils.sizeOf(items); i++) {
            if (5 == items.get(i).getType()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the item at from to to by swapping adjacent neighbours one step at a time, so every
     * item in between shifts one slot toward from. When needUpdateTime is set and a listener
     * exists, each step also reports the neighbour being passed and swaps the two sort timestamps.
     * Timestamps therefore stay with slots rather than with categories. Example: from 2 to 4 swaps
     * (2,3) then (3,4), and the item from 2 ends at 4 holding the timestamp that slot 4 had.
     */
    private void shiftItems(final int from, final int to, final boolean needUpdateTime) {
        int i = from;
        if (from < to) {
            for (i = from; i < to; i++) {
                if (needUpdateTime && actionListener != null) {
                    actionListener.onCategoryReordering(items.get(i + 1).getCategory());

                    long temp;
                    temp = items.get(i).getCategory().getSortTimeStamp();
                    items.get(i).getCategory().setSortTimeStamp(
                            items.get(i + 1).getCategory().getSortTimeStamp());
                    items.get(i + 1).getCategory().setSortTimeStamp(temp);
                }
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (i = from; i > to; i--) {
                if (needUpdateTime && actionListener != null) {
                    actionListener.onCategoryReordering(items.get(i - 1).getCategory());

                    long temp;
                    temp = items.get(i).getCategory().getSortTimeStamp();
                    items.get(i).getCategory().setSortTimeStamp(
                            items.get(i - 1).getCategory().getSortTimeStamp());
                    items.get(i - 1).getCategory().setSortTimeStamp(temp);
                }
                Collections.swap(items, i, i - 1);
            }
        }
    }

    /**
     * Reports the moved category first, then handles three cases. When there is no title (-1),
     * every move counts as below the title. A single notifyItemMoved covers the whole step,
     * because the shifts in between match that one move.
     */
    private void moveItem(final int from, final int to) {
        if (actionListener != null) {
            actionListener.onCategoryReordering(items.get(from).getCategory());
        }

        final int titlePosition = findTitlePosition();
        final boolean aboveTitle = (from < titlePosition && to < titlePosition);
        final boolean belowTitle = (from > titlePosition && to > titlePosition);

        // If both ends are on the same side of the title, the move is a plain shift with timestamp
        // swaps.
        if (aboveTitle || belowTitle) {
            shiftItems(from, to, true);
        } else if (from < to) {
            // from above the title to below title
            shiftItems(from, titlePosition, false);
            // After the untimed shift, the title sits at titlePosition - 1 and the moved row at
            // titlePosition. A favourite crossing down then gets category type 3 and the current
            // time, and continues on to to with timestamp swaps. Example: title at 3, from 1, to 5
            // → the row goes to 3 and the title to 2, then the row shifts from 3 to 5.
            final Category moveFavToCustomTitle = items.get(titlePosition).getCategory();
            if (moveFavToCustomTitle.isFavorite()) {
                moveFavToCustomTitle.setCategoryType(3);
                moveFavToCustomTitle.setSortTimeStamp(System.currentTimeMillis());
            }
            if (titlePosition < to) {
                shiftItems(titlePosition, to, true);
            }
        } else {
            // from below the title to above title
            final Category category = items.get(from).getCategory();
            // Read before shifting, while this is still the row just above the title. A default
            // neighbour gives the current time; otherwise the moved row gets one less than the
            // neighbour's timestamp.
            final Category lastFavorite = items.get(titlePosition - 1).getCategory();
            final long newTime = lastFavorite.isDefault() ?
                       System.currentTimeMillis() : lastFavorite.getSortTimeStamp() - 1;

            shiftItems(from, titlePosition, false);

            // After the untimed shift, the moved row sits at titlePosition and the title at
            // titlePosition + 1. The row then continues up to to with timestamp swaps.
            category.setCategoryType(2);
            category.setSortTimeStamp(newTime);

            if (titlePosition > to) {
                shiftItems(titlePosition, to, true);
            }
        }

        notifyItemMoved(from, to);
    }

    @Override
    public void setItems(List<GalleryItem> items) {
        // Copies into a new ArrayList, so swaps and removals made here never change the caller's
        // list.
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    @Override
    public void replaceItems(List<GalleryItem> newItems) {
        // The diff has to be computed while items still holds the old list. setItems then installs
        // the new list before the updates are dispatched, so the counts RecyclerView asks for
        // already match. detectMoves is true, so reordered rows animate as moves.
        GalleryDiffCallback setDiffUtil = new GalleryDiffCallback(items, newItems);
        androidx.recyclerview.widget.DiffUtil.DiffResult diffResult =
                androidx.recyclerview.widget.DiffUtil.calculateDiff(setDiffUtil, true);
        setItems(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Linear scan that skips items without a category and returns -1 when nothing matches. uuid
     * must be non-null once any item has a category, since equals is called on it.
     */
    public int indexOfUuid(final String uuid) {
        for (int i = 0; i < ListUtils.sizeOf(items); i++) {
            Category category = items.get(i).getCategory();
            if (category != null && uuid.equals(category.getUuid())) {
                return i;
            }
        }
        return -1;
    }

    public boolean isInManageMode() {
        return inManageMode;
    }

    public void removeAt(int position) {
        // Changes only the list and sends no notification; the matching notify call is left to the
        // caller.
        items.remove(position);
    }

    public void setActionListener(CategoryActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void toggleManageMode() {
        // Always asks for a full rebind. The long-press path instead calls setManageMode(false)
        // and refreshes the rows itself.
        setManageMode(true);
    }

    /**
     * Flips the mode on every call whatever the argument. The argument only decides whether all
     * rows are rebound, and the listener hears the new mode either way.
     */
    public void setManageMode(boolean notify) {
        inManageMode = !inManageMode;
        if (notify) {
            notifyDataSetChanged();
        }

        if (actionListener != null) {
            actionListener.onManageModeChanged(inManageMode);
        }
    }

    public void setItemAt(int index, GalleryItem item) {
        // Also sends no notification.
        items.set(index, item);
    }

    @Override
    public int getItemCount() {
        return ListUtils.sizeOf(items);
    }

    @Override
    public int getItemViewType(final int position) {
        // The GalleryItem type doubles as the view type; onCreateViewHolder and the span lookup
        // both rely on it.
        return items.get(position).getType();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);

        RecyclerView.LayoutManager manager =  recyclerView.getLayoutManager();
        // In a grid, type-2 items take 1 span and every other type takes 4.
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager)manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = CategoryManageAdapter.this.getItemViewType(position);
                    return (viewType == 2) ? 1 : 4;
                }
            });
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int rawPosition) {
        if (holder instanceof ManageCategoryViewHolder) {
            // Uses the holder's adapter position instead of rawPosition, and the listeners below
            // re-read it at event time, so callbacks follow the row after drags move it.
            final int position = holder.getAdapterPosition();
            final ManageCategoryViewHolder manageViewHolder = (ManageCategoryViewHolder)holder;
            final Category category = getItem(position).getCategory();

            manageViewHolder.nameView.setText(category.getName());
            if (category.isDefault()) {
                manageViewHolder.nameView.setTextColor(
                        holder.itemView.getContext().getResources().getColor(R.color
                                                                              .color_33000000));
            } else {
                manageViewHolder.nameView.setTextColor(
                        holder.itemView.getContext().getResources().getColor(R.color
                                                                              .black));
            }

            manageViewHolder.coverView.setBackgroundResource(CategoryUtils.getCoverResId(getItem(position).getCategory().getCoverId()));
            // Default categories are greyed out, masked in manage mode, and can be neither dragged
            // nor deleted.
            manageViewHolder.maskView.setVisibility(category.isDefault() && isInManageMode() ?
                    View.VISIBLE : View.GONE);

            manageViewHolder.coverView.setOnLongClickListener(v -> {
                int pos = manageViewHolder.getAdapterPosition();
                // Only non-default type-2 rows can start a drag. Entering manage mode here uses
                // setManageMode(false) and refreshes every row except pos in two ranges, so the
                // holder about to be dragged is not rebound; its delete button is shown directly
                // instead. Example: 6 rows, pos 2 → ranges (0,2) and (3,3).
                if (items.get(pos).getType() == 2 &&
                            !items.get(pos).getCategory().isDefault()) {
                    if (!isInManageMode()) {
                        setManageMode(false);
                        notifyItemRangeChanged(0, pos);
                        int totalCount = ListUtils.sizeOf(items);
                        if (pos < totalCount - 1) {
                            notifyItemRangeChanged(pos + 1, totalCount - pos - 1);
                        }
                    }
                    manageViewHolder.deleteButton.setVisibility(View.VISIBLE);

                    if (touchHelper != null) {
                        Analytics.getInstance().onCategoryDragStarted();
                        touchHelper.startDrag(manageViewHolder);
                    }
                }
                return true;
            });

            manageViewHolder.coverView.setOnTouchListener((v, event) -> {
                // In manage mode a drag starts on ACTION_DOWN without waiting for a long press.
                // Returning true consumes the touch, so the cover's click and long-click handlers
                // do not run in manage mode, and default rows swallow it without dragging.
                if (isInManageMode() && MotionEvent.ACTION_DOWN == event.getAction()) {
                    int position1 = manageViewHolder.getAdapterPosition();
                    if (items.get(position1).getCategory().isDefault()) {
                        return true;
                    }

                    if (touchHelper != null) {
                        touchHelper.startDrag(manageViewHolder);
                    }

                    return true;
                }

                return false;
            });

            manageViewHolder.coverView.setOnClickListener(v -> {
                // Debounced through FastClickUtils. In manage mode taps do nothing; outside it
                // they report the position as an item click.
                if (FastClickUtils.isFastClickDefault()) {
                    return;
                }
                if (actionListener != null) {
                    final int pos = manageViewHolder.getAdapterPosition();
                    if (!isInManageMode()) {
                        actionListener.onItemClick(pos);
                    }
                }
            });
            manageViewHolder.deleteButton.setVisibility(
                    category.isDefault() || !isInManageMode() ? View.GONE : View.VISIBLE);
            manageViewHolder.deleteButton.setOnClickListener(v -> {
                // The position is read at click time, so the listener gets the row's current index
                // after any moves.
                int position12 = manageViewHolder.getAdapterPosition();
                Category categoryForDeletion = items.get(position12).getCategory();
                if (actionListener != null) {
                    actionListener.onDeleteClick(categoryForDeletion, position12);
                }
            });
        } else if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleHolder = (TitleViewHolder)holder;
            final int position = holder.getAdapterPosition();
            // setText resets the title, so the manage-mode hint is appended at most once per bind.
            titleHolder.titleView.setText(items.get(position).getContent());

            if (isInManageMode()) {
                // The hint gets a fixed ARGB colour and a 30-pixel size, since AbsoluteSizeSpan's
                // int constructor takes pixels.
                final String sortString =
                        AppGlobals.getAppContext().getResources().getString(R.string.notebook_sort_drag);
                SpannableString ss = new SpannableString(sortString);
                ss.setSpan(new ForegroundColorSpan(0x64000000), 0, sortString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new AbsoluteSizeSpan(30), 0, sortString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleHolder.titleView.append(ss);
            }
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {
        // Type 5 gets a TitleViewHolder and every other type a ManageCategoryViewHolder; the title
        // layout is inflated before the check in both cases.
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final TitleViewHolder titleViewHolder = new TitleViewHolder(
                inflater.inflate(R.layout.note_simple_title, parent, false));

        if (viewType == 5) {
            return titleViewHolder;
        }

        final RecyclerView.ViewHolder holder = new ManageCategoryViewHolder(
                inflater.inflate(R.layout.note_rv_holder_all_category, parent, false));
        return holder;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Releases the touch helper from the RecyclerView it was attached to in
        // onAttachedToRecyclerView.
        touchHelper.attachToRecyclerView(null);
    }


    /**
     * onCategoryReordering fires for each category a drag step moves or passes. onDeleteClick
     * receives the category and its current position, and onManageModeChanged receives the new
     * flag after every flip.
     */
    public interface CategoryActionListener extends OnItemClickListener {
        void onCategoryReordering(Category category);

        void onDeleteClick(Category deleteTarget, int position);

        void onManageModeChanged(boolean manageMode);

        void onCategoryChecked(Category category);
    }

    /**
     * Holder for the type-5 title row; onBindViewHolder fills its text view.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * Holds the cover, name, mask and delete views of a category cell. The adapter reads these
     * private fields directly, which Java allows because they belong to its own inner class.
     */
    public class ManageCategoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverView;
        private TextView nameView;
        private ImageView maskView;
        private View deleteButton;

        public ManageCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.coverView = itemView.findViewById(R.id.iv_cover);
            this.nameView = itemView.findViewById(R.id.tv_name);
            this.maskView = itemView.findViewById(R.id.iv_mask);
            this.deleteButton = itemView.findViewById(R.id.iv_delete);
        }
    }


}
