/*
 * Popup that tells the user whether a connection was made, choosing the cover image and tip text
 * from the connected flag given at construction. When shown with showAtBottom it dismisses itself
 * after AUTO_DISMISS_DELAY ms through a Handler, and any dismiss clears that pending callback. Two
 * builders return unstarted animators for the cover. One is a single 180-degree flip around the
 * cover's left edge. The other is a two-stage flip that swaps the cover face halfway and then
 * slides the cover and back image right together.
 */
package com.calnefen.rydrawing.widget.popup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;

/**
 * Popup that shows the connection state tips.
 */
public class ConnectAnimPopupWindow extends BasePopupWindow {

    private static final String TAG = "ConnectAnimPopupWindow";
    /**
     * rotationY targets in degrees: -90 leaves the cover edge-on and -180 turns it fully over.
     */
    private static final float ANGLE_HALF = -90.0F;
    private static final float ANGLE_FULL = -180.0F;
    private static final  int DURATION_LONG = 1800;
    private static final  int DURATION_SHORT = 500;
    private static final  int AUTO_DISMISS_DELAY = 1600;

    private ImageView backImage;
    private ImageView coverImage;
    private TextView tipsText;

    private boolean connected;

    /**
     * Bound to the Looper of the constructing thread, so the popup must be built on a thread that
     * has one, normally the main thread; the delayed dismiss runs there.
     */
    private Handler handler = new Handler();

    /**
     * ConnectAnimPopupWindow's Constructor.
     *
     * @param context context.
     * @param connected boolean.
     */
    public ConnectAnimPopupWindow(Context context, boolean connected) {
        // super() has already run initViews, so backImage, coverImage and tipsText are set here.
        super(context);
        // Replaces the base class's wrap-content width so the popup spans its parent.
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        this.connected = connected;
        coverImage.setBackgroundResource(connected ? R.drawable.note_skin_bg_cover_connected
                : R.drawable.note_skin_bg_cover_disconnected);
        tipsText.setText(this.connected ? R.string.write_board_state_app_did_connect
                : R.string.write_board_state_app_did_disconnect);

    }

    @Override
    protected void initViews() {
        backImage = getContentView().findViewById(R.id.iv_back_image);
        coverImage = getContentView().findViewById(R.id.iv_cover);
        tipsText = getContentView().findViewById(R.id.tv_tips);
    }

    @Override
    public void showAtBottom(View ancestor) {
        super.showAtBottom(ancestor);
        // Auto-dismiss after 1600 ms. dismiss removes this callback, so an earlier manual dismiss
        // does not lead to a second one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        },AUTO_DISMISS_DELAY);
    }

    /**
     * Flips the cover image around its left edge.
     *
     * @return {@link Animator}
     */
    public Animator createFlipAnimator() {
        ObjectAnimator coverAnim = ObjectAnimator
                .ofFloat(coverImage, "rotationY", 0, ANGLE_FULL);

        // Pivot on the left edge at mid-height so the cover swings like a book cover. getHeight is
        // 0 before layout, so the view must be laid out for the pivot to be at mid-height.
        coverImage.setPivotX(0);
        coverImage.setPivotY(coverImage.getHeight() / 2.0f);
        coverAnim.setDuration(DURATION_LONG);
        coverAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return coverAnim;
    }

    /**
     * Flips the cover image and then slides it together with the back image.
     *
     * @return {@link Animator}
     */
    public Animator createCoverAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet moveBackAnimation = new AnimatorSet();

        coverImage.setPivotX(0);
        coverImage.setPivotY(coverImage.getHeight() / 2.0f);
        // Translation is reset first so a repeated run starts the cover from its resting position.
        coverImage.setTranslationX(0);

        ObjectAnimator coverAnim = ObjectAnimator.ofFloat(coverImage, "rotationY", 0, ANGLE_HALF);
        // The first half of the flip takes 900 ms; the second stage gets the same 900 ms from the
        // set's setDuration below.
        coverAnim.setDuration(DURATION_LONG / 2);

        ObjectAnimator backAnim = ObjectAnimator.ofFloat(coverImage, "rotationY",
                ANGLE_HALF, ANGLE_FULL);
        backAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Swaps the face while the cover is edge-on at -90 degrees, so the new image shows
                // as it turns the rest of the way.
                coverImage.setBackgroundResource(R.drawable.cover5);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Both images slide by half the back image's width. The width is read when the animator is
        // built, so it is 0 before layout.
        int backImageOffsetX = backImage.getWidth() / 2;
        final Animator movePadAnimator = ObjectAnimator.ofFloat(coverImage, "translationX",
                0, backImageOffsetX);

        final Animator moveBackAnimator = ObjectAnimator.ofFloat(backImage, "translationX",
                0, backImageOffsetX);
        TimeInterpolator mInterpolator = new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Equals sin(90 * input) in degrees: 0 at the start, about 0.71 at the midpoint
                // and 1 at the end, so the slide starts fast and eases out.
                return (float) Math.cos(Math.toRadians(input * ANGLE_HALF
                        + ANGLE_HALF)) * (-1);
            }
        };

        movePadAnimator.setInterpolator(mInterpolator);
        moveBackAnimator.setInterpolator(mInterpolator);

        // The face swap, cover slide and back slide run together, all after the first half of the
        // flip finishes.
        moveBackAnimation.playTogether(backAnim, movePadAnimator, moveBackAnimator);
        animatorSet.playSequentially(coverAnim, moveBackAnimation.setDuration(DURATION_LONG / 2));
        return animatorSet;
    }

    @Override
    public void dismiss() {
        // Pending auto-dismiss callbacks are removed first so they cannot fire later on a closed
        // popup.
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_connect_anim;
    }
}
