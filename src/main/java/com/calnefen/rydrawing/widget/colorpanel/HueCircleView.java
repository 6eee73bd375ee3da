/*
 * A SeekBar turned into a circular hue picker: it keeps its own progress from 0 to 360 and draws a
 * ring drawable, with a thumb placed on a circle around the view center. Layout computes the
 * center, ring and thumb. A drag that starts on the thumb converts each touch point to an angle,
 * which setProgressInternal turns into progress, a thumb position, listener calls and a redraw.
 * Progress doubles as degrees because getMax is 360.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnefen.rydrawing.note.R;

public class HueCircleView extends AppCompatSeekBar {
    private Drawable hueRing;
    private HueThumb thumb;
    private Paint blackPaint;
    private Paint whitePaint;

    private int centerX;
    private int centerY;
    /**
     * Distance in pixels from the center to the thumb's center, taken from the
     * custom_palette_color_ring_radius dimension.
     */
    private int ringRadius;

    private int progress;

    private OnSeekBarChangeListener changeListener;
    /**
     * True between notifyStartTracking and notifyStopTracking; move events update progress only
     * while it is set.
     */
    private boolean tracking;

    public HueCircleView(Context context) {
        this(context, null);
    }

    public HueCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HueCircleView(Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setColor(0xFF000000);
        blackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blackPaint.setStrokeWidth(2.0f);

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(0xFFFFFFFF);
        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Runs on every layout: the ring bounds fill the view, and the thumb is rebuilt at the current
     * center. Passing progress straight to setAngle works because progress equals degrees when the
     * max is 360.
     */
    private void layoutRing() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        centerX = width / 2;
        centerY = height / 2;

        hueRing = getResources().getDrawable(R.drawable.hsv_hue_ring, null);
        hueRing.setBounds(0, 0, width, height);
        ringRadius = getResources().getDimensionPixelOffset(R.dimen.custom_palette_color_ring_radius);

        thumb = new HueThumb(centerX, centerY, ringRadius);
        thumb.setAngle(progress);
    }

    private boolean isPressDelayedByParent() {
        ViewParent parent = getParent();
        while (parent != null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            if (group.shouldDelayChildPressedState()) {
                return true;
            }
            parent = group.getParent();
        }
        return false;
    }

    /**
     * Keeps ancestors such as the pager from taking over the drag once it has started on the
     * thumb.
     */
    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A down event is claimed only when it lands inside the thumb's bounds; returning false
     * elsewhere means this view does not take the gesture.
     */
    private boolean handleTouchDown(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (thumb != null && thumb.hitTest(x, y)) {
            notifyStartTracking();
            updateProgressFromTouch(event);
            disallowParentIntercept();
            return true;
        }
        return false;
    }

    /**
     * The touch point is made relative to the center with y flipped upward, then turned into an
     * angle in radians. For example, a point 10 px right of and 10 px below center gives x 10, y
     * -10, atan -π/4, progress -45, wrapped to 315.
     */
    private void updateProgressFromTouch(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        x = x - centerX;
        y = -(y - centerY);

        double angle = 0.0;
        // Points on an axis are handled separately so atan never divides by zero; the exact center
        // falls through with angle 0.
        if (0 == Float.compare(x, 0) && 0 != Float.compare(y, 0)) {
            if (Float.compare(y, 0) > 0) {
                angle = Math.PI / 2;
            } else {
                angle = 3 * Math.PI / 2;
            }
        } else if (0 == Float.compare(y, 0) && 0 != Float.compare(x, 0)) {
            if (Float.compare(x, 0) > 0) {
                angle = 0;
            } else {
                angle = Math.PI;
            }
        } else if (0 != Float.compare(y, 0) && 0 != Float.compare(x, 0)) {
            angle = Math.atan((float) y / x);
            // atan only covers right-half angles, so points left of center get π added.
            if (x < 0) {
                angle = angle + Math.PI;
            }
        }

        int max = getMax();
        float progress = (float) (angle / 2.0 / Math.PI * max);
        // Angles below zero come from the lower right quadrant and wrap by adding max. Rounding
        // can still yield 360, which the clamp in setProgressInternal allows.
        if (progress < 0) {
            progress += max;
        }
        setProgressInternal(Math.round(progress % max), true, false);
    }

    void notifyProgressChanged(int progress, boolean fromUser) {
        OnSeekBarChangeListener listener = changeListener;
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    void notifyStartTracking() {
        tracking = true;
        OnSeekBarChangeListener listener = changeListener;
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }
    }

    void notifyStopTracking() {
        tracking = false;
        OnSeekBarChangeListener listener = changeListener;
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    @Override
    public synchronized int getMax() {
        return 0x168; //360
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Clamps to 0..max and returns false with no listener call when the value is unchanged.
     * Otherwise it moves the thumb to progress/max of a full turn, notifies and redraws.
     */
    synchronized boolean setProgressInternal(int progress, boolean fromUser, boolean animate) {
        int max = getMax();
        if (progress > max) {
            progress = max;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (progress == this.progress) {
            return false;
        }
        this.progress = progress;

        float sweepAngle = progress / ((float) max);
        if (thumb != null) {
            thumb.setAngle(sweepAngle * 360f);
        }
        notifyProgressChanged(progress, fromUser);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring is drawn before the thumb so the thumb sits on top.
        if (hueRing != null) {
            hueRing.draw(canvas);
        }

        if (thumb != null) {
            thumb.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutRing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event but down returns true. An up that arrives without tracking still sends a
        // start, an update and a stop, so listeners see a matched start and stop.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                return handleTouchDown(event);

            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateProgressFromTouch(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (tracking) {
                    updateProgressFromTouch(event);
                    notifyStopTracking();
                } else {
                    notifyStartTracking();
                    updateProgressFromTouch(event);
                    notifyStopTracking();
                }

                invalidate();
                break;

            // Cancel ends tracking without moving progress.
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    notifyStopTracking();
                }
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        setProgressInternal(progress, false, false);
    }

    /**
     * Square thumb sized from the custom_palette_color_ring2_radius dimension; its bounds double
     * as the hit area for touches.
     */
    class HueThumb {
        private int centerX;
        private int centerY;
        private int radius;

        private Drawable thumbDrawable;

        private int thumbWidth;
        private int thumbHeight;

        private int thumbOffsetX;
        private int thumbOffsetY;

        private Rect bounds;

        public HueThumb(int centerX, int centerY, int radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;

            thumbDrawable = getResources().getDrawable(R.drawable.hsv_hue_thumb, null);

            thumbHeight = getResources().getDimensionPixelOffset(R.dimen.custom_palette_color_ring2_radius);
            thumbWidth = thumbHeight;

            thumbOffsetX = thumbWidth / 2;
            thumbOffsetY = thumbWidth / 2;

            bounds = new Rect();
        }

        public boolean hitTest(int x, int y) {
            return bounds.contains(x, y);
        }

        public void draw(Canvas canvas) {
            thumbDrawable.draw(canvas);
        }

        /**
         * Converts degrees to bounds centered on the circle point. y is subtracted because screen
         * y grows downward, so 90 puts the thumb straight above center at centerY minus radius.
         */
        public void setAngle(float angle) {
            double radian = angle * Math.PI / 180.0;
            double yOffset = radius * Math.sin(radian);
            double xOffset = radius * Math.cos(radian);
            bounds.left = (int) (centerX + (float) xOffset - thumbOffsetX);
            bounds.top = (int) (centerY - (float) yOffset - thumbOffsetY);
            bounds.right = bounds.left + thumbWidth;
            bounds.bottom = bounds.top + thumbHeight;

            thumbDrawable.setBounds(bounds);
        }
    }
}
