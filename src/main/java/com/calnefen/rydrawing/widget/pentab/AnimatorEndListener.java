/*
 * Adapts Animator.AnimatorListener so subclasses implement only onAnimationFinished, which
 * receives the animator when it ends; start, cancel and repeat do nothing unless overridden.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.animation.Animator;

public abstract class AnimatorEndListener implements Animator.AnimatorListener {

    public abstract void onAnimationFinished(Animator animation);

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationFinished(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
