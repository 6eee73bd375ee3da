/*
 * Draws a horizontal focus bar made of a background strip and, over it, a foreground strip whose
 * width is the view width times a progress value from 0 to 1. A focus change either sets progress
 * straight to 0 or 1, or animates it through the "progress" property, which ObjectAnimator drives
 * by calling setProgress on every frame. onLayout sizes both strips from the measured size.
 * setProgress only rebuilds the foreground once that size is known, so a progress set before
 * layout is picked up by the first layout.
 */
package com.calnefen.rydrawing.account.view;

import androidx.annotation.Nullable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calnefen.rydrawing.login.R;

public class FocusIndicator
        extends View {
    private int                 viewWidth;
    private int                 viewHeight;
    private Rect                backgroundRect;
    private Rect                foregroundRect;
    private Paint               paint;
    /**
     * These defaults match the ones initAttributes passes to getColor, so XML attributes override
     * them and the defaults apply only when none are given.
     */
    private int                 backgroundColor = 0xFFCECECE;
    private int                 foregroundColor = 0xFF000000;
    /**
     * Fraction of the width the foreground covers: 0 when unfocused, 1 when focused, and values in
     * between while an animator runs.
     */
    private float               progress;
    private boolean             focused;
    private ObjectAnimator      showAnimator;
    private ObjectAnimator      hideAnimator;

    public FocusIndicator(Context context) {
        this(context, null);
    }

    public FocusIndicator(
            Context context,
            @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusIndicator(
            Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * With null attrs, as from the one-argument constructor, no values are found and both default
     * colors apply. Both animators target this view's "progress" property, which needs the public
     * setProgress(float) and getProgress() pair in this class. Showing takes 300 ms and hiding
     * takes 100 ms.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.FocusIndicator);
        backgroundColor =
                typedArray.getColor(R.styleable.FocusIndicator_backgroundColor, 0xFFCECECE);
        foregroundColor =
                typedArray.getColor(R.styleable.FocusIndicator_foregroundColor, 0xFF000000);
        typedArray.recycle();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        showAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
        showAnimator.setDuration(300);
        hideAnimator = ObjectAnimator.ofFloat(this, "progress", 1f, 0f);
        hideAnimator.setDuration(100);
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls with the same value never
     * restart an animation.
     */
    public void updateFocus(boolean focused, boolean animate) {
        if (focused != this.focused) {
            this.focused = focused;
            if (animate) {
                if (focused) {
                    showAnimator.start();
                } else {
                    hideAnimator.start();
                }
            } else {
                setProgress(focused ? 1f : 0f);
            }
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both animators so they no longer call setProgress on a view that has left the
        // window.
        showAnimator.cancel();
        hideAnimator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(backgroundColor);
        canvas.drawRect(backgroundRect, paint);
        if (foregroundRect != null) {
            paint.setColor(foregroundColor);
            canvas.drawRect(foregroundRect, paint);
        }
    }

    @Override
    protected void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
            // The background is 4 px shorter than the view once the view is taller than 5 px,
            // while the foreground keeps the full height. Example: a 200 x 10 view at progress 0.5
            // gets background (0,0,200,6) and foreground (0,0,100,10).
            int backgroundHeight = viewHeight;
            if (backgroundHeight > 5) {
                backgroundHeight -= 4;
            }
            backgroundRect = new Rect(0, 0, viewWidth, backgroundHeight);
            foregroundRect = new Rect(0, 0, (int) (viewWidth * progress), viewHeight);
        }
    }

    /**
     * Overrides View's method without calling super, so the view's own background is left
     * unchanged and the color is used only by onDraw.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (color != backgroundColor) {
            backgroundColor = color;
            invalidate();
        }
    }

    public void setFocus(boolean focused) {
        updateFocus(focused, true);
    }

    public void setForegroundColor(int color) {
        if (color != foregroundColor) {
            foregroundColor = color;
            invalidate();
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Before the first layout the size is 0, so the value is only stored; onLayout later
        // builds the foreground rect from it.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        foregroundRect = new Rect(0, 0, (int) (viewWidth * this.progress), viewHeight);
        invalidate();
    }
}
