package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

/**
 * A refresh layout that only springs: the page (settings, category editor) can be pulled down and
 * springs back when let go, without a refresh running. A listener set here still hears the pull;
 * a refresh the pull starts ends at once.
 */
public class SlideTwinklingRefreshLayout extends TwinklingRefreshLayout {

    private RefreshListenerAdapter outerListener;

    public SlideTwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public SlideTwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideTwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
                if (outerListener != null) {
                    outerListener.onPullingDown(refreshLayout, fraction);
                }
            }

            @Override
            public void onPullDownReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
                if (outerListener != null) {
                    outerListener.onPullDownReleasing(refreshLayout, fraction);
                }
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                finishRefreshing();
            }
        });
    }

    @Override
    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        outerListener = refreshListener;
    }

    /** The page springs when pulled (the default). */
    public void enableSlide() {
        setEnableRefresh(true);
    }

    /** No bounce after a fling. */
    public void disableInertia() {
        setEnableOverScroll(false);
    }

    /** The scrolling content: a pull starts only when it is at its top. */
    public void setScrollView(View scrollView) {
        setTargetView(scrollView);
    }
}
