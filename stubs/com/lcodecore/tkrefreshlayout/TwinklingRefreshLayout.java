/*
 * Small replacement of TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry
 * serves, with only the members this app calls: pulling the content down past the header height and
 * letting go starts a refresh (onRefresh); finishRefreshing() ends it and the header closes. The first
 * child of the layout is the content; pulling starts only when it cannot scroll further up. Not
 * implemented: pull-up load-more (the app turns it off) and the over-scroll bounce after a fling;
 * their setters have no effect.
 */
package com.lcodecore.tkrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class TwinklingRefreshLayout extends RelativeLayout {

    private final FrameLayout headerContainer;
    private final float headHeight;
    private final float maxHeadHeight;
    private final int touchSlop;
    private IHeaderView headerView;
    private View targetView;
    private RefreshListenerAdapter listener;
    private boolean enableRefresh = true;
    private boolean dragging;
    private boolean refreshing;
    private float downY;
    private float offset;
    private ValueAnimator animator;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        maxHeadHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerContainer = new FrameLayout(context);
        addView(headerContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) maxHeadHeight));
        headerContainer.setTranslationY(-maxHeadHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (targetView == null && getChildCount() > 1) {
            targetView = getChildAt(1);
        }
    }

    public void setHeaderView(IHeaderView headerView) {
        this.headerView = headerView;
        headerContainer.removeAllViews();
        if (headerView != null) {
            headerContainer.addView(headerView.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) headHeight, android.view.Gravity.BOTTOM));
        }
    }

    /** The view whose scroll position decides whether a pull may start (the first child by default). */
    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        listener = refreshListener;
    }

    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    /** Load-more is not implemented (see the top): no effect. */
    public void setEnableLoadmore(boolean enableLoadmore) {
    }

    /** The over-scroll bounce is not implemented (see the top): no effect. */
    public void setEnableOverScroll(boolean enableOverScroll) {
    }

    /** The over-scroll bounce is not implemented (see the top): no effect. */
    public void setOverScrollBottomShow(boolean show) {
    }

    /** The over-scroll bounce is not implemented (see the top): no effect. */
    public void setOverScrollRefreshShow(boolean show) {
    }

    /** Ends a running refresh: the header plays its finish and the content moves back up. */
    public void finishRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (listener != null) {
            listener.onFinishRefresh();
        }
        if (headerView == null) {
            animateTo(0, false);
            return;
        }
        headerView.onFinish(new OnAnimEndListener() {
            @Override
            public void onAnimEnd() {
                animateTo(0, false);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && canStartPull()
                && ev.getY() - downY > touchSlop) {
            dragging = true;
            downY = ev.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return canStartPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canStartPull() && ev.getY() - downY > touchSlop) {
                    dragging = true;
                    downY = ev.getY();
                }
                if (dragging) {
                    setOffset(Math.max(0, Math.min(maxHeadHeight, (ev.getY() - downY) / 2)));
                    if (listener != null) {
                        listener.onPullingDown(this, offset / headHeight);
                    }
                    if (headerView != null) {
                        headerView.onPullingDown(offset / headHeight, maxHeadHeight, headHeight);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    animateTo(offset >= headHeight ? headHeight : 0, offset >= headHeight);
                }
                return true;
            default:
                return dragging;
        }
    }

    private boolean canStartPull() {
        return enableRefresh && !refreshing && (animator == null || !animator.isRunning())
                && (targetView == null || !targetView.canScrollVertically(-1));
    }

    private void setOffset(float value) {
        offset = value;
        headerContainer.setTranslationY(value - maxHeadHeight);
        if (targetView != null) {
            targetView.setTranslationY(value);
        }
    }

    /** Moves the content to the given offset; a release to the header height starts the refresh. */
    private void animateTo(float to, final boolean startRefresh) {
        final boolean released = to < offset;
        animator = ValueAnimator.ofFloat(offset, to).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
                if (released && listener != null) {
                    listener.onPullDownReleasing(TwinklingRefreshLayout.this, offset / headHeight);
                }
                if (released && headerView != null) {
                    headerView.onPullReleasing(offset / headHeight, maxHeadHeight, headHeight);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (startRefresh) {
                    refreshing = true;
                    if (headerView != null) {
                        headerView.startAnim(maxHeadHeight, headHeight);
                    }
                    if (listener != null) {
                        listener.onRefresh(TwinklingRefreshLayout.this);
                    }
                } else if (offset == 0 && headerView != null) {
                    headerView.reset();
                }
            }
        });
        animator.start();
    }
}
