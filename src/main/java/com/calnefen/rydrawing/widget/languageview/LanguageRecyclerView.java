/*
 * Adds horizontal swipe-to-reveal to rows whose holder is marked deletable, and reports taps by
 * adapter position. On touch-down the touched row is found by hit rects, and its content container
 * and delete view are cached; moves then scroll that container sideways between 0 and deleteWidth.
 * On release, either the tap is reported or a Scroller is started, which computeScroll drives to
 * fully open or fully closed. The down point, the previous event's x, the cached views and the
 * per-gesture flags carry state from one event to the next. The layout manager must be a
 * LinearLayoutManager and the children LanguageViewHolder rows, because both are cast.
 */
package com.calnefen.rydrawing.widget.languageview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.utils.LogUtils;

public class LanguageRecyclerView extends RecyclerView {

    public static final String TAG = "LanguageRecyclerView";

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private boolean isIdle = true;

    private OnItemClickListener listener;

    /**
     * Reused on every touch-down so no Rect is allocated per event.
     */
    private Rect hitRect;

    /**
     * The row content of the last touch-down; MOVE, UP and computeScroll act on it, so it stays
     * null until a touch first hits a row.
     */
    private LinearLayout itemContainer;

    private RelativeLayout deleteView;

    private Scroller scroller;

    /**
     * Adapter position of the row under the last touch-down, computed as first visible position
     * plus child index.
     */
    private int touchedPosition;

    /**
     * x of the previous touch event, updated at the end of every onTouchEvent call, so its
     * difference from the current x is the per-event drag step.
     */
    private int startX;

    private int lastX;

    private int downX;

    private int downY;

    private int lastY;

    /**
     * Scroll distance at which the row is fully open; half of it is the threshold for settling
     * open versus closed.
     */
    private int deleteWidth;

    private int upX;

    private int upY;

    private int touchSlop;

    /**
     * Limits the delete view pulse to once per gesture; cleared on ACTION_UP.
     */
    private boolean deleteAnimated;

    /**
     * True only while the current gesture started on a row whose holder is deletable.
     */
    private boolean swipeEnabled;

    public LanguageRecyclerView(Context context) {
        this(context, null);
    }

    public LanguageRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The system touch slop is the unit for all tap and drag thresholds below.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        deleteWidth = (int) context.getResources().getDimension(R.dimen.x218);
        // A linear interpolator makes the settle move at constant speed.
        scroller = new Scroller(context, new LinearInterpolator(context, null));
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false until startScroll runs on ACTION_UP, so itemContainer
        // is only used after a touch-down has set it; each frame moves the row and invalidates to
        // request the next one until the scroll ends.
        if (scroller.computeScrollOffset()) {
            itemContainer.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int unscaledX = (int) ev.getX();
        int unscaledY = (int) ev.getY();

        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                swipeEnabled = false;
                isIdle = false;

                downX = unscaledX;
                downY = unscaledY;

                LinearLayoutManager familiarLayoutManager = (LinearLayoutManager) getLayoutManager();
                final int firstVisiblePosition = familiarLayoutManager.findFirstVisibleItemPosition();
                if (hitRect == null) {
                    hitRect = new Rect();
                }
                // Walks the children from last to first; touchedPosition keeps its old value when
                // the point hits no visible child.
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == VISIBLE) {
                        child.getHitRect(hitRect);
                        if (hitRect.contains(unscaledX, unscaledY)) {
                            touchedPosition = firstVisiblePosition + i;
                        }
                    }
                }

                View curView = getChildAt(touchedPosition - firstVisiblePosition);
                // Breaking here leaves swipeEnabled false, so the gesture cannot swipe.
                if (curView == null) {
                    break;
                }
                LanguageViewHolder langViewHolder = (LanguageViewHolder) getChildViewHolder(curView);
                itemContainer = langViewHolder.itemContainer;
                deleteView = itemContainer.findViewById(R.id.rl_reco_item_delete);
                swipeEnabled = langViewHolder.deletable;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                lastX = unscaledX;
                int offsetX = unscaledX - downX;
                // Any leftward move, or a rightward move beyond half the slop, takes the gesture
                // from the children; with a slop of 16, moving 1 px left or 9 px right intercepts,
                // while 0 to 8 px right goes to super, which still handles vertical scrolling.
                if (offsetX < 0 || offsetX > touchSlop / 2) {
                    return true;
                }
                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int unScaledX = (int) ev.getX();
        int unScaledY = (int) ev.getY();

        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (!swipeEnabled) {
                    break;
                }
                lastX = unScaledX;
                lastY = unScaledY;

                int offsetX = unScaledX - downX;
                int offsetY = lastY - downY;

                // Ignores the move when it has drifted vertically by two slops or more, or
                // horizontally by one slop or less, from the down point; with slop 16, dx 20 and
                // dy 31 swipes, but dy 32 does not.
                if (Math.abs(offsetY) >= 2 * touchSlop || Math.abs(offsetX) <= touchSlop) {
                    break;
                }

                int scrollCurrX = itemContainer.getScrollX();
                LogUtils.info(TAG, "onTouchEvent mStartX:" + startX + "x:" + unScaledX);
                // Positive when the finger moved left since the last event, which scrolls the
                // content left and exposes the delete view; startX 300 and x 285 give 15.
                int dScrollX = startX - unScaledX;

                if ((dScrollX < 0 && scrollCurrX <= 0)
                        || (dScrollX > 0 && scrollCurrX >= deleteWidth)) {
                    //不能左滑或者右滑
                    dScrollX = 0;
                }

                // Past half the delete width, beyond 109 px when deleteWidth is 218, the delete
                // view pulses to 1.2 times its size and back over 800 ms.
                if (scrollCurrX > deleteWidth / 2) {
                    if (!deleteAnimated) {
                        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(deleteView,
                                "scaleX", 1.0f, 1.2f, 1.0f);
                        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(deleteView,
                                "scaleY", 1.0f, 1.2f, 1.0f);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                        animatorSet.setDuration(800);
                        animatorSet.start();

                        deleteAnimated = true;
                    }
                } else {
                    // Below the halfway point the delete view is only made visible.
                    deleteView.setVisibility(VISIBLE);
                }

                itemContainer.scrollBy(dScrollX, 0);
                break;
            }
            case MotionEvent.ACTION_UP: {
                upX = unScaledX;
                upY = unScaledY;
                int offsetX = unScaledX - downX;
                int offsetY = unScaledY - downY;
                // A release within one slop of the down point on both axes counts as a tap and is
                // reported by adapter position, whether or not the row is deletable.
                if (Math.abs(offsetY) < touchSlop && Math.abs(offsetX) < touchSlop) {
                    if (listener != null) {
                        listener.onItemClick(touchedPosition);
                    }
                } else {
                    int scrollCurrX = itemContainer.getScrollX();
                    // Settles to the nearer end: with deleteWidth 218, a release at 150 scrolls 68
                    // more to 218, while a release at 100 scrolls back by 100 to 0.
                    if (scrollCurrX > deleteWidth / 2) {
                        scroller.startScroll(
                                scrollCurrX,
                                0,
                                deleteWidth - scrollCurrX,
                                0);
                    } else {
                        scroller.startScroll(scrollCurrX, 0, -scrollCurrX, 0);
                    }
                    // Starts the frames in which computeScroll applies the Scroller position.
                    invalidate();
                    isIdle = true;
                }
                // Per-gesture flags are cleared for the next touch-down.
                swipeEnabled = false;
                deleteAnimated = false;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                swipeEnabled = false;
                isIdle = false;

                downX = unScaledX;
                downY = unScaledY;

                LinearLayoutManager familiarLayoutManager = (LinearLayoutManager) getLayoutManager();
                final int firstVisiblePosition = familiarLayoutManager.findFirstVisibleItemPosition();
                if (hitRect == null) {
                    hitRect = new Rect();
                }
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == VISIBLE) {
                        child.getHitRect(hitRect);
                        if (hitRect.contains(unScaledX, unScaledY)) {
                            touchedPosition = firstVisiblePosition + i;
                        }
                    }
                }

                View curView = getChildAt(touchedPosition - firstVisiblePosition);
                LogUtils.error(TAG, "curPosition" + (touchedPosition - firstVisiblePosition));
                if (curView == null) {
                    break;
                }
                LanguageViewHolder langViewHolder = (LanguageViewHolder) getChildViewHolder(curView);
                itemContainer = langViewHolder.itemContainer;
                deleteView = itemContainer.findViewById(R.id.rl_reco_item_delete);
                swipeEnabled = langViewHolder.deletable;
                break;
            }
        }
        // Updated after every event, including the moves ignored above, so the first accepted move
        // scrolls only by its own step and not by the whole distance from the down point.
        startX = unScaledX;

        // Always passed on so RecyclerView keeps its own vertical scrolling and flinging.
        return super.onTouchEvent(ev);
    }

    /**
     * Receives tap positions from ACTION_UP; while null, taps are not reported.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
