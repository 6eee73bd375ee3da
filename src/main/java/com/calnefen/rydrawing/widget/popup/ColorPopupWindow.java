/*
 * Color picker popup with six preset circles, one custom circle and a CustomPalette, tracking the
 * chosen circle in selectedItem. A preset pick reports the circle's color as TYPE_PRESET and
 * pushes it into the palette, while the custom circle reports the palette's color as TYPE_CUSTOM;
 * palette edits are forwarded unchanged. Choosing the custom circle grows the root layout to
 * shownHeight and then reveals the palette. Any preset hides the palette and shrinks the layout to
 * hiddenHeight. Both animations take 700 ms and share one animating flag. showAt places the popup
 * with its bottom edge at the anchor's top.
 */
package com.calnefen.rydrawing.widget.popup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.colorpanel.ColorChangeListener;
import com.calnefen.rydrawing.widget.colorpanel.CustomPalette;
import com.calnefen.rydrawing.widget.pentab.CircleImageView;
import com.calnefen.rydrawing.widget.pentab.PenTabUtils;

/**
 * The {@link BasePopupWindow} which lets users pick a color.
 */
public class ColorPopupWindow extends BasePopupWindow implements View.OnClickListener {

    /**
     * Define several type of color item here.
     */
    public interface ColorItemType {
        /**
         * Values for the type argument of selectColor and onColorPicked; onClick sends only
         * TYPE_PRESET and TYPE_CUSTOM.
         */
        int TYPE_PRESET = 0;
        int TYPE_CUSTOM = 1;
        int TYPE_PALETTE = 2;
    }

    /**
     * Listener get called when a color is picked.
     */
    public interface OnColorPickedListener {
        void onColorPicked(int color, int type);
    }

    /**
     * Stays -1 until setMode is called. showAt acts on 1 (open the palette) and 2 (hide the custom
     * circle); other values change nothing.
     */
    private int mode = -1;

    private CircleImageView customItem;
    /**
     * Starts as customItem and is only ever reassigned to one of the circles, so unselect() and
     * select() are called on it without a check.
     */
    private CircleImageView selectedItem;

    /**
     * Target heights for rootLayout: shownHeight leaves room for the palette and hiddenHeight does
     * not.
     */
    private int shownHeight;
    private int hiddenHeight;

    private CircleImageView[] colorItems;

    private LinearLayout rootLayout;
    private CustomPalette palette;
    private OnColorPickedListener colorListener;

    /**
     * True while either height animation runs; both animate methods return early when it is set,
     * so the two do not overlap.
     */
    private boolean animating;

    /**
     * Constructor for {@link ColorPopupWindow}.
     *
     * @param context Context which parent view belongs to.
     */
    public ColorPopupWindow(Context context) {
        super(context);
        // Not outside-touchable, so the base class gives the window a null background. The popup
        // is focusable so the content view's back-key listener gets events, and window dimming is
        // turned off.
        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationEnabled(false);
        // The views already exist here because the base constructor ran initViews before this
        // body.
        initListeners();
    }

    private void animateHidePalette() {
        // Skips when the palette is already gone or another height animation is running.
        if (View.GONE == palette.getVisibility() || animating) {
            return;
        }

        ValueAnimator heightAnim = ValueAnimator.ofFloat(0.0F, 1.0F);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                rootLayout.getLayoutParams();
        // The animation starts from the layout's current height and blends linearly toward the
        // target each frame. For example, from 600 to a hiddenHeight of 200, the value 0.5 gives
        // 400.
        final int startHeight = rootLayout.getHeight();
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                layoutParams.height = (int) ((1.0f - value) * startHeight + value * hiddenHeight);
                getContentView().requestLayout();
            }
        });

        heightAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                // The palette is hidden on the first frame so it is not squeezed while the layout
                // shrinks.
                palette.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        heightAnim.setDuration(700).start();
    }

    private void initListeners() {
        // The content view's own clicks also reach onClick; only a view with id fl_content
        // dismisses the popup.
        getContentView().setOnClickListener(this);
        colorItems[0].setOnClickListener(this);
        colorItems[1].setOnClickListener(this);
        colorItems[2].setOnClickListener(this);
        colorItems[3].setOnClickListener(this);
        colorItems[4].setOnClickListener(this);
        colorItems[5].setOnClickListener(this);
        customItem.setOnClickListener(this);

        // Palette edits go straight to the listener with the palette's own type, without changing
        // the selected circle.
        palette.setColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int type) {
                if (colorListener != null) {
                    colorListener.onColorPicked(color, type);
                }
            }
        });
    }

    private void animateShowPalette() {
        // Returns only when the palette is VISIBLE, so an INVISIBLE palette still gets expanded.
        if (animating || palette.getVisibility() == View.VISIBLE) {
            return;
        }

        ValueAnimator heightAnim = ValueAnimator.ofFloat(0.0F, 1.0F);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                rootLayout.getLayoutParams();
        final int startHeight = rootLayout.getHeight();
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                layoutParams.height = (int) ((1.0f - value) * startHeight + value * shownHeight);
                getContentView().requestLayout();
            }
        });

        heightAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The palette appears only after the layout has reached shownHeight, so it is
                // never drawn in a too-small container.
                palette.setVisibility(View.VISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        heightAnim.setDuration(700).start();
    }

    @Override
    protected void initViews() {
        colorItems = new CircleImageView[6];
        colorItems[0] = getContentView().findViewById(R.id.iv_color_item_1);
        colorItems[1] = getContentView().findViewById(R.id.iv_color_item_2);
        colorItems[2] = getContentView().findViewById(R.id.iv_color_item_3);
        colorItems[3] = getContentView().findViewById(R.id.iv_color_item_4);
        colorItems[4] = getContentView().findViewById(R.id.iv_color_item_5);
        colorItems[5] = getContentView().findViewById(R.id.iv_color_item_6);

        customItem = getContentView().findViewById(R.id.iv_color_item_custom);
        // The custom circle is the first selection, so showAt opens the palette until a preset is
        // chosen.
        selectedItem = customItem;
        palette = getContentView().findViewById(R.id.custom_palette);
        rootLayout = getContentView().findViewById(R.id.ll_root);

        // Read from the application context's resources rather than the popup's context.
        hiddenHeight = AppGlobals.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.note_color_popup_height1);
        shownHeight = AppGlobals.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.note_color_popup_height2);

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // The window height stays at shownHeight; the palette animations resize rootLayout inside
        // it, not the window.
        setHeight(shownHeight);
    }

    /**
     * Hide the custom item.
     */
    public void hideCustomItem() {
        customItem.setVisibility(View.GONE);
    }

    /**
     * Get current mode.
     *
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Select a color.
     *
     * @param color Color for displaying.
     * @param type  {@link ColorItemType ColorItemType}
     */
    public void selectColor(int color, int type) {
        // The palette is updated for every type before the selection changes.
        palette.setColor(color, type);

        selectedItem.unselect();

        // Select custom item if case is custom.
        if (type == ColorItemType.TYPE_CUSTOM) {
            selectedItem = customItem;
        }
        // Select the preset color while type is TYPE_PRESET.
        else if (type == ColorItemType.TYPE_PRESET) {
            // colorIndex must return -1 or 0 to 5, since the result indexes the six-element
            // colorItems array.
            int i = PenTabUtils.colorIndex(color);
            // Select the custom item while index is -1.
            if (i == -1) {
                selectedItem = customItem;
            }
            // Select preset color while index is between 0 and 5
            else {
                selectedItem = colorItems[i];
            }
        }
        // For TYPE_PALETTE or any other type, selectedItem is unchanged, so the previous circle is
        // selected again.
        selectedItem.select();
    }

    /**
     * The color listener to listen what about the selected item whether {@link CustomPalette}
     * or {@link CircleImageView}.
     *
     * @param listener Callback function.
     */
    public void setColorListener(OnColorPickedListener listener) {
        colorListener = listener;
    }

    /**
     * Set the mode of the popup window. Mode 2 hides the custom item, mode 1 shows the palette
     * in {@link #showAt(View, int, int)}.
     *
     * @param mode mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_color;
    }

    /**
     * Show the popupWindow at the specified view.
     *
     * @param anchor Used to locate the specified location where the popupWindow need to be put.
     * @param dx Used to set the offset at x direction.
     * @param dy Used to set the offset at y direction.
     */
    public void showAt(final View anchor, final int dx, final int dy) {
        // Mode 2 hides the custom circle, and no code here shows it again.
        if (mode == 2) {
            hideCustomItem();
        }

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Measure means compute the size of root view.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        WindowManager wm = (WindowManager) getContext()
                .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the popup is not shown at all.
        if (wm == null) {
            return;
        }

        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);

        int x = location[0] + dx;
        // With Gravity.BOTTOM, the y offset counts up from the screen bottom, so the popup's
        // bottom sits dy pixels above the anchor's top. For example, a 2000 px display with the
        // anchor at y 1500 gives y = 500. getRealSize includes the system bars, matching the
        // screen coordinates from getLocationOnScreen.
        int y = point.y - location[1] + dy;
        showAtLocation(anchor.getRootView(), Gravity.BOTTOM | Gravity.START, x, y);
        // Focus goes to the content view so its back-key listener receives events.
        getContentView().requestFocus();

        // In mode 1 the expansion starts first. The show or hide call after it returns at once
        // once that animation has flagged itself as running, so the palette opens whichever circle
        // is selected.
        if (mode == 1) {
            animateShowPalette();
        }

        if (selectedItem == customItem) {
            animateShowPalette();
        } else {
            animateHidePalette();
        }
    }

    @Override
    public void onClick(View v) {
        // A click on the fl_content view only dismisses; it neither changes the selection nor
        // notifies the listener.
        if (v.getId() == R.id.fl_content) {
            dismiss();
        } else {
            // Show palette if the type of current color is TYPE_CUSTOM or hide the palette.
            if (v.getId() != R.id.iv_color_item_custom) {
                // Presets collapse the palette first; the custom circle expands it further down.
                animateHidePalette();
            }
            selectedItem.unselect();
            if (v.getId() == R.id.iv_color_item_1) {
                selectedItem = colorItems[0];
            } else if (v.getId() == R.id.iv_color_item_2) {
                selectedItem = colorItems[1];
            } else if (v.getId() == R.id.iv_color_item_3) {
                selectedItem = colorItems[2];
            } else if (v.getId() == R.id.iv_color_item_4) {
                selectedItem = colorItems[3];
            } else if (v.getId() == R.id.iv_color_item_5) {
                selectedItem = colorItems[4];
            } else if (v.getId() == R.id.iv_color_item_6) {
                selectedItem = colorItems[5];
            } else if (v.getId() == R.id.iv_color_item_custom) {
                selectedItem = customItem;
                animateShowPalette();
            }

            selectedItem.select();
            if (colorListener != null) {
                if (customItem != selectedItem) {
                    // A preset reports its own color as TYPE_PRESET, and the palette gets the same
                    // color so choosing the custom circle later starts from it.
                    colorListener.onColorPicked(selectedItem.getColor(),
                            ColorItemType.TYPE_PRESET);
                    // Keep palette change the color of item.
                    palette.setColor(selectedItem.getColor(), ColorItemType.TYPE_PRESET);
                } else {
                    // The custom circle reports the palette's current color rather than a color of
                    // its own.
                    colorListener.onColorPicked(palette.getColor(), ColorItemType.TYPE_CUSTOM);
                }
            }
        }
    }
}
