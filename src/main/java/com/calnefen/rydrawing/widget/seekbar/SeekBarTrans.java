/*
 * The pen alpha bar: setMax(255) with the minimum left at 0, so the reported value equals the
 * progress, 0..255.
 */
package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pen alpha bar, 0..255.
 */
public class SeekBarTrans extends BaseSeekBar {

    public SeekBarTrans(Context context) {
        this(context, null);
    }

    public SeekBarTrans(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(255);
    }
}
