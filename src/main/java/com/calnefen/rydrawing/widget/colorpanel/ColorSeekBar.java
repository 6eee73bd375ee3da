/*
 * Seek bar that replaces the platform drawing, progress storage and touch handling with its own. A
 * layout pass builds a gradient track bitmap and a drawable thumb from the measured size, and
 * onDraw paints the track and then the thumb. Touch input becomes a 0..max progress through
 * setProgressInternal, which clamps the value, moves the thumb and notifies the listener held by
 * this class. A drag starts only when the down event lands on the thumb, and the parent is then
 * told not to intercept the gesture.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnefen.rydrawing.note.R;

public class ColorSeekBar extends AppCompatSeekBar {


    private static final String TAG = "ColorSeekBar";

    /**
     * True between dispatchStartTracking and dispatchStopTracking; move events change progress
     * only while it is set.
     */
    private boolean tracking;
    /**
     * Progress owned by this class and separate from the superclass value; getProgress and
     * setProgress read and write only this field.
     */
    private int progress;

    /**
     * Both paddings come from the same dimension resource during initTracks and are zero before
     * the first layout.
     */
    private int paddingStart;
    private int paddingEnd;

    private int trackWidth;
    /**
     * Remembered so that a track created by a later layout can pick up colors that were set before
     * it existed.
     */
    private int startColor;
    private int endColor;

    /**
     * Both stay null until a layout with a positive size; drawing and touch hit-testing skip them
     * while they are null.
     */
    private GradientTrack gradientTrack;
    private SeekBarThumb thumb;

    /**
     * Kept here because setOnSeekBarChangeListener does not pass the listener to the superclass,
     * so only this class's dispatch methods reach it.
     */
    private OnSeekBarChangeListener seekBarListener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stops scrolling parents from taking over the gesture once a thumb drag has started.
     */
    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void drawThumb(Canvas canvas) {
        if (thumb != null) {
            thumb.drawThumb(canvas);
        }
    }

    private void drawTrack(Canvas canvas) {
        if (gradientTrack != null) {
            gradientTrack.draw(canvas);
        }
    }

    /**
     * Order matters: the paddings must be set before GradientTrack is built, because its
     * constructor reads them, and the thumb constructor reads the current progress. trackWidth is
     * assigned even when the size is zero.
     */
    private void initTracks() {
        int w = getMeasuredWidth();
        trackWidth = w;
        int h = getMeasuredHeight();
        if (w > 0 && h > 0) {
            Resources resources = getResources();
            paddingStart = paddingEnd = resources.getDimensionPixelOffset(R.dimen.custom_palette_thumb_padding_horizontal);
            gradientTrack = new GradientTrack(w, h);
            // Both colors being 0 is treated as "never set", so the track keeps its initial green
            // fill.
            if (startColor != 0 || endColor != 0) {
                gradientTrack.setGradient(startColor, endColor);
            }
            thumb = new SeekBarThumb(w, h);
        }
    }

    /**
     * Walks up through the ViewGroup ancestors and returns true as soon as any of them asks to
     * delay the pressed state of its children.
     */
    private boolean shouldDelayPressedState() {
        ViewParent parent = getParent();
        while (parent != null && parent instanceof ViewGroup) {
            ViewGroup parentInstance = (ViewGroup) parent;
            if (parentInstance.shouldDelayChildPressedState()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * A down event is accepted only inside the thumb bounds, and it immediately moves progress to
     * the touch x; a down anywhere else returns false.
     */
    private boolean handleTouchDown(MotionEvent event) {
        if (thumb != null) {
            if (thumb.contains((int) event.getX(), (int) event.getY())) {
                dispatchStartTracking();
                updateProgressFromTouch(event);
                disallowParentIntercept();
                return true;
            }
        }
        return false;
    }

    /**
     * Maps x linearly between the two paddings, with clamping at both ends. For a width of 500,
     * paddings of 20 and x of 260, the fraction is 240 / 460 ≈ 0.52, which gives 52 with a max of
     * 100; any x below 20 gives 0 and any x above 480 gives max.
     */
    private void updateProgressFromTouch(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        float progress;
        int width = trackWidth;
        if (x < paddingStart) {
            progress = 0;
        } else if (x > width - paddingEnd) {
            progress = 1;
        } else {
            progress = (float) (x - paddingStart) / (width - paddingStart - paddingEnd);
        }
        final int scaledProgress = Math.round(progress * getMax());
        setProgressInternal(scaledProgress, true, false);
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }

    void dispatchProgressChanged(int progress, boolean fromUser) {
        if (seekBarListener != null) {
            seekBarListener.onProgressChanged(this, progress, fromUser);
        }
    }

    void dispatchStartTracking() {
        tracking = true;
        if (seekBarListener != null) {
            seekBarListener.onStartTrackingTouch(this);
        }
    }

    void dispatchStopTracking() {
        tracking = false;
        if (seekBarListener != null) {
            seekBarListener.onStopTrackingTouch(this);
        }
    }

    public void setGradientColors(int start, int end) {
        startColor = start;
        endColor = end;
        if (gradientTrack != null) {
            gradientTrack.setGradient(startColor, endColor);
        }
    }

    /**
     * Clamps progress to 0..max and returns false without notifying when the clamped value equals
     * the stored one, so repeated values never reach the listener. The thumb is moved by the
     * fraction progress / max.
     */
    synchronized boolean setProgressInternal(int progress, boolean fromUser, boolean callBackToApp) {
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
        float position = progress / (float) max;
        if (thumb != null) {
            thumb.setPosition(position);
        }
        dispatchProgressChanged(progress, fromUser);
        invalidate();
        return true;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawTrack(canvas);
        drawThumb(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each changed layout creates a new track and thumb, which reapply the stored colors and
        // the current progress.
        if (changed) {
            initTracks();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return handleTouchDown(event);
            // The final position comes from the up event. If no drag was tracked, start and stop
            // are sent around the update so the listener still gets a full sequence.
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    updateProgressFromTouch(event);
                    dispatchStopTracking();
                } else {
                    dispatchStartTracking();
                    updateProgressFromTouch(event);
                    dispatchStopTracking();
                }
                invalidate();
                return true;
            // A cancel ends tracking without changing progress.
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    dispatchStopTracking();
                }
                invalidate();
                break;
            // Move events are consumed even when they are not tracked, but they change nothing.
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateProgressFromTouch(event);
                }
                return true;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.seekBarListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        setProgressInternal(progress, false, false);
    }

    /**
     * Paints the track once into its own view-sized bitmap, so drawing it is a single bitmap copy;
     * it is repainted only by fillColor or drawShader.
     */
    class GradientTrack {

        private Paint fillPaint;
        private Paint outlinePaint;
        private Bitmap bitmap;
        private Canvas canvas;
        private RectF trackBounds;
        private RectF innerBounds;
        private int innerRadius;
        private int trackRadius;

        /**
         * The track spans the two paddings, is centered vertically and takes its height from a
         * dimension resource; a radius of half the height gives it round ends. For a view height
         * of 100 and a track height of 30, top is 35, bottom is 65 and the radius is 15. The inner
         * bounds are inset by one pixel so that the outline shows as a thin ring.
         */
        public GradientTrack(int width, int height) {
            Paint fillPaint = new Paint();
            this.fillPaint = fillPaint;
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            outlinePaint = new Paint(fillPaint);
            outlinePaint.setColor(getResources().getColor(R.color.hsv_seek_bar_outline));

            // set up bounds of the track shape
            Resources resources = getResources();
            int left, top, right, bottom;
            int trackWidth = width - paddingStart - paddingEnd;
            int trackHeight = resources.getDimensionPixelOffset(R.dimen.x30);
            left = paddingStart;
            top = (height - trackHeight) / 2;
            // left and top are clamped at 0, which covers a track taller than the view, where top
            // would be negative.
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            right = left + trackWidth;
            bottom = top + trackHeight;

            trackBounds = new RectF(left, top, right, bottom);
            trackRadius = (int) (trackBounds.height() / 2);
            innerBounds = new RectF(trackBounds.left + 1, trackBounds.top + 1, trackBounds.right - 1, trackBounds.bottom - 1);
            innerRadius = (int) (innerBounds.height() / 2);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // The track shows a plain green fill until setGradient is called.
            fillColor(Color.GREEN);
        }

        public void draw(Canvas canvas) {
            Bitmap b = bitmap;
            if (b != null) {
                canvas.drawBitmap(b, 0, 0, null);
            }
        }

        public int getTrackHeight() {
            return (int) trackBounds.height();
        }

        public int getTrackWidth() {
            return (int) trackBounds.width();
        }

        public void fillColor(int color) {
            fillPaint.setColor(color);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawRoundRect(trackBounds, trackRadius, trackRadius, fillPaint);
        }

        /**
         * Fills the whole rounded rect with the outline color, then paints the shaded inner rect
         * over it, leaving a one-pixel outline ring. invalidate refreshes the seek bar because the
         * cached bitmap changed.
         */
        public void drawShader(Shader shader) {
            fillPaint.setShader(shader);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawRoundRect(trackBounds, trackRadius, trackRadius, outlinePaint);
            canvas.drawRoundRect(innerBounds, innerRadius, innerRadius, fillPaint);
            invalidate();
        }

        /**
         * Builds a horizontal gradient along the vertical center of the inner bounds, from
         * startColor at the left edge to endColor at the right edge; the span equals the inner
         * width, so the mirror tiling is not visible inside the track.
         */
        public void setGradient(int startColor, int endColor) {
            float startX = innerBounds.left;
            float startY = innerBounds.top + innerBounds.height() / 2;
            float endX = startX + innerBounds.width();
            float endY = startY;
            Shader gradientShader = new LinearGradient(startX, startY, endX, endY, startColor, endColor, Shader.TileMode.MIRROR);
            drawShader(gradientShader);
        }
    }

    /**
     * Square thumb whose side comes from a dimension resource; its top is fixed at 0, and the
     * drawable bounds follow thumbBounds.
     */
    class SeekBarThumb {
        private int width;
        private Drawable thumbDrawable;
        private Rect thumbBounds;
        private Paint paint;
        private int  thumbWidth;
        private int thumbHeight;

        public SeekBarThumb(int width, int height) {
            this.width = width;
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            thumbWidth = getResources().getDimensionPixelOffset(R.dimen.custom_palette_seek_bar_height);
            thumbHeight = thumbWidth;
            Rect bounds = new Rect(0, 0, thumbWidth, thumbHeight);
            thumbBounds = new Rect(bounds);
            thumbDrawable = getResources().getDrawable(R.drawable.hsv_progress_bar_thumb, null);
            thumbDrawable.setBounds(bounds);
            // set to progress
            int max = getMax();
            setPosition((float) progress / max);
        }

        /**
         * Maps a 0..1 fraction onto the range of left edges from 0 to width minus the thumb width.
         * For a width of 500, a thumb of 40 and a position of 0.5, x is 230 and the thumb spans
         * 230 to 270.
         */
        public Rect setPosition(float position) {
            int x = (int) ((width - getThumbWidth()) * position); // map the fraction to an x offset
            thumbBounds.left = x;
            thumbBounds.top = 0;
            thumbBounds.right = x + getThumbWidth();
            thumbBounds.bottom = thumbBounds.top + getThumbHeight();
            thumbDrawable.setBounds(thumbBounds);
            return thumbBounds;
        }

        public boolean contains(int x, int y) {
            return thumbBounds.contains(x, y);
        }

        public void drawThumb(Canvas canvas) {
            if (thumbDrawable != null) {
                thumbDrawable.draw(canvas);
            }
        }

        public int getThumbHeight() {
            return thumbHeight;
        }

        public int getThumbWidth() {
            return thumbWidth;
        }
    }
}
