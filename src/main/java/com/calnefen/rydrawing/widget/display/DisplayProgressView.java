/*
 * Playback control bar. A play/pause image flips its selected state and reports the previous state
 * to a PlayPauseListener. A display seek bar shows progress, and a radio group picks one of three
 * frame rates, which is reported through FrameRateListener. enableSplitDrag switches to split mode
 * and reset switches back. In split mode the play controls and frame-rate row are hidden, and a
 * separate thumb image is dragged over the split seek bar by this view's own touch handling.
 * progressRatio is the shared state: onTouchEvent writes it, onLayout places the thumb and
 * progress from it, and onConfigurationChanged recomputes it from the thumb before sizes change.
 */
package com.calnefen.rydrawing.widget.display;

import androidx.annotation.NonNull;
import androidx.annotation.FloatRange;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;

import java.util.HashMap;
import java.util.Map;

public class DisplayProgressView extends RelativeLayout implements View.OnClickListener {
    /**
     * Frame-rate values are small indexes stored in frameRate and passed to FrameRateListener.
     */
    public static final int FRAME_RATE_1X = 0;

    public static final int FRAME_RATE_2X = 1;

    public static final int FRAME_RATE_3X = 2;

    /**
     * Lower bound for the split bar maximum, applied in setMaxSplitProgress.
     */
    public static final int DEFAULT_MAX_PROGRESS = 100;

    private static final String TAG = "DisplayProgressView";

    private View progressWrapper;
    private AppCompatSeekBar displayProgressBar;
    private AppCompatSeekBar splitProgressBar;

    private ImageView displayImage;
    private Animation inAnimation;

    private boolean dragging;
    private boolean splitDragEnabled;

    /**
     * Both widths are cached in onLayout and read by touch and configuration handling, so they are
     * zero until the first layout pass.
     */
    private float splitBarWidth;
    private float thumbWidth;

    private ImageView splitSeekBarThumb;

    private SeekBar.OnSeekBarChangeListener splitSeekListener;

    /**
     * Fraction of the split bar width where the thumb centre sits. At 1 the thumb is at the right
     * end, which is where reset leaves it.
     */
    @FloatRange(from = 0, to = 1)
    private float progressRatio = 1;

    private View frameRateLayout;
    private RadioGroup frameRateGroup;
    private RadioButton rate1xButton;
    private int frameRate = FRAME_RATE_1X;

    private FrameRateListener frameRateListener;

    PlayPauseListener playPauseListener;

    public DisplayProgressView(Context context) {
        this(context, null);
    }

    public DisplayProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.note_view_display_progress, this);

        progressWrapper = view.findViewById(R.id.progress_wrapper);
        displayProgressBar = view.findViewById(R.id.display_progress);
        splitProgressBar = view.findViewById(R.id.split_progress);
        displayImage = view.findViewById(R.id.iv_display);
        splitSeekBarThumb = view.findViewById(R.id.split_seek_bar_thumb);
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.note_display_progress_in);
        // The display bar gets no change listener, so its position comes only from setProgress and
        // the start methods.
        displayProgressBar.setOnSeekBarChangeListener(null);
        displayImage.setOnClickListener(this);
        frameRateLayout = findViewById(R.id.frameRateLayout);
        frameRateGroup = findViewById(R.id.frameRateGroup);
        rate1xButton = findViewById(R.id.rate1x);

        // Maps the checked button id to a frame-rate constant. An id matching none of the three
        // keeps the previous value, but the listener is still called with it.
        frameRateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rate1x) {
                    frameRate = FRAME_RATE_1X;
                } else if (i == R.id.rate2x) {
                    frameRate = FRAME_RATE_2X;
                } else if (i == R.id.rate3x) {
                    frameRate = FRAME_RATE_3X;
                }

                if (frameRateListener != null) {
                    frameRateListener.onFrameRateChanged(frameRate);
                }
            }
        });
    }

    /**
     * Leaves split mode: shows the play image, display bar and frame-rate row again, and drops the
     * split listener. The ratio of 1 puts the thumb at the bar end on the next layout.
     */
    public void reset() {
        splitDragEnabled = false;
        displayImage.setVisibility(VISIBLE);
        splitProgressBar.setVisibility(GONE);
        progressRatio = 1f;
        splitSeekBarThumb.setVisibility(GONE);
        splitSeekListener = null;
        displayProgressBar.setVisibility(VISIBLE);

        frameRateLayout.setVisibility(VISIBLE);
    }

    /**
     * Enters split mode. The given listener receives both the seek bar's own callbacks and the
     * start/stop tracking calls made from onTouchEvent, so it must be set before dragging.
     */
    public void enableSplitDrag(SeekBar.OnSeekBarChangeListener splitSeekListener) {
        displayImage.setVisibility(GONE);
        displayProgressBar.setVisibility(GONE);
        splitProgressBar.setVisibility(VISIBLE);
        splitSeekBarThumb.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        this.splitSeekListener = splitSeekListener;
        splitProgressBar.setOnSeekBarChangeListener(splitSeekListener);
        startAnimation(inAnimation);
        splitDragEnabled = true;

        frameRateLayout.setVisibility(GONE);
    }

    public void setPaused() {
        displayImage.setSelected(false);
    }

    public void selectRate1x() {
        rate1xButton.setChecked(true);
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public void setFrameRateListener(FrameRateListener listener) {
        this.frameRateListener = listener;
    }

    public int getMaxSplitProgress() {
        return splitProgressBar.getMax();
    }

    public int getSplitProgress() {
        return splitProgressBar.getProgress();
    }

    public void startPlaying() {
        setVisibility(VISIBLE);
        displayImage.setSelected(true);
        // Checking 1x triggers the group callback, and so the FrameRateListener, when 1x was not
        // already checked.
        rate1xButton.setChecked(true);
        displayProgressBar.setProgress(0);
        startAnimation(inAnimation);
    }

    /**
     * Unlike startPlaying, this neither forces visibility nor resets the rate. The animation
     * listener stays attached until it is replaced or the view detaches.
     */
    public void startPlayingWithListener(@NonNull Animation.AnimationListener listener) {
        displayImage.setSelected(true);
        displayProgressBar.setProgress(0);
        inAnimation.setAnimationListener(listener);
        startAnimation(inAnimation);
    }

    @Override
    public void onClick(View v) {
        // Taps arriving too soon after the previous one are ignored.
        if (FastClickUtils.isFastClickDefault()) {
            return;
        }
        if (v.getId() == R.id.iv_display) {
            // Selected means playing, so the listener gets true when a playing state is being
            // paused.
            boolean prevSelected = displayImage.isSelected();
            displayImage.setSelected(!prevSelected);
            if (playPauseListener != null) {
                playPauseListener.onPlayPauseChanged(prevSelected);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Turns the thumb's current centre into a ratio before new dimensions apply. For example,
        // thumb x 190, width 20, bar x 100 and width 400 give centre 200 and ratio (200 - 100) /
        // 400 = 0.25, which onLayout then applies to the new width.
        float thumbLeft = splitSeekBarThumb.getX();
        thumbLeft += thumbWidth / 2;
        float thumbPaddingLeft = thumbLeft - splitProgressBar.getX();
        progressRatio = thumbPaddingLeft / splitBarWidth;

        Resources resources = getResources();
        // One map is reused for both bars and cleared before each fill; its keys are interpreted
        // by LayoutParamsUtils.
        Map<Integer, Integer> sizeMap = new HashMap<>(10);
        sizeMap.clear();
        sizeMap.put(4, R.dimen.note_display_progress_bar_width);
        sizeMap.put(5, R.dimen.x6);
        LayoutParamsUtils.updateLayoutParams(resources, displayProgressBar, sizeMap);
        sizeMap.clear();
        sizeMap.put(4, R.dimen.note_split_progress_bar_width);
        sizeMap.put(5, R.dimen.x7);
        LayoutParamsUtils.updateLayoutParams(resources, splitProgressBar, sizeMap);

        splitSeekBarThumb.setImageResource(R.drawable.note_shape_progress_spot);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the listener possibly set by startPlayingWithListener so the animation no longer
        // calls it after detaching.
        inAnimation.setAnimationListener(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        splitBarWidth = splitProgressBar.getWidth();
        thumbWidth = splitSeekBarThumb.getWidth();

        // Centres the thumb at the ratio position. With bar x 100, width 400, ratio 0.25 and thumb
        // width 20, x = 100 + 100 - 10 = 190, and progress is round(0.25 * 100) = 25 for a maximum
        // of 100.
        float thumbLeft = splitProgressBar.getX();
        thumbLeft += splitBarWidth * progressRatio;
        thumbLeft -= thumbWidth / 2;
        splitSeekBarThumb.setX(thumbLeft);

        splitProgressBar.setProgress(Math.round(progressRatio * splitProgressBar.getMax()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (splitDragEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float touchX = event.getX();
                    float touchY = event.getY();
                    // The hit area is the thumb widened by one thumb width on each side and by
                    // half its height above and below. ACTION_DOWN is consumed even on a miss, so
                    // later events in the gesture still reach this view.
                    if (touchX > splitSeekBarThumb.getX() - thumbWidth &&
                            touchX < splitSeekBarThumb.getX() + thumbWidth * 2 &&
                            touchY > splitSeekBarThumb.getY() - splitSeekBarThumb.getMeasuredHeight() / 2 &&
                            touchY < splitSeekBarThumb.getY() + splitSeekBarThumb.getMeasuredHeight() * 3 / 2) {
                        dragging = true;
                        splitSeekListener.onStartTrackingTouch(splitProgressBar);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        float posX = event.getX();
                        // Past either end, progress is clamped to max or 0 and the thumb centre is
                        // pinned to that end. progressRatio keeps its last in-range value in these
                        // cases.
                        if (posX >= splitProgressBar.getX() + splitBarWidth) {
                            splitProgressBar.setProgress(splitProgressBar.getMax());
                            splitSeekBarThumb.setX(splitProgressBar.getX() + splitBarWidth - thumbWidth / 2);
                            return true;
                        }
                        if (posX <= splitProgressBar.getX()) {
                            splitProgressBar.setProgress(0);
                            splitSeekBarThumb.setX(splitProgressBar.getX() - thumbWidth / 2);
                            return true;
                        }

                        // For example, posX 300 on a bar at x 100 with width 400 gives ratio 0.5,
                        // progress 50 of 100, and thumb x 300 minus half the thumb width.
                        progressRatio = (posX - splitProgressBar.getX()) / splitBarWidth;
                        splitProgressBar.setProgress(Math.round(progressRatio * splitProgressBar.getMax()));
                        splitSeekBarThumb.setX(posX - thumbWidth / 2);
                        return true;
                    }
                    break;
                // Up, cancel and any other action end the gesture. Stop tracking is reported only
                // if it began on the thumb.
                default:
                    if (dragging) {
                        splitSeekListener.onStopTrackingTouch(splitProgressBar);
                    }
                    dragging = false;
                    return true;
            }
        }
        // Outside split mode, touches get the default RelativeLayout handling.
        return super.onTouchEvent(event);
    }

    public void setMaxSplitProgress(int maxProgress) {
        // Values under 100 are raised to 100 (30 becomes 100), while larger ones such as 250 are
        // kept.
        if (maxProgress < DEFAULT_MAX_PROGRESS) {
            splitProgressBar.setMax(DEFAULT_MAX_PROGRESS);
        } else {
            splitProgressBar.setMax(maxProgress);
        }
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    public void setProgress(int progress) {
        displayProgressBar.setProgress(progress);
    }

    /**
     * Receives the state before the toggle, so true means the user paused playback.
     */
    public interface PlayPauseListener {

        void onPlayPauseChanged(boolean prevSelected);

    }

    /**
     * Receives one of the FRAME_RATE constants after the radio selection changes.
     */
    public interface FrameRateListener {

        void onFrameRateChanged(int frameRate);

    }

}
