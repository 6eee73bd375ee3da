/*
 * Small replacement of TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry
 * serves: the listener of pull and refresh events, with the callbacks this app overrides.
 */
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    /** While the user pulls down; fraction is the pulled height over the header height. */
    public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
    }

    /** While the header springs back after the user let go. */
    public void onPullDownReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
    }

    /** Pull-up is not implemented in this replacement (the app turns load-more off), so never called. */
    public void onPullUpReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
    }

    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** Never called: see onPullUpReleasing. */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }

    /** finishRefreshing() was called while refreshing. */
    public void onFinishRefresh() {
    }
}
