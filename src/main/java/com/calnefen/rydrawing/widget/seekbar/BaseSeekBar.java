package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A seek bar over a range min..max: the bar's own progress runs 0..max-min and the listener is
 * told the value (min + progress) with whether the user dragged it.
 */
public class BaseSeekBar extends SeekBar {

    private float minValue;

    private OnProgressChangeListener progressChangeListener;

    public BaseSeekBar(Context context) {
        this(context, null);
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progressChangeListener != null) {
                    progressChangeListener.onProgressChanged(BaseSeekBar.this,
                            minValue + progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Sets the range and then the value, clamped into it; the listener hears the change with
     * fromUser false.
     */
    protected void setValueRange(float value, int max, int min) {
        minValue = min;
        setMax(Math.max(0, max - min));
        setProgress(Math.round(Math.max(min, Math.min(max, value)) - min));
    }

    public float getValue() {
        return minValue + getProgress();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.progressChangeListener = listener;
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(View seekbar, float progress, boolean fromUser);
    }
}
