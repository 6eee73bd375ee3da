package com.calnefen.rydrawing.widget.smoothlyprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The thin running bar under the galleries' titles while a cloud sync runs: an indeterminate
 * horizontal bar that runs between progressiveStart and progressiveStop.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }

    /** Starts the bar running. */
    public void progressiveStart() {
        setIndeterminate(true);
        invalidate();
    }

    /** Stops the bar. */
    public void progressiveStop() {
        setIndeterminate(false);
        setProgress(0);
    }
}
