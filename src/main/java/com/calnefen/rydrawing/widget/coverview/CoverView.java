/*
 * Animates a book-like cover swinging open over a content image and closing back onto it, using
 * two ImageViews inside a FrameLayout. prepareAnimationParams must run first: it sizes and places
 * both images at the start bounds and computes the pivot and scale that stretch the content to the
 * end bounds. startOpenAnimation then turns the cover about its left hinge to ROTATION_YAW while
 * both images scale up, and startCloseAnimation plays the reverse. The end of the content animator
 * set, or setInterrupted(true), calls onAnimationFinished, which flips the opened flag and
 * notifies the listener.
 */
package com.calnefen.rydrawing.widget.coverview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LogUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoverView extends FrameLayout implements Animator.AnimatorListener {

    private static final String TAG = "CoverView";

    private static final boolean DEBUG_DRAW_SCALE_BITMAP = false;

    /**
     * Multiplied by the display density to give the cover's camera distance; a far camera keeps
     * the 3D Y rotation from looking strongly distorted.
     */
    private static final int CAMERA_DISTANCE = 20000;
    /**
     * Y rotation of the fully open cover in degrees; opening turns from 0 to this value and
     * closing turns back.
     */
    private static final int ROTATION_YAW = -150;
    /**
     * Margins around the content inside the cover image, read from dimension resources and
     * reloaded on configuration change.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    /**
     * Filled only by createDebugBitmap.
     */
    private int contentWidth;
    private int contentHeight;

    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimationType {
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_CLOSING = 2;
    /**
     * Duration of every animator; isDebugMode always returns false, so the value is 700 ms.
     */
    private static final int ANIM_DURATION = isDebugMode() ? 7000 : 700;
    /**
     * Holds one of the STATE_ values; STATE_IDLE tells onAnimationFinished that the current
     * animation was already finished.
     */
    private volatile int animationType = 0;

    private Bitmap snapshotBitmap;

    private volatile boolean interrupted;

    /**
     * The start bounds object passed to prepareAnimationParams, not a copy; it receives the pivot
     * and scale and later supplies them, along with its left, to both start methods.
     */
    private ViewBounds animParams;

    public interface CoverAnimationListener {
        void onAnimationStarted();

        void onOpened();

        void onClosed();
    }

    private ImageView coverImageView;
    private ImageView contentImageView;

    /**
     * True after an open finished and false after a close; the start methods check it, so opening
     * runs only from closed and closing only from open.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);
    private volatile boolean animating;

    private AnimatorSet coverAnimatorSet;
    private AnimatorSet contentAnimatorSet;

    private CoverAnimationListener animationListener;

    public CoverView(@NonNull Context context) {
        this(context, null);
    }

    public CoverView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CoverView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.note_category_cover, this, true);
        coverImageView = rootView.findViewById(R.id.iv_cover);
        contentImageView = rootView.findViewById(R.id.iv_content);
        loadMargins(getResources());
        if (isDebugMode()) {
            createDebugBitmap();
            setBackgroundColor(Color.YELLOW);
        }
    }

    /**
     * Builds a blue bitmap the size of content plus margins, with a red rectangle at the content
     * position, used as the content image in debug mode so the margins show.
     */
    private void createDebugBitmap() {
        contentWidth = getResources().getDimensionPixelOffset(R.dimen.gallery_category_cover_content_width);
        contentHeight = getResources().getDimensionPixelOffset(R.dimen.gallery_category_cover_content_height);

        Paint paint = new Paint();
        paint.setColor(Color.RED);

        Rect rect = new Rect(0, 0, contentWidth, contentHeight);
        snapshotBitmap = Bitmap.createBitmap(
                contentWidth + marginLeft + marginRight,
                contentHeight + marginTop + marginBottom,
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(snapshotBitmap);
        canvas.drawColor(Color.BLUE);
        canvas.translate(marginLeft, marginTop);
        canvas.drawRect(rect, paint);
    }


    private void loadMargins(Resources resources) {
        marginLeft = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_left);
        marginTop = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_top);
        marginRight = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_right);
        marginBottom = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_bottom);
    }

    private static boolean isDebugMode() {
        return false;
    }

    /**
     * Synchronized and guarded by STATE_IDLE, so a second call for the same animation does
     * nothing; for example, after setInterrupted(true) finishes early, the animator's later end
     * returns at once. The flag is flipped from its old value: open becomes closed with onClosed,
     * otherwise closed becomes open with onOpened. animating is cleared last.
     */
    private synchronized void onAnimationFinished() {
        LogUtils.info(TAG, "notifyAnimationEnd: mAnimationType = " + animationType);
        if (animationType == STATE_IDLE) {
            return;
        }
        animationType = STATE_IDLE;

        LogUtils.info(TAG, "notifyAnimationEnd: isOpened = " + opened.get());

        if (opened.get()) {
            setOpened(false);
            notifyClosed();
        } else {
            setOpened(true);
            notifyOpened();
        }

        animating = false;
    }

    private void notifyAnimationStart() {
        if (animationListener != null) {
            animationListener.onAnimationStarted();
        }
    }

    private void notifyClosed() {
        if (animationListener != null) {
            animationListener.onClosed();
        }
    }

    private void notifyOpened() {
        if (animationListener != null) {
            animationListener.onOpened();
        }
    }

    /**
     * Needs both sets, which exist only after a start method has run. Android delivers
     * onAnimationEnd after a cancel as well, so a cancelled content set still reaches
     * onAnimationFinished and flips the opened flag.
     */
    public void cancelAnimations() {
        coverAnimatorSet.cancel();
        contentAnimatorSet.cancel();
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public Drawable getContentDrawable() {
        return contentImageView.getDrawable();
    }

    public Drawable getCoverDrawable() {
        return coverImageView.getDrawable();
    }

    public boolean isOpened() {
        return opened.get();
    }

    /**
     * Scales are chosen so that scaling the start-sized content about one pivot pushes each edge
     * at least as far as the matching end edge. Each axis splits the content size in proportion to
     * the two edge distances, puts the pivot at that split and takes the larger side ratio.
     * Example with zero margins, start left 100 and width 200, end 0 to 500: distanceLeft 100,
     * distanceRight 200, x1 = 66, x2 = 134, sX1 = 166/66 ≈ 2.52, sX2 = 334/134 ≈ 2.49, so sX ≈
     * 2.52 and pivotX = 66.
     */
    public void prepareAnimationParams(ViewBounds startValue, ViewBounds endValue) {
        animParams = startValue;

        LogUtils.info(TAG, "prepareAnimationParams: startValue = " + startValue + ", endValue = " + endValue);

        android.widget.FrameLayout.LayoutParams coverLp = (android.widget.FrameLayout.LayoutParams) coverImageView.getLayoutParams();
        coverLp.width = startValue.getWidth();
        coverLp.height = startValue.getHeight();
        coverImageView.setLayoutParams(coverLp);

        android.widget.FrameLayout.LayoutParams contentLp = (android.widget.FrameLayout.LayoutParams) contentImageView.getLayoutParams();
        contentLp.width = startValue.getWidth();
        contentLp.height = startValue.getHeight();
        contentImageView.setLayoutParams(contentLp);

        // Margins are added so the distances run from the content area's edges, which sit inside
        // the cover image, rather than from the image's outer edge.
        int distanceLeft = startValue.getLeft() - endValue.getLeft() + marginLeft;
        int distanceRight = endValue.getRight() - startValue.getRight() + marginRight;

        int distanceTop = startValue.getTop() - endValue.getTop() + marginTop;
        int distanceBottom = endValue.getBottom() - startValue.getBottom() + marginBottom;

        // Content size without margins; x1/x2 and y1/y2 are its two parts on each axis.
        int viewContentWidth = startValue.getWidth() - marginLeft - marginRight;
        int viewContentHeight = startValue.getHeight() - marginTop - marginBottom;

        int x1 = (int) (viewContentWidth * distanceLeft * 1.0f / (distanceLeft + distanceRight));
        int x2 = viewContentWidth - x1;

        LogUtils.info(TAG, "prepareAnimationParams x1 = " + x1 + ", x2 = "
                + (int) (viewContentWidth * distanceRight * 1.0f / (distanceLeft + distanceRight))
                + ", contentWidth = " + viewContentWidth);
        LogUtils.info(TAG, "prepareAnimationParams distanceLeft = " + distanceLeft + ", distanceRight = " + distanceRight);

        float sX1 = (distanceLeft + x1) * 1.0f / x1;
        float sX2 = (distanceRight + x2) * 1.0f / x2;

        LogUtils.info(TAG, "prepareAnimationParams sX1 = " + sX1 + ", sX2 = " + sX2);

        float sX = Math.max(sX1, sX2);

        int y1 = (int) (viewContentHeight * distanceTop * 1.0f / (distanceTop + distanceBottom));
        int y2 = viewContentHeight - y1;

        float sY1 = (distanceTop + y1) * 1.0f / y1;
        float sY2 = (distanceBottom + y2) * 1.0f / y2;

        float sY = Math.max(sY1, sY2);

        int pivotX = x1 + marginLeft;
        int pivotY = y1 + marginTop;

        animParams.setPivotX(pivotX);
        animParams.setPivotY(pivotY);
        animParams.setScaleX(sX);
        animParams.setScaleY(sY);

        // The cover hinges at the content's left edge (marginLeft) and shares the content's
        // vertical pivot; only the content uses the computed horizontal pivot.
        coverImageView.setPivotX(marginLeft);
        coverImageView.setPivotY(pivotY);
        coverImageView.setCameraDistance(getResources().getDisplayMetrics().density * CAMERA_DISTANCE);
        // Both images are placed at the start position through translation, not through their
        // layout position.
        coverImageView.setTranslationX(startValue.getLeft());
        coverImageView.setTranslationY(startValue.getTop());

        LogUtils.info(TAG, "cameraDistance = " + coverImageView.getCameraDistance());

        contentImageView.setPivotX(pivotX);
        contentImageView.setPivotY(pivotY);
        contentImageView.setTranslationX(startValue.getLeft());
        contentImageView.setTranslationY(startValue.getTop());
    }

    /**
     * Starts from the open pose, with the cover already scaled and turned to ROTATION_YAW. Both
     * images then shrink back to scale 1 while the cover turns to 0 and slides from -marginLeft ×
     * scaleX back to the start left. Alpha is reset to 1 and the view is shown before the
     * animators start.
     */
    public synchronized void startCloseAnimation() {
        if (!opened.get()) return;

        LogUtils.info(TAG, "startCloseBookAnim: ");

        animationType = STATE_CLOSING;

        animating = true;

        notifyAnimationStart();

        setVisibility(VISIBLE);

        setAlpha(1);
        if (isDebugMode()) {
            contentImageView.setImageBitmap(snapshotBitmap);
        }
        coverImageView.setScaleX(animParams.getScaleX());
        coverImageView.setScaleY(animParams.getScaleY());
        coverImageView.setRotationY(ROTATION_YAW);

        ObjectAnimator scaleXOpenAnim = ObjectAnimator.ofFloat(coverImageView, "scaleX", animParams.getScaleX(), 1);
        scaleXOpenAnim.setDuration(ANIM_DURATION);

        ObjectAnimator scaleYOpenAnim = ObjectAnimator.ofFloat(coverImageView, "scaleY", animParams.getScaleY(), 1);
        scaleYOpenAnim.setDuration(ANIM_DURATION);

        ObjectAnimator translateXOpenAnim = ObjectAnimator.ofFloat(coverImageView, "translationX",
                0 - marginLeft * animParams.getScaleX(), animParams.getLeft());

        translateXOpenAnim.setDuration(ANIM_DURATION);

        ObjectAnimator rotationYOpenAnim = ObjectAnimator.ofFloat(coverImageView, "rotationY", ROTATION_YAW, 0);
        rotationYOpenAnim.setDuration(ANIM_DURATION);

        coverAnimatorSet = new AnimatorSet();
        coverAnimatorSet.playTogether(scaleXOpenAnim, scaleYOpenAnim, translateXOpenAnim, rotationYOpenAnim);
        coverAnimatorSet.start();

        contentImageView.setScaleX(animParams.getScaleX());
        contentImageView.setScaleY(animParams.getScaleY());

        ObjectAnimator scaleXCloseAnim = ObjectAnimator.ofFloat(contentImageView, "scaleX", animParams.getScaleX(), 1);
        scaleXCloseAnim.setDuration(ANIM_DURATION);
        ObjectAnimator scaleYCloseAnim = ObjectAnimator.ofFloat(contentImageView, "scaleY", animParams.getScaleY(), 1);
        scaleYCloseAnim.setDuration(ANIM_DURATION);

        // Only the content set carries the listener, so completion is handled once per animation.
        contentAnimatorSet = new AnimatorSet();
        contentAnimatorSet.playTogether(scaleXCloseAnim, scaleYCloseAnim);
        contentAnimatorSet.start();
        contentAnimatorSet.addListener(this);
    }

    /**
     * Both images scale from 1 to the prepared scales over ANIM_DURATION; the cover also slides
     * from the start left to -marginLeft × scaleX and turns from 0 to ROTATION_YAW about its
     * hinge, uncovering the content.
     */
    public synchronized void startOpenAnimation() {
        if (opened.get()) return;

        LogUtils.info(TAG, "startOpenBookAnim: ");

        animationType = STATE_OPENING;

        animating = true;

        notifyAnimationStart();

        setVisibility(VISIBLE);

        if (isDebugMode()) {
            contentImageView.setImageBitmap(snapshotBitmap);
        }

        ObjectAnimator scaleXOpenAnim1 = ObjectAnimator.ofFloat(coverImageView, "scaleX", 1, animParams.getScaleX());
        scaleXOpenAnim1.setDuration(ANIM_DURATION);

        ObjectAnimator scaleYOpenAnim1 = ObjectAnimator.ofFloat(coverImageView, "scaleY", 1, animParams.getScaleY());
        scaleYOpenAnim1.setDuration(ANIM_DURATION);

        ObjectAnimator translateXOpenAnim1 = ObjectAnimator.ofFloat(coverImageView, "translationX",
                animParams.getLeft(), 0 - marginLeft * animParams.getScaleX());

        translateXOpenAnim1.setDuration(ANIM_DURATION);

        ObjectAnimator rotationYOpenAnim1 = ObjectAnimator.ofFloat(coverImageView, "rotationY", 0, ROTATION_YAW);
        rotationYOpenAnim1.setDuration(ANIM_DURATION);

        coverAnimatorSet = new AnimatorSet();
        coverAnimatorSet.playTogether(scaleXOpenAnim1, scaleYOpenAnim1, translateXOpenAnim1, rotationYOpenAnim1);
        coverAnimatorSet.start();

        ObjectAnimator scaleXOpenAnim2 = ObjectAnimator.ofFloat(contentImageView, "scaleX", 1, animParams.getScaleX());
        scaleXOpenAnim2.setDuration(ANIM_DURATION);

        ObjectAnimator scaleYOpenAnim2 = ObjectAnimator.ofFloat(contentImageView, "scaleY", 1, animParams.getScaleY());
        scaleYOpenAnim2.setDuration(ANIM_DURATION);

        contentAnimatorSet = new AnimatorSet();
        contentAnimatorSet.playTogether(scaleXOpenAnim2, scaleYOpenAnim2);
        contentAnimatorSet.addListener(this);
        contentAnimatorSet.start();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Reacts only to the set currently held in contentAnimatorSet, so an end from a set replaced
     * by a later start is ignored.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == contentAnimatorSet) {
            onAnimationFinished();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Reloads the margins only; the pivot and scale already stored in animParams keep their old
     * values until prepareAnimationParams runs again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadMargins(getResources());
    }

    public void setContentBitmap(Bitmap bitmap) {
        contentImageView.setImageBitmap(bitmap);
    }

    public void setContentDrawable(Drawable drawable) {
        contentImageView.setImageDrawable(drawable);
    }

    public void setContentImageResource(@DrawableRes int resId) {
        contentImageView.setImageResource(resId);
    }

    public void setContentVisibility(int visibility) {
        contentImageView.setVisibility(visibility);
    }

    public void setCoverDrawable(Drawable drawable) {
        coverImageView.setImageDrawable(drawable);
    }

    public void setCoverImageResource(@DrawableRes int resId) {
        coverImageView.setImageResource(resId);
    }

    public void setCoverImageResource(Bitmap bitmap) {
        coverImageView.setImageBitmap(bitmap);
    }

    public void setCoverScaleType(ImageView.ScaleType scaleType) {
        coverImageView.setScaleType(scaleType);
    }

    /**
     * True hides the view and completes the state at once, flipping opened and notifying, while
     * any running animators continue; their later end is ignored because animationType is then
     * idle. False only stores the flag.
     */
    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
        if (interrupted) {
            setVisibility(INVISIBLE);
            onAnimationFinished();
        }
    }

    public void setOnAnimationEndListener(CoverAnimationListener listener) {
        this.animationListener = listener;
    }

    /**
     * Writes the flag directly, without animating or notifying; the start methods then treat it as
     * the current pose.
     */
    public void setOpened(boolean opened) {
        this.opened.set(opened);
    }
}
