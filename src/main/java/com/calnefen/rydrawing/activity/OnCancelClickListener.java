package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;

/**
 * Cancel of the split preview: closes the preview and stays in split mode, so another split point
 * can be picked; nothing is stored.
 */
class OnCancelClickListener implements DialogInterface.OnClickListener {

    final ThumbnailsConsumer consumer;

    OnCancelClickListener(ThumbnailsConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        consumer.activity.mAdjustableDialog = null;
    }
}
