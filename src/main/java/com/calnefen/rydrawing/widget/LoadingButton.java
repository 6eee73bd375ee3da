/*
 * Wraps a text label and a progress bar in one RelativeLayout. The progress bar starts hidden;
 * showLoading makes it visible and runs the progress_drawable animation on it with a linear
 * interpolator, and hideLoading stops and hides it again. Selection state is forwarded to the
 * label.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnefen.base.R;

public class LoadingButton extends RelativeLayout {

    private TextView textView;
    private ProgressBar progressBar;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here, so initView runs once whichever constructor is used.
     */
    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // With attachToRoot true the layout is added to this view and the returned view is this
        // view, so the lookups search the whole inflated layout.
        View loadingView = LayoutInflater.from(context).inflate(R.layout.loading_button, this, true);
        textView = loadingView.findViewById(R.id.loading_button);
        progressBar = loadingView.findViewById(R.id.loading_progress);
        progressBar.setVisibility(GONE);
    }

    public void showLoading() {
        progressBar.setVisibility(VISIBLE);

        // Clearing first means a repeated call restarts the animation from its beginning.
        progressBar.clearAnimation();
        Animation progressAnim = AnimationUtils.loadAnimation(getContext(), R.anim.progress_drawable);
        progressAnim.setInterpolator(new LinearInterpolator());
        progressBar.startAnimation(progressAnim);
    }

    public void hideLoading() {
        progressBar.clearAnimation();
        progressBar.setVisibility(GONE);
    }

    /**
     * Forwards the selected state to the label so selector-based text styles follow the button.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        textView.setSelected(selected);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

}
