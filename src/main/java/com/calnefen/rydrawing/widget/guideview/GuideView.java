/*
 * show() attaches a private Overlay view to the activity's content frame. The overlay paints the
 * dim layer and cuts the anchor's hole on each draw, working out the anchor's position afresh for
 * every draw and touch. The guide counts as showing only while that overlay is attached. dismiss()
 * detaches it and drops the reference, so show() can add a new one later. The listener hears
 * onShow right after the overlay is added, onShown from a posted runnable, and onDismiss after
 * removal.
 */
package com.calnefen.rydrawing.widget.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A first-use guide: a dimmed layer over the whole screen with the anchor view left clear, shown
 * once for a step (the step number tells the screens' guides apart). A tap closes it, or, when
 * touches pass through, only a tap on the anchor does (and reaches the anchor). When the anchor is
 * the whole window, nothing is cleared.
 */
public class GuideView {

    private final View anchor;

    private final int step;

    private final Activity activity;

    private final boolean dismissOnTouch;

    private final GuideCallbacks.Listener listener;

    private final boolean roundHole;

    private final boolean passTouchToAnchor;

    /**
     * Null until show() and null again after dismiss().
     */
    private Overlay overlay;

    public GuideView(View anchor, int step, Activity activity, boolean dismissOnTouch,
                     GuideCallbacks.Listener listener) {
        this(anchor, step, activity, dismissOnTouch, listener, false, false);
    }

    public GuideView(View anchor, int step, Activity activity, boolean dismissOnTouch,
                     GuideCallbacks.Listener listener, boolean roundHole, boolean passTouchToAnchor) {
        this.anchor = anchor;
        this.step = step;
        this.activity = activity;
        this.dismissOnTouch = dismissOnTouch;
        this.listener = listener;
        this.roundHole = roundHole;
        this.passTouchToAnchor = passTouchToAnchor;
    }

    public int getStep() {
        return step;
    }

    /**
     * Adds the guide over the activity's content; does nothing once the activity is finishing.
     */
    public GuideView show() {
        // A second call while attached adds no second overlay.
        if (isShowing() || activity == null || activity.isFinishing()) {
            return this;
        }
        ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        overlay = new Overlay(activity);
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShow();
        }
        // Posting defers onShown to a later turn of the main loop. The isShowing check skips it if
        // the guide was dismissed in between.
        overlay.post(new Runnable() {
            @Override
            public void run() {
                if (isShowing() && listener != null) {
                    listener.onShown();
                }
            }
        });
        return this;
    }

    public boolean isShowing() {
        // An overlay detached by other code also counts as not showing.
        return overlay != null && overlay.getParent() != null;
    }

    /**
     * Redraws the guide around the anchor, e.g. after the screen was rotated.
     */
    public void refresh() {
        if (isShowing()) {
            overlay.invalidate();
        }
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        // Cleared before onDismiss, so a listener that calls show() from onDismiss gets a fresh
        // overlay instead of the early return.
        overlay = null;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private final class Overlay extends View {

        private final Paint dimPaint = new Paint();

        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final int[] location = new int[2];

        Overlay(Context context) {
            super(context);
            // The view gets its own software layer so the CLEAR paint erases only the overlay's
            // dim pixels and the content below shows through the hole.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            dimPaint.setColor(Color.argb(0x99, 0, 0, 0));
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        private Rect anchorRect() {
            // A null anchor or a whole-window anchor gives no hole, so no tap can count as on the
            // anchor.
            if (anchor == null || anchor == anchor.getRootView()) {
                return null;
            }
            // Both positions are in window coordinates; subtracting the overlay's own gives
            // overlay coordinates, e.g. anchor at (100, 300) and overlay at (0, 80) give a hole
            // starting at (100, 220).
            int[] own = new int[2];
            getLocationInWindow(own);
            anchor.getLocationInWindow(location);
            int left = location[0] - own[0];
            int top = location[1] - own[1];
            return new Rect(left, top, left + anchor.getWidth(), top + anchor.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            Rect hole = anchorRect();
            if (hole != null) {
                if (roundHole) {
                    canvas.drawOval(new RectF(hole), clearPaint);
                } else {
                    canvas.drawRect(hole, clearPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down and move events are consumed so nothing beneath reacts; only the lift decides
            // what happens.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            Rect hole = anchorRect();
            // Event coordinates are overlay-local, the same space as the hole.
            boolean onAnchor = hole != null && hole.contains((int) event.getX(), (int) event.getY());
            if (passTouchToAnchor) {
                if (onAnchor) {
                    // Removed first, so the anchor's click handler runs after the guide is gone
                    // and onDismiss has fired.
                    dismiss();
                    anchor.performClick();
                }
            } else if (dismissOnTouch || onAnchor) {
                dismiss();
            }
            return true;
        }
    }
}
