/*
 * A RelativeLayout that inflates the pen tab layout and drives its pen list, color button, center
 * pen area and replay bar, moving them with ObjectAnimator on the Y property. Color picks from the
 * popup, updateColor and restorePen are stored in color and colorCategory and reported to the
 * PenTabListener; playback and completion events reach it only if it also implements
 * PlaybackListener or CompletionListener. The first showPenTab run captures the resting Y
 * positions that later slide animations start from, so it must finish before those slides are
 * meaningful. lockControls and unlockControls bracket animations, and clicks are debounced for 500
 * ms.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.popup.ColorPopupWindow;

import androidx.annotation.Nullable;
import com.calnefen.rydrawing.model.DefaultColors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PenTabView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "PenTabView";
    /**
     * Debounce flag: each accepted click clears it and a posted task restores it 500 ms later.
     */
    private boolean clickEnabled;
    private View penTabContainer;
    private PenListView penList;
    private CircleImageView colorButton;
    private ImageView centerPenImage;
    private RelativeLayout centerPenLayout;
    private View replayLayout;
    private SeekBar playBackSeekBar;
    private ImageView playOnOffButton;
    private PenTabListener tabListener;
    private ColorPopupWindow colorPopup;
    /**
     * -16777216 is 0xFF000000, opaque black as an ARGB int.
     */
    private int color = -16777216;
    /**
     * Category 0 with a non-preset color is rewritten by updateColor.
     */
    private int colorCategory;
    private Context context;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view; cancelPendingCallbacks clears every task on it.
     */
    private Handler handler;
    /**
     * Holds only the latest animatePenTabIn animator, which endAnimation acts on.
     */
    private Animator animator;
    /**
     * These three resting positions stay 0 until the first showPenTab animation ends or is
     * cancelled.
     */
    private int penTabInitialY;
    private int rootInitialY;
    private float colorButtonInitialY;
    /**
     * Distance the color button is pushed down at setup and raised again by showPenTab.
     */
    private int panelOffset;
    private View rootView;
    /**
     * Distance the root view and pen tab container slide when hidden or shown.
     */
    private int panelHeight;
    /**
     * True until the first showPenTab animation finishes; while true, animatePenTabIn skips
     * animating.
     */
    private boolean firstShow = true;
    /**
     * True between lockControls and unlockControls; onClick, restorePen and hidePenTabThenNotify
     * do nothing while it is set.
     */
    private boolean penListDown;
    private boolean ready;
    private boolean pendingSelect;
    private boolean penTabShown;

    /**
     * Stops animatePenTabIn from starting a second slide before the first ends.
     */
    private boolean isAnimating;

    private boolean initialized;

    public PenTabView(Context context) {
        this(context, null);
    }

    public PenTabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenTabView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.colorPopup = new ColorPopupWindow(getContext());
        // Views must be inflated before setupViews, which reads and configures them.
        inflateViews();
        setupViews();
    }

    private void setupViews() {
        handler = new Handler();
        clickEnabled = true;
        ready = true;
        Resources resources = context.getResources();
        // Runs before any color change, so the button first shows the initial color or the eraser
        // color.
        updateColorButton();
        colorButton.setOnClickListener(this);
        colorButton.initView();
        panelOffset = resources.getDimensionPixelSize(R.dimen.x220);
        // Starts the color button panelOffset pixels below its layout position; showPenTab later
        // moves it up by the same amount.
        colorButton.setY(colorButton.getY() + panelOffset);
        centerPenLayout.setY(centerPenImage.getY()
                + resources.getDimensionPixelSize(R.dimen.x100));
        centerPenLayout.setOnClickListener(this);
        panelHeight = resources.getDimensionPixelSize(R.dimen.x400);
        // Tag 0 means stopped and 1 playing; togglePlayback unboxes it as an int, so it must
        // always be an Integer.
        playOnOffButton.setTag(0);
        playOnOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(v);
            }
        });
        replayLayout.setVisibility(INVISIBLE);
        penList.setOnClickListener(this);
        // Locks every control while the pen list animates a pen up or down and unlocks it
        // afterwards.
        penList.setPenUpDownAnimListener(new PenListView.PenUpDownAnimListener() {
            @Override
            public void onAnimStart() {
                lockControls();
            }

            @Override
            public void onAnimEnd() {
                unlockControls();
            }
        });
    }

    /**
     * Called once from the first showPenTab end or cancel, after the color button has been raised,
     * so colorButtonInitialY is its raised position.
     */
    private void saveInitialPositions() {
        penTabInitialY = (int) penTabContainer.getY();
        rootInitialY = (int) rootView.getY();
        colorButtonInitialY = colorButton.getY();
    }

    private void inflateViews() {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.note_layout_pentab, this, true);
        rootView = contentView.findViewById(R.id.rootview);
        penTabContainer = contentView.findViewById(R.id.pen_tab_view);
        penList = (PenListView) contentView.findViewById(R.id.rv_pen_list);
        colorButton = (CircleImageView) contentView.findViewById(R.id.btn_color);
        centerPenImage = (ImageView) contentView.findViewById(R.id.ib_center_pen);
        centerPenLayout = (RelativeLayout) contentView.findViewById(R.id.rl_center_pen);
        replayLayout = contentView.findViewById(R.id.rl_replay);
        playBackSeekBar = (SeekBar) contentView.findViewById(R.id.replay_seekbar);
        playOnOffButton = (ImageView) contentView.findViewById(R.id.btn_play_onoff);
    }

    /**
     * Two taps 200 ms apart: the second is dropped. The lockout starts even when the color click
     * is then refused, and for other views, such as the pen list or center pen area, the click
     * only starts the lockout.
     */
    @Override
    public void onClick(View v) {
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 500);
        if (v.getId() == R.id.btn_color) {
            if (penListDown) {
                return;
            }
            // pen type 4 is the eraser, which has no color
            if (penList.getSelectedPen() == 4) {
                return;
            }
            showColorPopup();
        }
    }

    /**
     * Dimensions are read again because the new configuration may give different values; the map
     * is cleared between views so one view's entries are not applied to the next.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // pen tab view region
        panelOffset = getResources().getDimensionPixelSize(R.dimen.x220);
        centerPenLayout.setY(centerPenImage.getY()
                + getResources().getDimensionPixelSize(R.dimen.x100));
        panelHeight = getResources().getDimensionPixelSize(R.dimen.x400);

        // seek bar
        Map<Integer, Integer> seekBarParamsMap = new HashMap<>();
        seekBarParamsMap.clear();
        seekBarParamsMap.put(4, R.dimen.note_display_progress_bar_width);
        seekBarParamsMap.put(0,
                R.dimen.note_display_progress_bar_margin_start);
        LayoutParamsUtils.updateLayoutParams(getResources(), playBackSeekBar, seekBarParamsMap);

        // color button
        seekBarParamsMap.clear();
        seekBarParamsMap.put(4, R.dimen.color_btn_edge);
        seekBarParamsMap.put(5, R.dimen.color_btn_edge);
        LayoutParamsUtils.updateLayoutParams(getResources(), colorButton, seekBarParamsMap);

        // pen list
        seekBarParamsMap.clear();
        seekBarParamsMap.put(5, R.dimen.pen_item_height);
        seekBarParamsMap.put(0, R.dimen.pen_list_margin_start);
        LayoutParamsUtils.updateLayoutParams(getResources(), penList, seekBarParamsMap);

        // replay view
        seekBarParamsMap.clear();
        seekBarParamsMap.put(5, R.dimen.note_display_progress_layout_height);
        seekBarParamsMap.put(1, R.dimen.note_display_progress_bar_margin_top);
        LayoutParamsUtils.updateLayoutParams(getResources(), replayLayout, seekBarParamsMap);

        // replay seek bar
        seekBarParamsMap.clear();
        seekBarParamsMap.put(4, R.dimen.note_display_progress_bar_width);
        seekBarParamsMap.put(5, R.dimen.x6);
        seekBarParamsMap.put(0,
                R.dimen.note_display_progress_bar_margin_start);
        LayoutParamsUtils.updateLayoutParams(getResources(), playBackSeekBar, seekBarParamsMap);

        // replay imageview
        seekBarParamsMap.clear();
        seekBarParamsMap.put(2, R.dimen.note_display_progress_bar_margin_end);
        LayoutParamsUtils.updateLayoutParams(getResources(), playOnOffButton, seekBarParamsMap);

        recreateColorPopup();
    }

    /**
     * Keeps the panel mode and the selected color across the new popup; its pick listener is
     * installed later by showColorPopup.
     */
    private void recreateColorPopup() {
        int mode = colorPopup.getMode();
        dismissColorPopup();
        colorPopup = new ColorPopupWindow(getContext());
        setColorPanelType(mode);
        updateColorButton();
        colorPopup.selectColor(color, colorCategory);
    }

    /**
     * With the eraser selected the button shows the color_ececec resource, while the stored color
     * is kept for when another pen is chosen.
     */
    private void updateColorButton() {
        // pen type 4 is the eraser
        if (penList.getSelectedPen() == 4) {
            colorButton.setColor(getResources()
                    .getColor(R.color.color_ececec));
        } else {
            colorButton.setColor(color);
        }
    }

    private void unlockControls() {
        penListDown = false;
        setControlsEnabled(true);
    }

    private void lockControls() {
        penListDown = true;
        setControlsEnabled(false);
    }

    /**
     * Slides the button from panelOffset below its saved position back to it over 240 ms after a
     * 40 ms delay, unlocking controls at the end while the pens are shown at the same time.
     */
    private void animateColorButtonIn() {
        penTabShown = true;
        animateYWithListener(colorButton,
                240,
                40,
                colorButtonInitialY + panelOffset,
                colorButtonInitialY,
                new AnimatorEndListener() {
                    @Override
                    public void onAnimationFinished(Animator animation) {
                        unlockControls();
                    }
                }
        );
        penList.showPens();
    }

    private void animateY(View view, long duration, long delay, float from, float to) {
        animateYWithListener(view, duration, delay, from, to, null);
    }

    /**
     * A start delay of 0 leaves the animator's default delay; a null listener adds none.
     */
    private void animateYWithListener(View view,
                                      long duration,
                                      long delay,
                                      float from,
                                      float to,
                                      AnimatorEndListener listener) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "Y", from, to);
        objectAnimator.setDuration(duration);
        if (delay != 0) {
            objectAnimator.setStartDelay(delay);
        }
        if (listener != null) {
            objectAnimator.addListener(listener);
        }
        objectAnimator.start();
    }

    /**
     * Tag 0 resumes playback and shows the stop image; tag 1 pauses and shows the play image, so
     * each tap flips the tag.
     */
    private void togglePlayback(View view) {
        int playState = (int) view.getTag();
        if (playState == 0) {
            if (tabListener != null && tabListener instanceof PlaybackListener) {
                ((PlaybackListener) tabListener).onPlaybackResume();
            }
            playOnOffButton.setBackground(context.getDrawable(R.drawable.btn_playback_stop_normal));
            view.setTag(1);
        } else {
            if (tabListener != null && tabListener instanceof PlaybackListener) {
                ((PlaybackListener) tabListener).onPlaybackPause();
            }
            playOnOffButton.setBackground(context.getDrawable(R.drawable.btn_playback_play_normal));
            view.setTag(0);
        }
    }

    /**
     * After 200 ms the color button rises panelOffset pixels from wherever it is, and the pen is
     * selected as the animation starts; penTabShown becomes true before it ends. Android calls
     * onAnimationCancel and then onAnimationEnd on cancel, so both hooks may fire, and the
     * firstShow check lets positions be saved only once.
     */
    private void showPenTab(final int penType) {
        Log.e(TAG, "show pen tab view");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateYWithListener(colorButton,
                        240,
                        40,
                        colorButton.getY(),
                        colorButton.getY() - panelOffset,
                        new AnimatorEndListener() {
                            @Override
                            public void onAnimationFinished(Animator animation) {
                                if (firstShow) {
                                    firstShow = false;
                                    saveInitialPositions();
                                    setControlsEnabled(true);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                if (firstShow) {
                                    firstShow = false;
                                    saveInitialPositions();
                                    setControlsEnabled(true);
                                }
                            }
                        }
                );
                penList.selectPenAndRefresh(penType);
                penTabShown = true;
            }
        }, 200);
    }

    public void setPenListClickable(boolean enabled) {
        penList.setFirstSpecialPenShown(enabled);
    }

    public void setPlayBackEnabled(boolean enabled) {
        playOnOffButton.setEnabled(enabled);
    }

    public void endAnimation() {
        if (animator != null) {
            animator.end();
        }
    }

    /**
     * Moves the pen tab container panelHeight pixels down from its saved Y over 340 ms. While a
     * slide is running the call returns at once and this listener is never called; before the
     * first show there are no saved positions, so the listener is called right away without
     * animating.
     */
    public void animatePenTabIn(AnimatorEndListener listener) {

        if(isAnimating) return;

        isAnimating = true;
        animator = ObjectAnimator.ofFloat(penTabContainer,
                "Y", penTabInitialY, penTabInitialY + panelHeight).setDuration(340);
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationFinished(Animator animation) {
                isAnimating = false;
            }
        });
        animator.addListener(listener);
        if (!firstShow) {
            animator.start();
        } else {
            isAnimating = false;
            if (listener != null) {
                listener.onAnimationFinished(animator);
            }
        }

    }

    public void dismissColorPopup() {
        if (isColorPopupShowing()) {
            colorPopup.dismiss();
        }
    }

    public void hidePenTab() {
        hidePenTabWithCallback(null);
    }

    /**
     * Marks the tab hidden and locks controls immediately, then slides the root view panelHeight
     * down from rootInitialY over 300 ms; controls are unlocked and the callback runs only when
     * the slide ends.
     */
    public void hidePenTabWithCallback(final Runnable callback) {
        penTabShown = false;
        lockControls();
        ObjectAnimator rootViewAnim = ObjectAnimator.ofFloat(rootView,
                "Y", rootInitialY, rootInitialY + panelHeight);
        rootViewAnim.setDuration(300);
        rootViewAnim.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationFinished(Animator animation) {
                unlockControls();
                if(callback!=null)
                callback.run();
            }
        });
        rootViewAnim.start();
    }

    public void hideReplay() {
        replayLayout.setVisibility(INVISIBLE);
    }

    public boolean isColorPopupShowing() {
        return colorPopup != null
                && colorPopup.isShowing();
    }

    public boolean isPenTabShown() {
        return penTabShown;
    }

    public void cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only the first call takes effect; firstShow stays true until that show animation ends, so
     * calls before then post another show.
     */
    public void showPenTabIfFirst(int penType) {
        if (firstShow) {
            showPenTab(penType);
        }
    }

    public void selectPenAnimated(int newPenType) {
        penList.selectPenAnimated(newPenType);
    }

    /**
     * Ignored while locked. Resets to pen id 0 and the default pen color in category 0, and
     * notifies the listener even if nothing changed, unlike updateColor.
     */
    public void restorePen() {
        if (penListDown) {
            return;
        }
        if (ready) {
            penList.selectPenById(0);
            int category = 0;
            int color = DefaultColors.DEFAULT_PEN_COLOR;
            this.color = color;
            colorCategory = category;
            if (tabListener != null) {
                tabListener.onColorChanged(color, category);
            }
            updateColorButton();
        } else {
            penList.selectPenById(0);
            pendingSelect = true;
        }
    }

    /**
     * Supported types 0, 1 and 3 are selected with animation; others, such as 2 or 4, are selected
     * directly.
     */
    public void selectPenType(int penType) {
        if (PenTabUtils.isSupportedPen(penType)) {
            selectPenAnimated(penType);
        } else {
            penList.selectPen(penType);
        }
    }

    /**
     * Example: category 0 with a non-preset color X in any panel mode except 2 stores X as
     * category 1. In mode 2 the color becomes the default gel pen color when the default pen is
     * type 2, else the default pen color, and the category stays 0. The listener hears only real
     * changes, but the button is always refreshed.
     */
    public void updateColor(int newColor, int newCategory) {
        int color = newColor;
        if (newCategory == 0 && !PenTabUtils.isPresetColor(newColor)) {
            // panel mode 2 resets the default pen to its preset color
            if (colorPopup.getMode() != 2) {
                newCategory = 1;
            } else {
                Pen selectedPen = DefaultPenUtils.getDefaultPen();
                int penType = selectedPen.getType();
                if (penType == 2) {
                    color = DefaultColors.DEFAULT_GEL_PEN_COLOR;
                } else {
                    color = DefaultColors.DEFAULT_PEN_COLOR;
                }
                // The reset list is indexed by pen type, so it needs an entry at each type index.
                Pen defaultPen = DefaultPenUtils.getResetPens().get(penType);
                DefaultPenUtils.saveDefaultPen(defaultPen);
            }
        }
        if (this.color != color || colorCategory != newCategory) {
            this.color = color;
            colorCategory = newCategory;
            if (tabListener != null) {
                tabListener.onColorChanged(color, newCategory);
            }
        }
        updateColorButton();
    }

    public void setPlayingState() {
        playOnOffButton.setBackground(context.getDrawable(R.drawable.btn_playback_stop_normal));
        playOnOffButton.setTag(1);
    }

    public void setStoppedState() {
        playOnOffButton.setBackground(context.getDrawable(R.drawable.btn_playback_play_normal));
        playOnOffButton.setTag(0);
    }

    /**
     * Each call replaces the popup's listener; a pick updates state and notifies only when color
     * or category differ. The popup is anchored to the color button with an x offset of minus the
     * x70 dimension.
     */
    public void showColorPopup() {
        colorPopup.selectColor(color, colorCategory);
        colorPopup.setColorListener(new ColorPopupWindow.OnColorPickedListener() {
            @Override
            public void onColorPicked(int color, int category) {
                if (PenTabView.this.color != color || colorCategory != category) {
                    PenTabView.this.color = color;
                    colorCategory = category;
                    updateColorButton();
                    if (tabListener != null) {
                        tabListener.onColorChanged(color, category);
                    }
                }
            }
        });
        colorPopup.showAt(colorButton, -getResources().getDimensionPixelSize(R.dimen.x70), 0);
    }

    public void clearPenSelection() {
        penList.resetSelection();
    }

    public void resetPenListState() {
        penList.refreshSelection(true);
    }

    /**
     * Reverse of hidePenTabWithCallback: slides the root view from panelHeight below rootInitialY
     * back to it, with controls locked until the slide ends.
     */
    public void slidePenListUp() {
        penTabShown = true;
        lockControls();
        ObjectAnimator rootViewAnim = ObjectAnimator.ofFloat(rootView,
                "Y", rootInitialY + panelHeight, rootInitialY);
        rootViewAnim.setDuration(300);
        rootViewAnim.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationFinished(Animator animation) {
                unlockControls();
            }
        });
        rootViewAnim.start();
    }

    /**
     * The replay bar becomes visible before its entry animation, and a PlaybackListener is told
     * playback started only when the animation ends.
     */
    public void showReplay() {
        Animation replayAnimation = AnimationUtils.loadAnimation(context,
                R.anim.note_display_progress_in_drawing);
        replayAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tabListener != null && tabListener instanceof PlaybackListener) {
                    ((PlaybackListener) tabListener).onPlaybackStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        replayLayout.setVisibility(VISIBLE);
        replayLayout.startAnimation(replayAnimation);
    }

    public int getColor() {
        return color;
    }

    public int getColorCategory() {
        return colorCategory;
    }

    public View getIvPlayBack() {
        return playOnOffButton;
    }

    public PenListView getPenList() {
        return penList;
    }

    public int getSelectedPen() {
        return penList.getSelectedPen();
    }

    /**
     * Ignored while locked; once the hide slide ends, a CompletionListener gets onShowPenTab.
     */
    public void hidePenTabThenNotify() {
        if (penListDown) {
            return;
        }
        hidePenTabWithCallback(new Runnable() {
            @Override
            public void run() {
                if (tabListener != null && tabListener instanceof CompletionListener) {
                    ((CompletionListener) tabListener).onShowPenTab();
                }
            }
        });
    }

    public void setColorPanelType(int type) {
        colorPopup.setMode(type);
    }

    public void setPenList(List<PenItem> penItems) {
        penList.setPenList(penItems);
    }

    public void setPlayBackProgress(int progress) {
        playBackSeekBar.setProgress(progress);
    }

    /**
     * The cast picks the PenTabListener overload; without it this call would resolve to this
     * method and recurse.
     */
    public void setTabListener(FullPenTabListener listener) {
        setTabListener((PenTabListener) listener);
    }

    /**
     * The pen list gets the same listener, so its pen events and this view's color events reach
     * one object.
     */
    public void setTabListener(PenTabListener listener) {
        tabListener = listener;
        penList.setPenTabListener(listener);
    }

    public boolean canSelectPen() {
        return penList.isEraserHidden();
    }

    public boolean isPenListOpen() {
        return penList.isFirstSpecialHidden();
    }

    public void setPenListInteractive(boolean enabled) {
        penList.setSecondSpecialPenShown(enabled);
    }

    public void setControlsEnabled(boolean enabled) {
        LogUtils.debug("DrawingMvpActivity", "pen tab view enableBtns" + enabled);
        colorButton.setEnabled(enabled);
        centerPenLayout.setEnabled(enabled);
        penList.setEnabled(enabled);
    }

    public void setPenListEnabled(boolean enabled) {
        penList.setEraserPenShown(enabled);
    }

    /**
     * Joins the three listener types so one object gets pen and color, playback and completion
     * callbacks, which the instanceof checks above look for.
     */
    public interface FullPenTabListener extends PenTabListener, PlaybackListener, CompletionListener {

    }
}
