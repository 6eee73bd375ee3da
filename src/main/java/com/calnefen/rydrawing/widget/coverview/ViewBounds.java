/*
 * Holds a view's integer rectangle (left, top, right, bottom) together with its scale and pivot
 * values. Width and height are not stored but derived from the edges on each call. Every field has
 * a plain getter and setter, and nothing checks that right is at least left or bottom at least
 * top.
 */
package com.calnefen.rydrawing.widget.coverview;

import androidx.annotation.NonNull;

public class ViewBounds {
    private int top;

    private int right;

    private int bottom;

    private int left;

    private float scaleX;

    private float scaleY;

    private float pivotX;

    private float pivotY;

    public ViewBounds() {

    }

    /**
     * Sets only the four edges, so scale and pivot stay 0, as they do after the no-argument
     * constructor.
     */
    public ViewBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getBottom() {
        return bottom;
    }

    /**
     * Goes negative when bottom lies above top; for example top 10 and bottom 50 give 40, while
     * top 50 and bottom 10 give -40.
     */
    public int getHeight() {
        return bottom - top;
    }

    public int getLeft() {
        return left;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public int getRight() {
        return right;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return right - left;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setTop(int top) {
        this.top = top;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the edges, in left, top, right, bottom order (for example "[0, 10, 100,
        // 50]"); scale and pivot are left out.
        return "[" + left + ", " + top + ", " + right + ", " + bottom + "]";
    }
}
