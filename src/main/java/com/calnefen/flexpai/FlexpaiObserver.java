package com.calnefen.flexpai;

import android.content.res.Configuration;

/**
 * A dialog or popup that lays itself out again when the screen configuration changes (folding or
 * unfolding, rotation, window size). It receives the changes once added to DialogTracker.
 */
public interface FlexpaiObserver {

    void onConfigurationChanged(Configuration newConfig);
}
