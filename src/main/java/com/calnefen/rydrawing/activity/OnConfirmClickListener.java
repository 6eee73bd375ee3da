/*
 * Handles the OK button of the split preview: it closes the preview, shows the progress dialog
 * again, and starts splitNote with the thumbnails and TextData from the preview plus the notes,
 * dialog and time that ThumbnailsConsumer holds.
 */
package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;

import app.data.model.TextData;

import java.util.List;

class OnConfirmClickListener implements DialogInterface.OnClickListener {

    final ThumbnailsConsumer consumer;
    final List bitmaps;
    final TextData textData;

    OnConfirmClickListener(ThumbnailsConsumer consumer, List bitmaps, TextData textData) {
        this.consumer = consumer;
        this.bitmaps = bitmaps;
        this.textData = textData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        consumer.dialog.show();
        consumer.activity.splitNote(consumer.firstNote, consumer.secondNote, consumer.thirdNote, consumer.notes, bitmaps, consumer.dialog, textData, consumer.time);
    }
}
