/*
 * Receives the number of split positions and sets it as the progress view's split maximum. It then
 * enables dragging through a SplitSeekListener built with that count and closes the progress
 * dialog.
 */
package com.calnefen.rydrawing.activity;

import com.calnefen.rydrawing.widget.dialog.CommonDialog;

import io.reactivex.functions.Consumer;

class SplitProgressConsumer implements Consumer<Integer> {

    final SalonActivity activity;
    final CommonDialog.CustomProgressDialog dialog;

    SplitProgressConsumer(SalonActivity activity, CommonDialog.CustomProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void accept(Integer max) throws Exception {
        activity.mDisplayProgressView.setMaxSplitProgress(max);
        activity.mDisplayProgressView.enableSplitDrag(new SplitSeekListener(this, max));
        dialog.dismiss();
    }
}
