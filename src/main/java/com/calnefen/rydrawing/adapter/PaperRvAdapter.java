/*
 * Shows a horizontal row of paper images where the selected one sits raised at translationY 0 and
 * the others are lowered by the x43 dimension, with the last position always a more-paper cell
 * that shows no image. Selection changes either by a tap in PaperViewHolder.onClick or by
 * animateToPosition; both scroll the choice toward the center and run 300 ms translation
 * animations on the old and new holders. The shared animating flag blocks taps while such an
 * animation runs, and onBindViewHolder reads selectedPosition so rows rebound off screen get the
 * right height.
 */
package com.calnefen.rydrawing.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;

import java.util.List;

public class PaperRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PaperRvAdapter";

    /**
     * View types: every position but the last is a paper, and the last is the more cell.
     */
    public static final int TYPE_CHANGE_PAPER = 0;
    public static final int TYPE_MORE_PAPER = 1;

    /**
     * Index of the raised paper; starts at 0.
     */
    private int selectedPosition;

    private List<Integer> papers;

    private Context context;

    private LayoutInflater inflater;

    private RecyclerView recyclerView;

    //正在动画
    private boolean animating;

    private OnItemClickListener itemClickListener;

    public PaperRvAdapter(Context context, List<Integer> papers) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.papers = papers;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Selects a position from code: the scroll is posted to the main handler so it runs later
     * rather than inside this call, with an offset that centers an item of width x293; example:
     * list width 1000 and x293 at 300 give offset 350. Animations run only when the selection
     * actually changes, and nothing happens before the adapter is attached.
     */
    public void animateToPosition(int position) {
        if (recyclerView != null) {
            int oldPosition = selectedPosition;
            selectedPosition = position;

            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    float offset = (recyclerView.getMeasuredWidth() / 2
                            - UiUtils.getDimension(context, R.dimen.x293) / 2);

                    layoutManager.scrollToPositionWithOffset(position, (int)offset);
                }
            });

            if (oldPosition != position) {
                animating = true;
                // An old row with no holder on screen has nothing to animate, so it is rebound
                // instead and onBindViewHolder applies the lowered offset.
                final PaperViewHolder oldHolder = (PaperViewHolder) recyclerView.findViewHolderForAdapterPosition(oldPosition);
                if (oldHolder != null) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(oldHolder.paperImage, "TranslationY",
                            new float[]{UiUtils.getDimension(context, R.dimen.x43)});
                    animator.setDuration(300);
                    animator.start();
                } else {
                    notifyItemChanged(oldPosition);
                }

                PaperViewHolder newHolder = (PaperViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                // animating clears when the raise ends, or at once if the new row has no holder on
                // screen.
                if (newHolder != null) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(newHolder.paperImage, "TranslationY",
                            new float[]{0});
                    animator.setDuration(300);
                    animator.addListener(new AnimatorEndListener() {
                        @Override
                        public void onAnimationFinished(Animator animation) {
                            animating = false;
                        }
                    });
                    animator.start();
                } else {
                    animating = false;
                }
            }
        }
    }

    /**
     * Sets the selection without animation or scrolling and rebinds every row.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return papers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with five entries, positions 0 to 3 are papers and 4 is the more cell, so the
        // last entry's image is never bound; an empty list has no rows at all.
        if (position == papers.size() - 1) {
            return TYPE_MORE_PAPER;
        } else {
            return TYPE_CHANGE_PAPER;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PaperViewHolder) {
            PaperViewHolder viewHolder = (PaperViewHolder) holder;

            // The cast requires the image's parent to be a FrameLayout; the first item gets the
            // wider x46 left margin.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.paperImage.getLayoutParams();

            params.leftMargin = (int)
                     (position == 0 ?  UiUtils.getDimension(context, R.dimen.x46)  : UiUtils.getDimension(context, R.dimen.x21)) ;
            params.rightMargin = (int) UiUtils.getDimension(context, R.dimen.x21);

            viewHolder.paperImage.setLayoutParams(params);

            viewHolder.paperImage.setImageResource(papers.get(position));

            // Sets the resting height directly, so a recycled holder drops any offset left from
            // earlier animations.
            if (position == selectedPosition) {
                viewHolder.paperImage.setTranslationY(0);
            } else {
                viewHolder.paperImage.setTranslationY(UiUtils.getDimension(context, R.dimen.x43));
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only paper rows get a holder with a click handler; the more cell's holder has none here.
        if (viewType == TYPE_CHANGE_PAPER) {
            View changePaperView = inflater.inflate(R.layout.note_item_change_paper, parent, false);
            return new PaperViewHolder(changePaperView);
        } else {
            View morePaperView = inflater.inflate(R.layout.note_item_more_paper, parent, false);
            return new MoreViewHolder(morePaperView);
        }
    }

    class PaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View rootView;
        ImageView paperImage;

        public PaperViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            paperImage = (ImageView) itemView.findViewById(R.id.iv_paper);

            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Taps are ignored while a selection animation runs or when FastClickUtils reports a
            // fast repeat.
            if (!FastClickUtils.isFastClickDefault() && !animating) {
                int oldPosition = selectedPosition;
                selectedPosition = getAdapterPosition();

                // Scrolls by the distance between the tapped view's center and the list's center;
                // example: a view at x 700 with width 200 in a list 1000 wide scrolls by 300.
                float itemCenter = view.getX() + view.getMeasuredWidth() / 2;

                recyclerView.smoothScrollBy((int) (itemCenter - recyclerView.getMeasuredWidth() / 2), 0);

                // On a new selection the listener hears only after the raise animation ends;
                // tapping the already selected paper notifies at once, and only when it is
                // position 0.
                if (selectedPosition != oldPosition) {
                    animating = true;
                    final PaperViewHolder oldHolder = (PaperViewHolder) (recyclerView.findViewHolderForAdapterPosition(oldPosition));
                    if (oldHolder != null) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(oldHolder.paperImage, "TranslationY",
                                new float[]{UiUtils.getDimension(context, R.dimen.x43)});
                        animator.setDuration(300);
                        animator.start();
                    } else {
                        PaperRvAdapter.this.notifyItemChanged(oldPosition);
                    }

                    ObjectAnimator animator = ObjectAnimator.ofFloat(paperImage, "TranslationY",
                            new float[]{0});
                    animator.setDuration(300);
                    animator.addListener(new AnimatorEndListener() {
                        @Override
                        public void onAnimationFinished(Animator animation) {
                            animating = false;
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(view, selectedPosition);
                            }
                        }
                    });
                    animator.start();
                } else if (selectedPosition == 0 && itemClickListener != null) {
                    itemClickListener.onItemClick(view, selectedPosition);
                }
            }
        }
    }

    class MoreViewHolder extends RecyclerView.ViewHolder {

        public MoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the tapped view and the selected position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
