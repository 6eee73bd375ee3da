package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pen width bar: its range is the pen type's min..max width.
 */
public class SeekBarSize extends BaseSeekBar {

    public SeekBarSize(Context context) {
        super(context);
    }

    public SeekBarSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int width, int max, int min) {
        setValueRange(width, max, min);
    }

    public void setProgressRange(float width, int max, int min) {
        setValueRange(width, max, min);
    }
}
