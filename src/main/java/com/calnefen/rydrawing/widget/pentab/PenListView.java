/*
 * A horizontal RecyclerView shows a row of pen icons: the selected icon rests raised at selectedY
 * and the others rest lowered at unselectedY. The inner adapter keeps the ordered pen list and a
 * lookup by pen type, and bind registers each holder in penViews under its pen type; all Y
 * positioning and animation code walks that map. Changing the selection slides the old icon down
 * and the new one up by slideDistance; doingAnim blocks overlapping animations, and setCurrentPens
 * updates selection state and notifies the listener. showPens plays an entrance animation from
 * expandOffset below the resting Y, and initialLayout stays true until that animation ends. A
 * press above unselectedY that misses every child is not consumed.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PenListView extends RecyclerView {

    /**
     * Both special pen IDs derive from this base, giving 101 and 102; the click handler recognises
     * them by these values.
     */
    private static final int BASE_PEN_ID = 100;
    public static final int FIRST_SPECIAL_PEN_ID = BASE_PEN_ID + 1;
    public static final int SECOND_SPECIAL_PEN_ID = FIRST_SPECIAL_PEN_ID + 1;

    private static final String TAG = "PenListView";

    private PenTabListener penTabListener;

    private PenUpDownAnimListener penUpDownAnimListener;

    /**
     * Resting Y in pixels for unselected and selected icons, loaded in loadDimens and reloaded on
     * a configuration change.
     */
    protected int unselectedY;
    protected int selectedY;

    /**
     * Always unselectedY minus selectedY, the distance each icon travels in a switch; for example
     * 57 px and 11 px give 46 px.
     */
    protected int slideDistance;

    /**
     * Extra downward offset that icons start from before the entrance animation lifts them to
     * their resting Y.
     */
    protected int expandOffset;

    private PenAdapter adapter;
    /**
     * True from beginPenAnim until finishPenAnim; animated switches and the entrance animation
     * return early while it is set.
     */
    private boolean doingAnim;
    private OnClickListener clickListener;
    private boolean firstSpecialHidden;
    private PenItem firstSpecialPen;
    private boolean secondSpecialHidden;
    private PenItem secondSpecialPen;
    private PenItem eraserPen;
    private boolean eraserHidden;
    /**
     * Set by showPens and cleared when the entrance animation ends; while set, a tap on the
     * selected pen goes to switchPens, which returns at once when both pens are the same object.
     */
    private boolean animatingIn;

    /**
     * Maps pen type to the holder currently bound to that pen. Only bound holders appear, keys are
     * pen types rather than adapter positions, and selectOrSwapPen re-keys entries when it retypes
     * a pen.
     */
    private SparseArray<PenAdapter.PenViewHolder> penViews = new SparseArray<>(10);

    /**
     * While true, bind places fresh icons expandOffset lower and switchPens adds expandOffset to
     * its start positions; it is cleared when the entrance animation ends.
     */
    private boolean initialLayout = true;

    public PenListView(Context context) {
        this(context, null);
    }

    public PenListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The two special pens and the eraser (pen type 4) are built here, but they join the
        // adapter list only through the set...Shown methods; the list itself comes from
        // getPenList.
        firstSpecialPen = new PenItem(getContext(),
                FIRST_SPECIAL_PEN_ID,
                R.drawable.note_skin_btn_home_stamp,
                R.dimen.x78,
                R.dimen.pen_item_width,
                R.dimen.pen_item_height,
                120);
        secondSpecialPen = new PenItem(getContext(),
                SECOND_SPECIAL_PEN_ID,
                R.drawable.note_skin_btn_home_stamp,
                R.dimen.x78,
                R.dimen.pen_item_width,
                R.dimen.pen_item_height,
                120);
        eraserPen = new PenItem(getContext(),
                4,
                R.drawable.note_skin_btn_home_eraser,
                0,
                R.dimen.pen_item_width,
                R.dimen.pen_item_height,
                100);

        adapter = new PenAdapter(context, getPenList());
        initLayout(context);
    }

    private PenImageView getPenImageView(View itemView) {
        return itemView.findViewById(R.id.iv_pen);
    }

    private void initLayout(Context context) {
        // Dimensions must be loaded before setAdapter, because binding reads selectedY and
        // unselectedY.
        loadDimens(context);
        LinearLayoutManager lm = new LinearLayoutManager(context);
        lm.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(lm);
        // The decoration is inserted at index 0 so that onConfigurationChanged can replace it by
        // that index.
        addItemDecoration(new PenItemDecoration(), 0);
        setAdapter(adapter);
    }

    /**
     * 添加画笔点击的回调
     */
    private void onPenClick(PenItem pen) {
        // Called for a tap on the already selected pen or on either special pen; it reports the
        // tapped pen type without changing the selection.
        if (penTabListener != null) {
            penTabListener.onPenTypeChanged(pen.penType);
        }
    }

    private void onPenSwitched(PenItem pen) {
        // Runs from setCurrentPens each time the selection moves to another pen.
        if (penTabListener != null) {
            penTabListener.onCategoryChanged(pen.penType);
        }
    }


    public void selectPenById(int penId) {
        // Selects without animation; an unknown ID falls back to the first pen in
        // selectPenInternal.
        adapter.selectPenIdAnim(penId, false);
    }

    public boolean isEraserHidden() {
        return eraserHidden;
    }

    public boolean isFirstSpecialHidden() {
        return firstSpecialHidden;
    }

    public void setSecondSpecialPenShown(boolean shown) {
        PenItem pen = secondSpecialPen;
        if (shown) {
            // A position of -1 appends the pen at the end. addPen ignores a pen type already in
            // the list, and removePen leaves the list untouched when the pen is absent; the hidden
            // flag is updated in either case.
            adapter.addPen(-1, pen);
        } else {
            adapter.removePen(pen);
        }
        secondSpecialHidden = !shown;
    }

    public void setEraserPenShown(boolean shown) {
        PenItem pen = eraserPen;
        if (shown) {
            // Position 0 puts the eraser at the front of the row, which shifts every other pen's
            // sortOrder by one.
            adapter.addPen(0, pen);
        } else {
            adapter.removePen(pen);
        }
        eraserHidden = !shown;
    }

    public void setFirstSpecialPenShown(boolean shown) {
        PenItem pen = firstSpecialPen;
        if (shown) {
            adapter.addPen(-1, pen);
        } else {
            adapter.removePen(pen);
        }
        firstSpecialHidden = !shown;
    }

    public void updateSelectedY() {
        // Moves every bound icon to its resting Y plus expandOffset, the same start point the
        // entrance animation uses, with no animation.
        for (int i = 0; i < penViews.size(); i++) {
            int key = penViews.keyAt(i);
            PenAdapter.PenViewHolder h = penViews.get(key);
            PenImageView view = h.penImage;
            Object tag = view.getTag();
            if (tag instanceof PenItem) {
                PenItem pen = (PenItem) tag;
                view.setY(pen.index + expandOffset);
            }
        }
    }

    protected void loadDimens(Context context) {
        Resources resources = context.getResources();
        // getDimensionPixelSize rounds the value, and getDimensionPixelOffset truncates it.
        unselectedY = resources.getDimensionPixelSize(R.dimen.x57);
        selectedY = resources.getDimensionPixelOffset(R.dimen.x11);
        expandOffset = resources.getDimensionPixelSize(R.dimen.x384);
        slideDistance = unselectedY - selectedY;
    }

    public void selectPenAndRefresh(int penId) {
        // Selects without animation first, so each pen's index holds its final resting Y. Then all
        // icons drop by expandOffset, and showPens lifts them back up.
        selectPenById(penId);
        updateSelectedY();
        showPens();
    }

    public boolean isPenListVisible() {
        return getVisibility() == VISIBLE;
    }

    protected int getAnimateDuration() {
        // In milliseconds, used by both Y animations and both "faction" animations of a switch;
        // the entrance animation uses its own 200 ms.
        return 240;
    }

    public int getLastPen() {
        // Returns defaultPen, which setCurrentPens sets to the pen just deselected. Before any
        // switch it is the pen that was selected when the list was set.
        return adapter.getLastPenId();
    }

    protected List<PenItem> getPenList() {
        return PenTabUtils.createDefaultPenItems(getContext());
    }

    public int getSelectedPen() {
        return adapter.getSelectedPenId();
    }

    protected void finishPenAnim() {
        // Runs when each of the two Y animations of a switch ends, so onAnimEnd can fire twice for
        // one switch.
        doingAnim = false;
        if (penUpDownAnimListener != null) {
            penUpDownAnimListener.onAnimEnd();
        }
    }

    protected void beginPenAnim() {
        doingAnim = true;
        if (penUpDownAnimListener != null) {
            penUpDownAnimListener.onAnimStart();
        }
    }

    /**
     * These hooks are empty here and run at the start and end of each icon's deselect or select
     * animation, for subclasses to override.
     */
    protected void onDeselectEnd(PenImageView penImageView) {

    }

    protected void onSelectEnd(PenImageView penImageView) {
    }

    protected void onDeselectStart(PenImageView penImageView) {

    }

    protected void onSelectStart(PenImageView penImageView) {
    }

    public void selectPenAnimated(int id) {
        // Goes through selectOrSwapPen, which may retype an existing icon in place instead of
        // moving the selection to another icon.
        adapter.selectOrSwapPen(id, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // New dimensions and a fresh decoration recompute resting Y values and left padding. The
        // view cache is set to 0 and the recycled pool is cleared so no view laid out with the old
        // values is reused; notifyDataSetChanged then rebinds every item before the cache size
        // returns to 2.
        loadDimens(getContext());
        removeItemDecorationAt(0);
        addItemDecoration(new PenItemDecoration(), 0);
        invalidateItemDecorations();
        setItemViewCacheSize(0);
        getRecycledViewPool().clear();

        adapter.notifyDataSetChanged();
        setItemViewCacheSize(2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();
        int eventX = (int) e.getX();
        int eventY = (int) e.getY();
        // Only an ACTION_DOWN above unselectedY is checked. Lower presses and every other action
        // go straight to RecyclerView; for example, a press at y=20 in the gap between two icons
        // returns false, so this view does not take the gesture.
        if (eventY < unselectedY && action == MotionEvent.ACTION_DOWN) {
            // 只有射中有效区域，才会处理action
            boolean hitVisible = false;
            Rect hitFrame = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view != null) {
                    // getHitRect gives the child's bounds in this view's coordinates, the same
                    // space as the event's x and y.
                    view.getHitRect(hitFrame);
                    if (hitFrame.contains(eventX, eventY)) {
                        hitVisible = true;
                        break;
                    }
                }
            }
            if (!hitVisible) {
                return false;
            }
        }
        return super.onTouchEvent(e);
    }

    private class PenAdapter extends Adapter<PenAdapter.PenViewHolder> {
        private PenItem defaultPen;

        private List<PenItem> pens = new LinkedList<>();

        private SparseArray<PenItem> penById = new SparseArray<>(10);

        private LayoutInflater inflater;

        /**
         * getInterpolation computes 1.125 - 2(x - 0.75)^2. It gives 0 at x=0, peaks at 1.125 at
         * x=0.75 and returns to 1.0 at x=1, so a rising icon overshoots its target by an eighth of
         * slideDistance and settles back.
         */
        private BounceInterpolator bounceInterpolator = new BounceInterpolator() {
            private float parabola(float x) {
                return 2.0f * x * x;
            }

            @Override
            public float getInterpolation(float input) {
                return 1.125f - parabola(input - 0.75f);
            }
        };
        private PenItem selectedPen;
        private OnClickListener clickHandler = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer listener gets every tap on an icon, even one that the fast-click check
                // drops.
                if (clickListener != null) {
                    clickListener.onClick(v);
                }

                if (FastClickUtils.isFastClickDefault()) {
                    return;
                }

                Object tag = v.getTag();
                if (tag instanceof PenItem) {
                    PenItem penItem = (PenItem) tag;

                    int penType = penItem.penType;
                    // Special pens only report the tap and never take the selection.
                    if (penType == FIRST_SPECIAL_PEN_ID
                            || penType == SECOND_SPECIAL_PEN_ID) {
                        onPenClick(penItem);
                        return;
                    }
                    // A tap on a pen that is not selected starts an animated switch from the
                    // current pen to it.
                    if (penItem.selected && !animatingIn) {
                        onPenClick(penItem);
                    } else {
                        switchPens(selectedPen, penItem, true, true);
                    }
                }
            }
        };

        public PenAdapter(Context context, List<PenItem> pens) {
            inflater = LayoutInflater.from(context);
            if (!ListUtils.isEmpty(pens)) {
                setPens(pens);
            }
        }

        private PenItem getFirstPen() {
            // Returns null when the list is empty.
            return ListUtils.isEmpty(pens) ? null : pens.get(0);
        }

        // 可替换的笔：直接替换其类型和图标，而不是切换到另一支笔
        private void selectOrSwapPen(int penType, boolean animated) {
            // When the requested type is not a supported pen, nothing happens. Otherwise the next
            // steps depend on whether the current selection is itself a supported pen.
            boolean selectedSwappable = PenTabUtils.isSupportedPen(selectedPen.penType);
            if (!PenTabUtils.isSupportedPen(penType)) {
                return;
            }
            if (!selectedSwappable) {
                // The selected pen is not swappable, so this loop finds the lowest supported pen
                // type among the bound holders, because SparseArray keys are kept in ascending
                // order. It yields -1 when no bound holder qualifies.
                int i = 0;
                int swappableType;
                while (true) {
                    if (i >= penViews.size()) {
                        swappableType = -1;
                        break;
                    }
                    swappableType = penViews.keyAt(i);
                    if (PenTabUtils.isSupportedPen(swappableType)) {
                        break;
                    }
                    i++;
                }
                // When that pen already has the requested type it is simply selected. Otherwise
                // its holder and pen are retyped to the requested type, re-keyed in both maps, and
                // then selected. If no holder is bound, nothing changes.
                if (swappableType == penType) {
                    PenItem pen = penById.get(swappableType);
                    switchPens(selectedPen, pen, animated, true);
                    return;
                }
                PenViewHolder holder = penViews.get(swappableType);
                if (holder != null) {
                    holder.penImage.setImageResource(PenTabUtils.penIconRes(penType));
                    penViews.remove(swappableType);
                    penViews.put(penType, holder);
                    PenItem pen = penById.get(swappableType);
                    if (pen != null) {
                        pen.penType = penType;
                        pen.setIconRes(PenTabUtils.penIconRes(penType));
                        penById.put(penType, pen);
                        penById.remove(swappableType);
                        switchPens(selectedPen, pen, animated, true);
                        return;
                    }
                }
                return;
            }
            // The selected pen is swappable, so it is retyped in place. Its icon changes, but
            // there is no slide animation and no onPenSwitched call.
            int selectedType = selectedPen.penType;
            if (selectedType != penType) {
                PenViewHolder holder = penViews.get(selectedType);
                if (holder != null) {
                    PenImageView view = holder.penImage;
                    PenItem selected = selectedPen;
                    selected.penType = penType;
                    selected.setIconRes(PenTabUtils.penIconRes(penType));
                    selectedPen.setSelectedIconRes(PenTabUtils.penIconRes(penType));
                    view.setImageResource(selectedPen.getIconRes());
                    // Both maps are re-keyed from the old type to the new type, so later lookups
                    // by the new type find this holder and this pen.
                    penViews.remove(selectedType);
                    PenListView.this.requestLayout();
                    penViews.put(penType, holder);
                    penById.put(penType, penById.get(selectedType));
                    penById.remove(selectedType);
                }
            }
        }

        @Override
        public PenAdapter.PenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = inflater.inflate(R.layout.note_pen_list_item, parent, false);
            return new PenViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(PenAdapter.PenViewHolder holder, int position) {
            PenItem pen = pens.get(position);
            // The click listener sits on the icon rather than on the item view, and the tag set in
            // bind tells the handler which pen was tapped.
            holder.penImage.setOnClickListener(clickHandler);
            holder.bind(pen);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the list is empty.
            return ListUtils.isEmpty(pens) ? 0 : pens.size();
        }

        private void setPenSelectedState(PenItem pen, boolean selected) {
            pen.selected = selected;
            // Here index holds a resting Y in pixels rather than a list position; sortOrder holds
            // the position.
            pen.index = selected ? selectedY : unselectedY;
        }

        public void addPen(int position, PenItem pen) {
            // A pen whose type is already listed is ignored, so repeated show calls do not add
            // duplicates.
            for (PenItem p : pens) {
                if (pen.penType == p.penType) {
                    return;
                }
            }
            // A newly added pen always starts unselected, at unselectedY.
            setPenSelectedState(pen, false);
            if (position >= 0) {
                // LinkedList.add throws IndexOutOfBoundsException when position is greater than
                // the list size.
                pens.add(position, pen);
            } else {
                pens.add(pen);
            }
            penById.put(pen.penType, pen);
            // Positions are renumbered after the insert, so sortOrder stays equal to list position
            // for scrollToPosition in switchPens.
            updateIndices();
            notifyDataSetChanged();
        }

        public int getLastPenId() {
            return defaultPen.penType;
        }

        public int getSelectedPenId() {
            return selectedPen.penType;
        }

        public void removePen(PenItem pen) {
            boolean removed = false;
            for (Iterator<PenItem> it = pens.iterator(); it.hasNext(); ) {
                PenItem other = it.next();
                // Pens are matched by type, but the selection check below compares object identity
                // with selectedPen.
                if (pen.penType != other.penType) {
                    continue;
                }
                it.remove();
                penById.remove(other.penType);
                if (selectedPen == pen) {
                    PenItem firstPen = getFirstPen();
                    // When the removed pen was selected, the first remaining pen is selected with
                    // animation.
                    this.selectPenId(firstPen.penType);
                }
                removed = true;
                break;
            }
            if (removed) {
                updateIndices();
                notifyDataSetChanged();
            }
        }

        private void updateIndices() {
            int i = 0;
            for (PenItem pen : pens) {
                pen.sortOrder = i++;
            }
        }

        public void selectPenId(int supportedPenIndex) {
            selectPenIdAnim(supportedPenIndex, true);
        }

        private void animateY(View view, long duration, long delay, float yFrom, float yTo) {
            animateYWithListener(view, duration, delay, yFrom, yTo, null);
        }

        private void animateYWithListener(View view, long duration, long delay, float yFrom, float yTo, AnimatorEndListener listener) {
            // ObjectAnimator drives View.setY through the "Y" property; a delay of 0 leaves the
            // start delay unset.
            ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, "Y", yFrom, yTo);
            ofFloat.setDuration(duration);
            if (delay != 0) {
                ofFloat.setStartDelay(delay);
            }
            if (listener != null) {
                ofFloat.addListener(listener);
            }
            ofFloat.start();
        }

        public void selectPenIdAnim(int supportedPenIndex, boolean animated) {
            selectPenInternal(supportedPenIndex, animated, true);
        }

        private void selectPenInternal(int supportedPenIndex, boolean animated, boolean finishNow) {
            // Any pen other than the current selection that still carries the selected flag is
            // reset first, so only one icon rests raised.
            for (PenItem pen : pens) {
                if (pen.selected && selectedPen.penType != pen.penType) {
                    setPenSelectedState(pen, false);
                }
            }
            if (selectedPen.penType == supportedPenIndex) {
                return;
            }
            // For an ID not in the list, the first pen is selected instead. For example, with pens
            // 1, 2 and 3, pen 2 selected and a request for 9, pen 1 is selected.
            PenItem target = penById.get(supportedPenIndex);
            if (target != null) {
                switchPens(selectedPen, target, animated, finishNow);
            } else {
                PenItem firstPen = getFirstPen();
                if (selectedPen.penType != supportedPenIndex) {
                    // 默认选择第一个
                    switchPens(selectedPen, firstPen, animated, finishNow);
                }
            }
        }

        public void setPens(List<PenItem> pens) {
            penById.clear();
            this.pens.clear();
            // If several pens are flagged selected, the last one in the list wins. If none is, the
            // first pen is selected; in both cases that pen also becomes defaultPen.
            this.pens.addAll(pens);
            selectedPen = null;
            int i = 0;
            for (PenItem pen : this.pens) {
                pen.sortOrder = i++;
                penById.put(pen.penType, pen);
                // This rewrites index from the existing selected flag, so each pen's resting Y
                // matches its state.
                setPenSelectedState(pen, pen.selected);
                if (pen.selected) {
                    selectedPen = pen;
                    defaultPen = pen;
                }
            }
            if (selectedPen == null) {
                selectedPen = getFirstPen();
                setPenSelectedState(selectedPen, true);
                defaultPen = selectedPen;
            }
            if (!ListUtils.isEmpty(pens)) {
                notifyDataSetChanged();
            }
        }

        private void switchPens(PenItem pen1, PenItem pen2, boolean animated, boolean finishNow) {
            if (pen1 == pen2) {
                return;
            }

            // Before the entrance animation has finished, icons sit expandOffset lower, so the
            // animation starts from there.
            int expandOffset = initialLayout ? PenListView.this.expandOffset : 0;

            // Both start positions are read before setCurrentPens swaps the indices. With
            // initialLayout false, pen1 moves from selectedY to unselectedY and pen2 from
            // unselectedY to selectedY.
            int pen1Index = pen1.index + expandOffset;
            int pen2Index = pen2.index + expandOffset;

            // The scroll aims to bring the target into view, but the target's holder can still be
            // missing; in that case only the state is updated.
            PenListView.this.scrollToPosition(pen2.sortOrder);
            if (animated) {
                // 动画是异步的，doingAnim 过程中直接返回
                if (doingAnim) {
                    LogUtils.info(TAG, "switchPens: doingAnim = " + doingAnim);
                    return;
                }

                // With finishNow, the selection state and onPenSwitched change before the
                // animation starts; otherwise they change when pen2's animation ends, or at once
                // when pen2 has no holder. Every caller in this file passes true.
                if (finishNow) {
                    setCurrentPens(pen1, pen2);
                }

                beginPenAnim();

                {
                    PenViewHolder holder1 = penViews.get(pen1.penType);
                    if (holder1 != null) {
                        final PenImageView imageView = holder1.penImage;
                        onDeselectStart(imageView);
                        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(imageView, "Y",
                                pen1Index, pen1Index + slideDistance);
                        oa1.setDuration(getAnimateDuration())
                                .addListener(new AnimatorEndListener() {
                                    @Override
                                    public void onAnimationFinished(Animator animation) {
                                        finishPenAnim();
                                        onDeselectEnd(imageView);
                                    }
                                });
                        oa1.start();
                        // "faction" runs from 1 to 0 for the deselected icon and from 0 to 1 for
                        // the selected one, matching the values bind sets for each state.
                        ObjectAnimator.ofFloat(imageView, "faction", 1f, 0f)
                                .setDuration(getAnimateDuration())
                                .start();
                    }
                }

                {
                    PenViewHolder holder2 = penViews.get(pen2.penType);
                    if (holder2 != null) {
                        final PenImageView imageView2 = holder2.penImage;
                        onSelectStart(imageView2);

                        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView2, "Y",
                                pen2Index, pen2Index - slideDistance)
                                .setDuration(getAnimateDuration());
                        objectAnimator.setInterpolator(bounceInterpolator);
                        objectAnimator.addListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationFinished(Animator animation) {
                                if (!finishNow) {
                                    setCurrentPens(pen1, pen2);
                                }
                                finishPenAnim();

                                onSelectEnd(imageView2);
                            }
                        });
                        objectAnimator.start();
                        ObjectAnimator.ofFloat(imageView2, "faction", 0f, 1f)
                                .setDuration(getAnimateDuration())
                                .start();
                    } else {
                        if (!finishNow) {
                            setCurrentPens(pen1, pen2);
                        }
                        // With no holder for pen2, the animation state is cleared at once so
                        // doingAnim cannot stay set.
                        finishPenAnim();
                    }
                }
            } else {
                // 如果view存活的话
                PenViewHolder holder1 = penViews.get(pen1.penType);
                if (holder1 != null) {
                    PenImageView image1 = holder1.penImage;
                    // Without animation, icons jump straight to their end positions, and the
                    // selection state is updated whether or not pen2 has a holder.
                    image1.setY(pen1Index + slideDistance);
                    image1.setFaction(0f);
                }
                PenViewHolder holder2 = penViews.get(pen2.penType);
                if (holder2 != null) {
                    PenImageView image2 = holder2.penImage;
                    image2.setY(pen2Index - slideDistance);
                    image2.setFaction(1f);
                    setCurrentPens(pen1, pen2);
                } else {
                    setCurrentPens(pen1, pen2);
                }
            }
        }

        private void setCurrentPens(PenItem pen1, PenItem pen2) {
            setPenSelectedState(pen1, false);
            setPenSelectedState(pen2, true);
            // The pen just left becomes defaultPen, so resetToDefault switches back to it.
            defaultPen = pen1;
            selectedPen = pen2;
            onPenSwitched(pen2);
        }

        public void resetToDefault() {
            if (defaultPen != null) {
                // resetToDefault always animates; resetToDefaultAnim lets the caller choose.
                selectPenIdAnim(defaultPen.penType, true);
            }
        }

        public void resetToDefaultAnim(boolean animated) {
            if (defaultPen != null) {
                selectPenInternal(defaultPen.penType, animated, true);
            }
        }

        public void showPensWithAnimation() {
            // 动画是异步的，如果doingAnim过程中，不立即完成，则abort
            if (doingAnim) {
                LogUtils.info(TAG, "showPensWithAnimation: doingAnim = " + doingAnim);
                return;
            }

            beginPenAnim();

            AnimatorEndListener listener = new AnimatorEndListener() {
                @Override
                public void onAnimationFinished(Animator animation) {
                    finishPenAnim();
                    animatingIn = false;
                    initialLayout = false;
                }
            };
            if (penViews.size() > 0) {
                // Each bound icon rises from index plus expandOffset to index over 200 ms, with
                // the pen's maxWidth used as its start delay in milliseconds.
                for (int i = 0; i < penViews.size(); i++) {
                    int key = penViews.keyAt(i);
                    PenViewHolder h = penViews.get(key);
                    PenImageView view = h.penImage;
                    Object tag = view.getTag();
                    if (tag instanceof PenItem) {
                        PenItem pen = (PenItem) tag;
                        // Only the icon at map index 0, the lowest pen type, carries the end
                        // listener. The flags clear when its animation ends, even if icons with
                        // longer delays are still moving.
                        AnimatorEndListener listener1 = i == 0 ? listener : null;
                        animateYWithListener(view, 200, pen.maxWidth, pen.index + expandOffset, pen.index, listener1);
                    }
                }
            } else {
                // With no bound icons, the state is cleared at once, so doingAnim and animatingIn
                // do not stay set.
                finishPenAnim();
                animatingIn = false;
                initialLayout = false;
            }
        }

        class PenViewHolder extends ViewHolder {

            PenImageView penImage;

            public PenViewHolder(View itemView) {
                super(itemView);
                penImage = getPenImageView(itemView);
            }

            public void bind(PenItem pen) {
                // A recycled holder's tag still holds the pen it last showed, and that entry is
                // removed so each holder sits under only one key in penViews.
                Object tag = penImage.getTag();
                boolean hadValidTag = false;
                if (tag != null && tag instanceof PenItem) {
                    PenItem penItem = (PenItem) tag;
                    penViews.remove(penItem.penType);
                    hadValidTag = true;
                }
                penViews.put(pen.penType, this);

                penImage.setTag(pen);

                ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) penImage.getLayoutParams();
                layoutParams.width = pen.getHeight();
                layoutParams.height = pen.getWidth();
                penImage.setLayoutParams(layoutParams);

                penImage.setFaction(pen.selected ? 1f : 0f);
                penImage.setImageResource(pen.getIconRes());

                // Recomputed from the current dimensions, so a rebind after a configuration change
                // picks up new Y values.
                pen.index = pen.selected ? selectedY : unselectedY;

                // Only a freshly inflated icon bound before the entrance animation finishes starts
                // low; recycled icons go straight to their resting Y.
                if (!hadValidTag && initialLayout) {
                    // 首次布局时先放在下方，等待入场动画
                    penImage.setY(pen.index + expandOffset);
                } else {
                    penImage.setY(pen.index);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only icons bound at this moment are updated.
        for (int i = 0; i < penViews.size(); i++) {
            int key = penViews.keyAt(i);
            PenAdapter.PenViewHolder h = penViews.get(key);
            PenImageView view = h.penImage;
            view.setEnabled(enabled);
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // The listener is stored rather than passed to super; clickHandler invokes it with the
        // tapped icon view.
        this.clickListener = l;
    }


    public void resetSelection() {
        adapter.resetToDefault();
    }

    public void refreshSelection(boolean animated) {
        adapter.resetToDefaultAnim(animated);
    }

    public void selectPen(int id) {
        adapter.selectPenId(id);
    }

    public void setPenList(List<PenItem> pens) {
        adapter.setPens(pens);
    }

    public void setPenTabListener(PenTabListener penTabListener) {
        this.penTabListener = penTabListener;
    }

    public void setPenUpDownAnimListener(PenUpDownAnimListener penUpDownAnimListener) {
        this.penUpDownAnimListener = penUpDownAnimListener;
    }

    public void showPens() {
        // animatingIn is set before the entrance animation starts, so taps during the entrance do
        // not take the selected-pen path.
        animatingIn = true;
        setVisibility(View.VISIBLE);
        adapter.showPensWithAnimation();
    }

    public void updateUnselectedY() {
        // Puts every bound icon back at its resting Y without animation, undoing the offset from
        // updateSelectedY.
        for (int i = 0; i < penViews.size(); i++) {
            int key = penViews.keyAt(i);
            PenAdapter.PenViewHolder h = penViews.get(key);
            PenImageView view = h.penImage;
            Object tag = view.getTag();
            if (tag instanceof PenItem) {
                PenItem pen = (PenItem) tag;
                view.setY(pen.index);
            }
        }
    }

    interface PenUpDownAnimListener {
        void onAnimStart();

        void onAnimEnd();
    }

    private class PenItemDecoration extends ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // The default call zeroes the offsets, so an item with no PenItem tag gets no spacing;
            // tagged items get the pen's padding on the left only.
            super.getItemOffsets(outRect, view, parent, state);
            parent.getChildAdapterPosition(view);
            PenImageView penImageView = getPenImageView(view);
            if (penImageView != null) {
                Object tag = penImageView.getTag();
                if (tag instanceof PenItem) {
                    outRect.left = ((PenItem) tag).getPadding();
                    outRect.right = 0;
                }
            }
        }
    }
}
