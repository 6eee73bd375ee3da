/*
 * Lets the user press two list items with two fingers and drag floating snapshots of both;
 * bringing one finger over the other item's snapshot asks a listener to merge them. When a second
 * finger lands on a different child, both children are captured as bitmaps. If the listener allows
 * it, enterTwoPointMode shows them as untouchable overlay windows that follow each finger by
 * pointer id once a 50 ms delay sets dragReady. When a finger enters the other snapshot's padded
 * bounds and startMerge agrees, one snapshot slides onto the other, and performMerge receives an
 * Observable. Once subscribed, that Observable slides the remaining snapshot home and emits its
 * item's adapter position. The flags dragging, dragReady, merging and ignoreTouch carry state
 * between the intercept and touch handlers, and the bus receives status 0 when a drag begins and
 * status 1 when touches end.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.Nullable;

import io.reactivex.annotations.NonNull;

import com.calnefen.rydrawing.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import app.data.model.LegacyRxBus;
import app.data.model.StatusHolder;

public class DragRecyclerView extends RecyclerView {

    private static final String LOG_TAG = DragRecyclerView.class.getName();

    /**
     * Status bar height in pixels, or -1 when the system dimension is not found; it is subtracted
     * from finger y in isInsideBounds.
     */
    private int statusBarHeight;
    /**
     * Pointer ids, not indexes, of the finger on the dragged item and the finger on the target
     * item; indexes can shift when other pointers lift, so each move looks them up again.
     */
    private int activePointerId;
    private int secondPointerId;

    /**
     * First finger position in this view's coordinates when the second finger landed; it sets the
     * dragged snapshot's home position.
     */
    private int downX;
    private int downY;
    /**
     * Second finger position at that moment; it sets the target snapshot's home position.
     */
    private int secondDownX;
    private int secondDownY;
    /**
     * This view's location in its window, added so overlay positions are in window coordinates.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Where the first finger grabbed dragView relative to its top-left, so the snapshot keeps that
     * grab point under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * The same grab offset for the second finger within targetView.
     */
    private int targetTouchOffsetX;
    private int targetTouchOffsetY;

    /**
     * Set 50 ms after entering two-point mode; the snapshots follow the fingers only while it is
     * true.
     */
    private boolean dragReady;
    /**
     * True from entering two-point mode until the drag stops or the merge finishes.
     */
    private boolean dragging;
    private boolean dragEnabled;
    /**
     * Set when a merge starts; the rest of the gesture's moves and extra fingers are then consumed
     * until ACTION_UP clears it.
     */
    private boolean ignoreTouch;
    /**
     * True while merge animations run; nearly every touch event is consumed and stopDrag does
     * nothing until it is cleared.
     */
    private boolean merging;

    private WindowManager windowManager;
    private WindowManager.LayoutParams dragImageParams;
    private WindowManager.LayoutParams targetImageParams;
    private ImageView dragImageView;
    private ImageView targetImageView;
    private View dragView;
    private View targetView;
    private Bitmap dragBitmap;
    private Bitmap targetBitmap;

    private Handler handler = new Handler();
    /**
     * Arms dragReady after the delay posted in enterTwoPointMode; the callback is removed if
     * either tracked finger lifts first.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            dragReady = true;
        }
    };

    private OnDragListener dragListener;

    /**
     * Callbacks that decide on and perform the merge. The sign of compareDistance picks which
     * snapshot is stacked on top and which one slides. performMerge receives first the view whose
     * snapshot remains, plus an Observable that emits that view's adapter position.
     */
    public interface OnDragListener {
        boolean startMerge(View view1, View view2);

        int compareDistance(View view1, View view2);

        boolean canStartTwoPointMode(View view1, View view2);

        void performMerge(View view1, View view2, Observable<Integer> observable);
    }

    public void setDragable(boolean dragable) {
        dragEnabled = dragable;
    }

    public void setItemTouchListener(OnDragListener listener) {
        dragListener = listener;
    }

    public DragRecyclerView(Context context) {
        this(context,null);
    }
    public DragRecyclerView(Context context, @Nullable AttributeSet attrs){
        this(context, attrs, 0);
    }
    public DragRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
        dragEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // During a merge every event is intercepted, so the children get nothing.
        if (merging) {
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (dragEnabled) {
                    // The child under the first finger, possibly null; it is looked up again when
                    // a second finger lands.
                    dragView = findChildAt(e.getX(), e.getY());
                    activePointerId = e.getPointerId(e.getActionIndex());
                    LogUtils.error(LOG_TAG,"ACTION_DOWN " + activePointerId);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                LogUtils.error(LOG_TAG,"ACTION_POINTER_DOWN " + e.getPointerId(e.getActionIndex()));
                if (!dragEnabled) {
                    break;
                }
                //if has two fingers, enter into two point mode
                if (ignoreTouch) {
                    // After a merge has started in this gesture, further fingers are intercepted
                    // and ignored.
                    return true;
                }

                // Starting requires a child under the first touch and no drag already running.
                if (dragView == null || dragging) {
                    break;
                }
                // Only exactly two fingers start the mode; with a third finger nothing changes.
                if (e.getPointerCount() != 2) {
                    break;
                }
                // There's still another finger on the screen.
                int secondIndex = e.getActionIndex();
                // With two pointers the indexes are 0 and 1, so the first finger is whichever
                // index did not just go down.
                int firstIndex = secondIndex == 0 ? 1 : 0;
                activePointerId = e.getPointerId(firstIndex);
                // Looked up again from the first finger's current position, since the finger may
                // have moved since ACTION_DOWN.
                dragView = findChildAt(e.getX(firstIndex), e.getY(firstIndex));
                if (dragView == null) {
                    break;
                }
                secondPointerId = e.getPointerId(secondIndex);
                targetView = findChildAt(e.getX(secondIndex), e.getY(secondIndex));
                // Both fingers on the same child, or the second finger on empty space: the event
                // is intercepted but no mode starts.
                if (targetView == null || targetView == dragView) {
                    return true;
                }

                downX = (int) e.getX(firstIndex);
                downY = (int) e.getY(firstIndex);

                int[] xy = new int[2];
                getLocationInWindow(xy);
                offsetX = xy[0];
                offsetY = xy[1];

                // Finger at (150, 220) over a child at left 100, top 200 gives offsets (50, 20);
                // with this view at window (0, 80), toDragX(150) = 100 and toDragY(220) = 280, the
                // child's own window position.
                touchOffsetX = downX - dragView.getLeft();
                touchOffsetY = downY - dragView.getTop();

                dragView.setDrawingCacheEnabled(true);
                // The drawing cache is copied with createBitmap before it is destroyed, so the
                // snapshot outlives the cache.
                Bitmap bitmap = dragView.getDrawingCache();
                // A null cache abandons the start and falls through to the default intercept
                // handling.
                if (bitmap == null) {
                    break;
                }
                dragBitmap = Bitmap.createBitmap(bitmap);
                dragView.destroyDrawingCache();

                // cache target bitmap
                secondDownX = (int) e.getX(secondIndex);
                secondDownY = (int) e.getY(secondIndex);
                targetTouchOffsetX = secondDownX - targetView.getLeft();
                targetTouchOffsetY = secondDownY - targetView.getTop();

                targetView.setDrawingCacheEnabled(true);
                Bitmap targetViewBitmap = targetView.getDrawingCache();
                if (targetViewBitmap == null) {
                    break;
                }
                targetBitmap = Bitmap.createBitmap(targetViewBitmap);
                targetView.destroyDrawingCache();

                if (dragListener != null && dragListener.canStartTwoPointMode(dragView, targetView)) {
                    LogUtils.error(LOG_TAG,"enterTwoPointMode");
                    enterTwoPointMode();
                }
                // Intercepts once both snapshots exist, whether or not the listener allowed
                // two-point mode.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled) {
                    // While dragging, moves are taken from the children so they don't react to
                    // them.
                    if (dragging) {
                        return true;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    private void enterTwoPointMode() {
        dragging = true;
        // Announces the start of the drag on the bus with status 0.
        StatusHolder holder = new StatusHolder(0);
        LegacyRxBus.getInstance().post(holder);
        dragImageParams = getDragImageWindowLayoutParams();
        dragImageParams.x = toDragX(downX);
        dragImageParams.y = toDragY(downY);
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(dragBitmap);

        targetImageParams = getDragImageWindowLayoutParams();
        targetImageParams.x = toTargetX(secondDownX);
        targetImageParams.y = toTargetY(secondDownY);
        targetImageView = new ImageView(getContext());
        targetImageView.setImageBitmap(targetBitmap);

        // The view added second is stacked above the first. A positive compareDistance therefore
        // puts the dragged snapshot on top, matching animateMergeReturn, which slides the lower
        // target snapshot under it.
        if (dragListener != null) {
            int compare = dragListener.compareDistance(dragView, targetView);
            if (compare > 0) {
                windowManager.addView(targetImageView, targetImageParams);
                windowManager.addView(dragImageView, dragImageParams);
            } else {
                windowManager.addView(dragImageView, dragImageParams);
                windowManager.addView(targetImageView, targetImageParams);
            }


            // The snapshots start following the fingers only after this delay sets dragReady.
            handler.postDelayed(longPressRunnable, 50);
        }
    }

    /**
     * Converts a touch x in this view to the dragged snapshot's window x; the worked example is at
     * the grab offsets in onInterceptTouchEvent.
     */
    private int toDragX(int touchX) {
        return touchX - touchOffsetX + offsetX;
    }

    private int toDragY(int touchY) {
        return touchY - touchOffsetY + offsetY;
    }

    /**
     * The same conversion for the target snapshot, using the second finger's grab offset.
     */
    private int toTargetX(int touchX) {
        return touchX - targetTouchOffsetX + offsetX;
    }

    private int toTargetY(int touchY) {
        return touchY - targetTouchOffsetY + offsetY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // During a merge only ACTION_UP gets through, so it can still clear ignoreTouch and call
        // stopDrag.
        if (merging && (e.getActionMasked() != MotionEvent.ACTION_UP)) {
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // All three conditions must hold; before dragReady, moves fall through to the
                // default handling unless ignoreTouch is set.
                if (dragging && dragReady && e.getPointerCount() > 1) {
                    if (dragView != null && dragView.isShown()) {
                        // INVISIBLE rather than GONE keeps the item's space in the list while its
                        // snapshot floats.
                        dragView.setVisibility(INVISIBLE);
                    }

                    if (targetView != null && targetView.isShown()) {
                        targetView.setVisibility(INVISIBLE);
                    }

                    // findPointerIndex maps the stored ids to this event's indexes.
                    int fingerOneIndex = e.findPointerIndex(activePointerId);
                    int fingerOneX = (int) e.getX(fingerOneIndex);
                    int fingerOneY = (int) e.getY(fingerOneIndex);
                    moveWindowView(dragImageView, dragImageParams, toDragX(fingerOneX), toDragY(fingerOneY));

                    int fingerTwoIndex = e.findPointerIndex(secondPointerId);
                    int fingerTwoX = (int) e.getX(fingerTwoIndex);
                    int fingerTwoY = (int) e.getY(fingerTwoIndex);
                    moveWindowView(targetImageView, targetImageParams, toTargetX(fingerTwoX), toTargetY(fingerTwoY));

                    // A hit means one finger is over the other item's snapshot.
                    boolean isTargetInside = isInsideBounds(fingerOneX, fingerOneY, fingerTwoX, fingerTwoY);
                    if (isTargetInside) {
                        if (dragListener != null) {
                            boolean startMerge = dragListener.startMerge(dragView, targetView);
                            if (startMerge) {
                                // Clearing dragReady stops the snapshots following the fingers
                                // while the merge animation moves them.
                                dragReady = false;
                                ignoreTouch = true;
                                animateMergeReturn();
                            }
                        }
                    }
                    return true;
                }
                if (ignoreTouch) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerId = e.getPointerId(e.getActionIndex());
                // Lifting either tracked finger ends the drag; lifting any other finger is ignored
                // here.
                if (pointerId == activePointerId || pointerId == secondPointerId) {
                    // Release the drag.
                    handler.removeCallbacks(longPressRunnable);
                    dragReady = false;
                    stopDrag();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                dragReady = false;
                stopDrag();
                break;
            case MotionEvent.ACTION_UP:
                // The gesture is over, so touches are no longer ignored.
                ignoreTouch = false;
                stopDrag();
                break;
        }
        return super.onTouchEvent(e);
    }

    private WindowManager.LayoutParams getDragImageWindowLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Translucent so the snapshot's transparency shows through. Top-left gravity makes x and y
        // plain offsets from the window's top-left. Not focusable and not touchable, so the
        // overlay never takes focus or the fingers' events from this view.
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        return params;
    }

    private static int getStatusBarHeight(Context context) {
        // Stays -1 when the system has no status_bar_height dimension.
        int result = -1;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            result = context.getResources().getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Finds the child view under the given point.
     */
    private View findChildAt(float x, float y) {
        // Returns the first child whose hit rectangle, in this view's coordinates, contains the
        // point; coordinates are truncated to ints, and null means no child is there.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (isViewHit(childAt, (int) x, (int) y)) {
                return childAt;
            }
        }

        return null;
    }

    private boolean isViewHit(View view, int x, int y) {
        if (view == null) {
            return false;
        }

        Rect rect = new Rect();
        view.getHitRect(rect);
        if (rect.contains(x, y)) {
            return true;
        }
        return false;
    }

    private void moveWindowView(View moveView, WindowManager.LayoutParams params, int x, int y) {
        // Writes into the stored params too, so later reads of x and y see the new position.
        params.x = x;
        params.y = y;

        windowManager.updateViewLayout(moveView, params);
    }

    /**
     * Shifts both fingers into window coordinates, less the status bar height. It then tests
     * finger one against the target snapshot and finger two against the dragged snapshot, each
     * grown by 30 px on every side. For a 100 × 80 snapshot at (200, 300), the padded box runs
     * from (170, 270) to (330, 410), with axes (160, 0) and (0, 140).
     */
    private boolean isInsideBounds(int fingerOneX, int fingerOneY, int fingerTwoX, int fingerTwoY) {
        fingerOneX += offsetX;
        fingerOneY += offsetY - statusBarHeight;
        fingerTwoX += offsetX;
        fingerTwoY += offsetY - statusBarHeight;
        Vector2 axisX = new Vector2(targetImageView.getWidth() + 60, 0);
        Vector2 axisY = new Vector2(0, targetImageView.getHeight() + 60);
        Vector2 topLeft = new Vector2(fingerOneX - (targetImageParams.x - 30), fingerOneY - (targetImageParams.y - 30));
        Vector2 bottomRight = new Vector2(targetImageParams.x + targetImageView.getWidth() + 30 - fingerOneX, targetImageParams.y + targetImageView.getHeight() + 30 - fingerOneY);

        // A pair matches when all four cross products are non-negative; the first matching pair
        // returns true.
        if (topLeft.cross(axisX) >= 0 && topLeft.cross(axisY) >= 0 && bottomRight.cross(axisX) >= 0 && bottomRight.cross(axisY) >= 0) {
            return true;
        }

        axisX = new Vector2(dragImageView.getWidth() + 60, 0);
        axisY = new Vector2(0, dragImageView.getHeight() + 60);
        topLeft = new Vector2(fingerTwoX - (dragImageParams.x - 30), fingerTwoY - (dragImageParams.y - 30));
        bottomRight = new Vector2(dragImageParams.x + dragImageView.getWidth() + 30 - fingerTwoX, dragImageParams.y + dragImageView.getHeight() + 30 - fingerTwoY);

        if (topLeft.cross(axisX) >= 0 && topLeft.cross(axisY) >= 0 && bottomRight.cross(axisX) >= 0 && bottomRight.cross(axisY) >= 0) {
            return true;
        }
        return false;
    }

    interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Animates one floating image onto the other to start the merge.
     */
    private void animateMergeReturn() {
        // Without a listener no merge can run, so merging stays false.
        if (dragListener == null) {
            return;
        }
        // Blocks touch handling until the return animation finishes.
        merging = true;

        // Uses the same compareDistance sign as when the overlays were added. A positive value
        // slides the target snapshot onto the dragged one; otherwise the dragged snapshot slides
        // onto the target. The one that moved is removed when it arrives.
        int compare = dragListener.compareDistance(dragView, targetView);
        if (compare > 0) {
            animateWindowMove(targetImageView, targetImageParams, targetImageParams.x, targetImageParams.y, dragImageParams.x, dragImageParams.y, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    windowManager.removeView(targetImageView);
                    targetImageView = null;
                    finishMergeAnimation(true);
                }
            });
        } else {
            animateWindowMove(dragImageView, dragImageParams, dragImageParams.x, dragImageParams.y, targetImageParams.x, targetImageParams.y, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    windowManager.removeView(dragImageView);
                    dragImageView = null;
                    finishMergeAnimation(false);
                }
            });
        }
    }

    public void animateWindowMove(final View moveView, final WindowManager.LayoutParams params, final int x1, final int y1, final int x2, final int y2, final OnAnimationEndListener animationEndListener) {
        // Moves a window view linearly from (x1, y1) to (x2, y2) over 300 ms by animating a
        // percentage from 0 to 100; for x1 = 100 and x2 = 300, value 25 gives x = 150.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                params.x = (int) (x1 + (x2 - x1) * value / 100);
                params.y = (int) (y1 + (y2 - y1) * value / 100);
                windowManager.updateViewLayout(moveView, params);
                // The end is detected inside the update listener, when the animated value reaches
                // exactly 100 on the last frame.
                if (value == 100) {
                    if (animationEndListener != null) {
                        animationEndListener.onAnimationEnd();
                    }
                }
            }
        });
        valueAnimator.setDuration(300).start();
    }

    /**
     * Moves the remaining image back to its start position and hands the merge to the listener.
     */
    private void finishMergeAnimation(boolean dragToTarget) {
        // The remaining view's adapter position is captured before the hand-off, and nothing
        // inside the Observable runs until the listener subscribes.
        if (dragToTarget) {
            final int position = getChildAdapterPosition(dragView);
            // On subscribe, slides the dragged snapshot back to where it first appeared. It then
            // posts status 1, removes the window, clears merging and dragging, and emits the
            // captured position.
            ObservableOnSubscribe<Integer> onSubscribe = new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<Integer> iObservableEmitter) throws Exception {
                    int startX = dragImageParams.x;
                    int startY = dragImageParams.y;
                    final int endX = toDragX(downX);
                    final int endY = toDragY(downY);
                    animateWindowMove(dragImageView, dragImageParams, startX, startY, endX, endY, new OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            StatusHolder statusHolder = new StatusHolder(1);
                            LegacyRxBus.getInstance().post(statusHolder);
                            windowManager.removeView(dragImageView);
                            dragImageView = null;
                            merging = false;
                            dragging = false;
                            iObservableEmitter.onNext(position);
                        }
                    });
                }
            };
            // subscribeOn the main thread keeps the animator and the window updates on the UI
            // thread, whatever thread subscribes.
            Observable<Integer> observable = Observable.create(onSubscribe).subscribeOn(AndroidSchedulers.mainThread());
            dragListener.performMerge(dragView,targetView, observable);
        } else {
            // Mirror case: the target snapshot remains and returns to its start, and targetView
            // comes first in performMerge.
            final int position = getChildAdapterPosition(targetView);
            ObservableOnSubscribe<Integer> onSubscribe = new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<Integer> iObservableEmitter) throws Exception {
                    int startX = targetImageParams.x;
                    int startY = targetImageParams.y;
                    final int endX = toTargetX(secondDownX);
                    final int endY = toTargetY(secondDownY);
                    animateWindowMove(targetImageView, targetImageParams, startX, startY, endX, endY, new OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            StatusHolder statusHolder = new StatusHolder(1);
                            LegacyRxBus.getInstance().post(statusHolder);
                            windowManager.removeView(targetImageView);
                            targetImageView = null;
                            merging = false;
                            dragging = false;
                            iObservableEmitter.onNext(position);
                        }
                    });
                }
            };
            Observable<Integer> observable = Observable.create(onSubscribe).subscribeOn(AndroidSchedulers.mainThread());
            dragListener.performMerge(targetView, dragView,observable);
        }
    }

    /**
     * Outside a merge, shows the original items again, removes any overlays and posts status 1. It
     * runs on every up and cancel, so status 1 is posted even for gestures that never dragged.
     * Inside a merge it does nothing, leaving the cleanup to the merge animation.
     */
    private void stopDrag() {
        LogUtils.error(LOG_TAG,"onStopDrag doingMergeAnim = " + merging);
        if (!merging) {
            if (dragImageView != null) {
                dragView.setVisibility(VISIBLE);
                windowManager.removeView(dragImageView);
                dragImageView = null;
            }
            if (targetImageView != null) {
                targetView.setVisibility(VISIBLE);
                windowManager.removeView(targetImageView);
                targetImageView = null;
            }
            dragging = false;
            StatusHolder statusHolder = new StatusHolder(1);
            LegacyRxBus.getInstance().post(statusHolder);
        }
    }

    /**
     * Removes any overlay windows without restoring the items' visibility or changing the drag
     * flags.
     */
    public void clearDragViews() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
        if (targetImageView != null) {
            windowManager.removeView(targetImageView);
            targetImageView = null;
        }
    }

    /**
     * Clears merging, which otherwise keeps touches consumed and stopDrag inactive.
     */
    public void resetMergeState() {
        merging = false;
    }

}
