/*
 * Adapts Animation.AnimationListener so subclasses implement only onAnimationFinished, which runs
 * when a view animation ends; start and repeat events are ignored.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        onAnimationFinished();
    }

    public abstract void onAnimationFinished();

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
