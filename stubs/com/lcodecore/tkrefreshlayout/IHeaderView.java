/*
 * Small replacement of TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry
 * serves: the header an app gives to setHeaderView, as in the library.
 */
package com.lcodecore.tkrefreshlayout;

import android.view.View;

public interface IHeaderView {
    View getView();

    /** The user pulls; fraction is the pulled height over headHeight. */
    void onPullingDown(float fraction, float maxHeadHeight, float headHeight);

    /** The header springs back after the user let go. */
    void onPullReleasing(float fraction, float maxHeadHeight, float headHeight);

    /** Refreshing has started. */
    void startAnim(float maxHeadHeight, float headHeight);

    /** Refreshing has finished; call the listener when the header's own end animation is done. */
    void onFinish(OnAnimEndListener animEndListener);

    void reset();
}
