/*
 * Builds an indeterminate spinner of a fixed size centred in a frame and drives its size and
 * opacity from the pull fraction the refresh layout reports. Releasing reuses the same mapping.
 * reset() hides the spinner by zeroing its scale and alpha, and onFinish hands control back at
 * once.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

/**
 * Header of the galleries' pull-to-refresh (cloud sync): a spinner that grows while the list is
 * pulled and turns while the sync runs.
 */
public class LoadingLayout extends FrameLayout implements IHeaderView {

    private final ProgressBar progressBar;

    public LoadingLayout(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // 32 dp converted to pixels, e.g. density 3 gives a 96 px square.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
        // Starts the spinner at scale and alpha 0, so nothing shows before the first pull.
        reset();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        // A pull beyond the header height reports a fraction above 1, which is capped so the
        // spinner stops at full size; a fraction of 0.5 gives half size and half opacity.
        float scale = Math.min(1f, fraction);
        progressBar.setScaleX(scale);
        progressBar.setScaleY(scale);
        progressBar.setAlpha(scale);
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        onPullingDown(fraction, maxHeadHeight, headHeight);
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        // There is no closing animation, so the listener is told straight away and the layout can
        // carry on.
        animEndListener.onAnimEnd();
    }

    @Override
    public void reset() {
        progressBar.setScaleX(0f);
        progressBar.setScaleY(0f);
        progressBar.setAlpha(0f);
    }
}
