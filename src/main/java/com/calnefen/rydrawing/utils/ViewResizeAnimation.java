/*
 * Animates a view from the size it has when the animation starts to 18/16 of that size by
 * rewriting its layout params on each frame.
 */
package com.calnefen.rydrawing.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewResizeAnimation extends Animation {
    /**
     * 1.125 times the start size. A 160-pixel height grows to 180, and at interpolatedTime 0.5 it
     * is 160 + (int)(20 * 0.5) = 170.
     */
    private float scale = 18f / 16;
    private View view;
    private int startHeight;
    private int startWidth;
    private int targetHeight;
    private int targetWidth;

    public ViewResizeAnimation(View view) {
        this.view = view;
    }

    /**
     * Each frame sets the layout params between the start size and the scaled start size and requests a layout pass.
     */
    protected void applyTransformation(float interpolatedTime, Transformation trans) {
        targetHeight = (int) (startHeight * scale);
        targetWidth = (int) (scale * startWidth);
        ViewGroup.LayoutParams heightParams = view.getLayoutParams();
        heightParams.height = startHeight + (int) ((targetHeight - startHeight) * interpolatedTime);
        ViewGroup.LayoutParams widthParams = view.getLayoutParams();
        widthParams.width = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    /**
     * Records the starting width and height passed in when the animation is set up, because every
     * frame scales from these values.
     */
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        startWidth = width;
        startHeight = height;
        super.initialize(width, height, parentWidth, parentHeight);
    }

    public boolean willChangeBounds() {
        return true;
    }
}
