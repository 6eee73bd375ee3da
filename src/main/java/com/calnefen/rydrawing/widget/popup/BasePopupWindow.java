/*
 * Base for popups that inflate a subclass layout and dim the host activity window while shown. The
 * constructor applies a default size and animation style, inflates getLayoutId(), installs the
 * content view with a back-key listener, and then calls initViews, before any subclass constructor
 * body or field initializer runs. Each overridden show method starts a 360 ms fade of the activity
 * window alpha from 1 to dimAlpha, and dismiss starts a 320 ms fade back to 1. Both fades run only
 * while animationEnabled is true. The background drawable is kept in a field so that outside-touch
 * mode can reapply it.
 */
package com.calnefen.rydrawing.widget.popup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calnefen.rydrawing.note.R;

/**
 * The base class for PopupWindows with animation.
 */
public abstract class BasePopupWindow extends PopupWindow {

    private Context context;

    // View specific
    private Drawable background;

    // Animator
    private float dimAlpha = 0.4f;
    /**
     * Gates only the fades started on show and dismiss; showAnimated runs its fade regardless.
     */
    private boolean animationEnabled = true;


    public BasePopupWindow(Context context) {
        super(context);
        this.context = context;
        configurePopup();
        // Inflated with a null parent, so the layout root's own layout params are not applied. The
        // size comes from configurePopup and from subclass calls to setWidth and setHeight.
        setContentView(LayoutInflater.from(context).inflate(getLayoutId(), null));
        // Runs after setContentView so subclasses can find their views, but before subclass field
        // initializers run. A subclass field assigned here must not also have an initializer, or
        // the initializer would overwrite it.
        initViews();
    }

    private ValueAnimator createShowAnimator() {
        // Fades the window alpha from dimAlpha back to 1 over 400 * 0.8 = 320 ms; it runs on
        // dismiss and in showAnimated.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(dimAlpha, 1.0f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                setWindowAlpha(alpha);
            }
        });
        valueAnimator.setDuration((long) (400 * 0.8f));
        return valueAnimator;
    }

    private void setWindowAlpha(float alpha) {
        // Requires the popup's context to be an Activity, otherwise the cast throws.
        // FLAG_DIM_BEHIND is cleared only when alpha is exactly 1.
        final Window window = ((Activity) getContext()).getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        if (alpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        params.alpha = alpha;
        window.setAttributes(params);
    }

    private ValueAnimator createDismissAnimator() {
        // Fades the host window alpha from 1 down to dimAlpha over 450 * 0.8 = 360 ms; this is the
        // fade started when the popup is shown.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, dimAlpha);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                setWindowAlpha(alpha);
            }
        });
        valueAnimator.setDuration((long) (450 * 0.8f));
        return valueAnimator;
    }

    private void configurePopup() {
        // Default dialog animation style and wrap-content size; subclasses and showAtBottom may
        // replace these later.
        this.setAnimationStyle(android.R.style.Animation_Dialog);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void setupKeyListener(View view) {
        if (view == null)
            return;

        // Focusable in touch mode so the content view can hold focus and receive the back key; the
        // popup itself must also be focusable for key events to arrive.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }

                // Back dismisses the popup and consumes the key; every other key falls through.
                dismiss();
                return true;
            }
        });
    }


    /**
     * Init action.
     */
    private void animateIn() {
        // Runs after each show call, dimming the window behind the popup.
        if (animationEnabled) {
            createDismissAnimator().start();
        }
    }

    /**
     * Exit action.
     */
    protected void animateOut() {
        // Runs from dismiss, restoring the window alpha to 1.
        if (animationEnabled) {
            createShowAnimator().start();
        }
    }

    /**
     * Restores the window alpha with animation, then dismisses the popupWindow.
     *
     * @param start Runs when the animation starts.
     * @param end Runs when the animation ends, before the popupWindow is dismissed.
     */
    public void showAnimated(final Runnable start, final Runnable end) {
        // This fade ignores animationEnabled. end runs before dismiss, and dismiss then calls
        // animateOut, which starts its own fade to 1 when animations are enabled. A cancelled fade
        // skips end but still dismisses.
        Animator animator = createShowAnimator();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (start != null) {
                    start.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null) {
                    end.run();
                }
                dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    /**
     * Show the popupWindow with animation at the bottom of the specified
     * {@link View}.
     *
     * @param ancestor popup inside the ancestor container.
     */
    public void showAtBottom(View ancestor) {
        // Replaces the dialog animation style before showing, and goes through the showAtLocation
        // override so the window dim still starts.
        this.setAnimationStyle(R.style.AnimPopup);
        this.showAtLocation(ancestor, Gravity.BOTTOM, 0, 0);
    }


    /**
     * For disable the animation of popupWindow.
     *
     * @param enabled enabled or not.
     */
    public void setAnimationEnabled(boolean enabled) {
        this.animationEnabled = enabled;
    }

    @Override
    public void dismiss() {
        // The popup is removed first and the window fade-back follows, so the fade plays over the
        // host activity after the popup is gone.
        super.dismiss();
        animateOut();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        this.background = background;
        super.setBackgroundDrawable(background);
        // Reruns the outside-touch logic, so the new background is applied to the window only
        // while outside touches are enabled. Otherwise the window background stays null while the
        // field still holds the drawable.
        this.setOutsideTouchable(isOutsideTouchable());
    }

    public Context getContext() {
        return context;
    }

    protected abstract void initViews();

    protected abstract int getLayoutId();


    @Override
    public void setContentView(View contentView) {
        if (contentView != null) {
            // Measured with unspecified specs so the measured size is available before the popup
            // is shown; a null view leaves the current content untouched.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            super.setContentView(contentView);
            setupKeyListener(contentView);
        }
    }

    @Override
    public void setOutsideTouchable(boolean touchable) {
        super.setOutsideTouchable(touchable);

        if (touchable) {
            // The transparent drawable is created once and kept, so later calls reuse it.
            if (background == null) {
                background = new ColorDrawable(Color.TRANSPARENT);
            }
            super.setBackgroundDrawable(background);
        } else {
            // Set null to make setOutsideTouchable's
            // function 'outside touchable'.
            super.setBackgroundDrawable(null);
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        animateIn();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        animateIn();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        animateIn();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        animateIn();
    }
}
