/*
 * Runs on each poll tick while the split bar is dragged, moving the split from the listener's
 * lastIndex to the bar's current index.
 */
package com.calnefen.rydrawing.activity;

import android.widget.SeekBar;

import io.reactivex.functions.Consumer;

class SplitProgressUpdater implements Consumer<Long> {
    final SplitSeekListener listener;
    final SeekBar seekBar;

    SplitProgressUpdater(SplitSeekListener listener, SeekBar seekBar) {
        this.listener = listener;
        this.seekBar = seekBar;
    }

    @Override
    public void accept(Long aLong) {
        listener.tick = (listener.tick + 1) % 3;
        final int index = listener.progressToIndex(seekBar.getMax(), seekBar.getProgress());
        // tick cycles through 0, 1 and 2, so small moves are applied every third tick. A jump of
        // more than two positions, for example from 5 to 9, is applied at once.
        if (Math.abs(index - listener.lastIndex) > 2 || listener.tick == 1) {
            listener.consumer.activity.mDisplayView.moveSplit(listener.lastIndex, index);
            listener.lastIndex = index;
        }
    }
}
