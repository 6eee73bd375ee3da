package com.calnefen.rydrawing.widget.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;

/**
 * First-use guide: a dimmed layer over the screen with the anchor view cut out (highlighted) and a
 * tip beside it, naming what the anchor does. The type picks the tip: 1 batch selection, 2 merge,
 * 7 recognition, 8 and 9 the drawing screen's pull up / down, 12 connect the board, 13 slide the
 * categories, 14 slide the notes. A tap closes it (when cancelable) and tells the listener.
 */
public class GuideView {

    private final View anchor;
    private final int type;
    private final Activity activity;
    private final boolean cancelable;
    private final GuideCallbacks.Listener listener;
    private final boolean highlight;
    private final boolean showTip;
    private GuideLayer layer;

    public GuideView(View anchor, int type, Activity activity, boolean cancelable, GuideCallbacks.Listener listener) {
        this(anchor, type, activity, cancelable, listener, true, true);
    }

    /**
     * @param highlight whether the anchor is cut out of the dimmed layer (false for a guide over the
     *                  whole screen)
     * @param showTip   whether the tip is placed by the anchor (false: in the middle of the screen)
     */
    public GuideView(View anchor, int type, Activity activity, boolean cancelable, GuideCallbacks.Listener listener,
                     boolean highlight, boolean showTip) {
        this.anchor = anchor;
        this.type = type;
        this.activity = activity;
        this.cancelable = cancelable;
        this.listener = listener;
        this.highlight = highlight;
        this.showTip = showTip;
    }

    public GuideView show() {
        if (isShowing()) {
            return this;
        }
        if (listener != null) {
            listener.onShow();
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        layer = new GuideLayer(activity);
        content.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layer.place();
        if (listener != null) {
            listener.onShown();
        }
        return this;
    }

    public boolean isShowing() {
        return layer != null && layer.getParent() != null;
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        ((ViewGroup) layer.getParent()).removeView(layer);
        layer = null;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /** Places the cut-out and the tip again (after the anchor moved, e.g. a rotation). */
    public void refresh() {
        if (isShowing()) {
            layer.place();
        }
    }

    private int tipText() {
        switch (type) {
            case 1:
                return R.string.guide_tip_batch;
            case 2:
                return R.string.guide_tip_merge;
            case 7:
                return R.string.guide_tip_recognition;
            case 8:
                return R.string.guide_tip_drawing_up;
            case 9:
                return R.string.guide_tip_drawing_down;
            case 12:
                return R.string.guide_tip_connect_board;
            case 13:
                return R.string.guide_tip_slide_categories;
            default:
                return R.string.guide_tip_slide_notes;
        }
    }

    private class GuideLayer extends FrameLayout {

        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF hole = new RectF();
        private final TextView tip;

        GuideLayer(Context context) {
            super(context);
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            tip = new TextView(context);
            tip.setTextColor(Color.WHITE);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tip.setText(tipText());
            addView(tip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /** The anchor's bounds in this layer, and the tip below them (or above, near the bottom). */
        void place() {
            int[] anchorPos = new int[2];
            int[] layerPos = new int[2];
            anchor.getLocationInWindow(anchorPos);
            getLocationInWindow(layerPos);
            float left = anchorPos[0] - layerPos[0];
            float top = anchorPos[1] - layerPos[1];
            hole.set(left, top, left + anchor.getWidth(), top + anchor.getHeight());
            LayoutParams params = (LayoutParams) tip.getLayoutParams();
            if (showTip && highlight) {
                params.gravity = Gravity.TOP | Gravity.START;
                params.leftMargin = (int) left;
                View parent = (View) getParent();
                boolean below = parent == null || hole.bottom < parent.getHeight() / 2f;
                params.topMargin = (int) (below ? hole.bottom : Math.max(0, hole.top - 3 * tip.getTextSize()));
            } else {
                params.gravity = Gravity.CENTER;
            }
            tip.setLayoutParams(params);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0x99000000);
            if (highlight) {
                canvas.drawRoundRect(hole, 8, 8, clearPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (cancelable && event.getActionMasked() == MotionEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
    }
}
