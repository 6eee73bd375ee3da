/*
 * Maps a seek bar to a split position among total items and moves the split in the activity's
 * display view, both while dragging and on release. Dragging starts a 100 ms poll handled by
 * SplitProgressUpdater, which shares lastIndex and tick with this listener.
 */
package com.calnefen.rydrawing.activity;

import android.view.View;
import android.widget.SeekBar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

class SplitSeekListener implements SeekBar.OnSeekBarChangeListener {

    private Disposable disposable;

    final SplitProgressConsumer consumer;
    final Integer total;
    int lastIndex;
    long tick;

    SplitSeekListener(SplitProgressConsumer consumer, Integer total) {
        this.consumer = consumer;
        this.total = total;
        // Starts at total - 1, the same index a fully advanced percent bar gives.
        this.lastIndex = total - 1;
    }

    /**
     * A bar with max above 100 gives a 1-based index directly. Otherwise progress is a percent:
     * with total 20 and progress 50, 20*50/100-1 = 9, and progress 0 gives -1.
     */
    final int progressToIndex(int max, int progress) {
        return max > 100 ? progress - 1 : total*progress/100 - 1;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        lastIndex = progressToIndex(seekBar.getMax(), seekBar.getProgress());
        // onBackpressureDrop discards ticks if the main thread falls behind, so moves do not queue
        // up.
        disposable = Flowable.interval(0, 100, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SplitProgressUpdater(this, seekBar));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int index = progressToIndex(seekBar.getMax(), seekBar.getProgress());
        // -1 and total - 1 are the two ends of the bar, where the OK button is hidden.
        if (-1 == index || total - 1 == index) {
            consumer.activity.mSplitOkButton.setVisibility(View.INVISIBLE);
        } else {
            consumer.activity.mSplitOkButton.setVisibility(View.VISIBLE);
        }
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
        consumer.activity.mDisplayView.moveSplit(lastIndex, index);
        lastIndex = index;
    }
}
