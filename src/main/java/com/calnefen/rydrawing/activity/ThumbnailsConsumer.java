/*
 * Receives the thumbnails made for a note split, closes the progress dialog and shows a
 * non-cancelable preview of the first two bitmaps. It holds the notes, dialog and time that
 * OnConfirmClickListener later passes to splitNote, and OnCancelClickListener receives it as well.
 */
package com.calnefen.rydrawing.activity;

import android.graphics.Bitmap;

import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.dialog.SplitPreviewDialog;

import io.reactivex.functions.Consumer;

import app.data.model.TextData;

import java.util.List;

class ThumbnailsConsumer implements Consumer<List<Bitmap>> {

    final SalonActivity activity;
    final CommonDialog.CustomProgressDialog dialog;
    final Note firstNote;
    final Note secondNote;
    final Note thirdNote;
    final List notes;
    final long time;

    ThumbnailsConsumer(SalonActivity activity, CommonDialog.CustomProgressDialog dialog, Note firstNote, Note secondNote, Note thirdNote, List notes, long time) {
        this.activity = activity;
        this.dialog = dialog;
        this.firstNote = firstNote;
        this.secondNote = secondNote;
        this.thirdNote = thirdNote;
        this.notes = notes;
        this.time = time;
    }

    @Override
    public void accept(List<Bitmap> bitmaps) {
        TextData textData = new TextData();
        // priority is 10000 only when exactly four bitmaps arrive and -10000 otherwise. The
        // TextData reaches splitNote through the confirm listener.
        textData.priority = 4 == bitmaps.size() ? 10000 : -10000;
        dialog.dismiss();
        // At least two bitmaps are needed, since get(1) throws otherwise. The dialog is kept in
        // mAdjustableDialog on the activity, and because it is not cancelable only its buttons
        // close it.
        activity.mAdjustableDialog = new SplitPreviewDialog.Builder(activity)
                .setCancelable(false)
                .setFrontBitmap(bitmaps.get(0))
                .setAfterBitmap(bitmaps.get(1))
                .setNegativeButton(activity.getString(R.string.common_cancel), new OnCancelClickListener(this))
                .setPositiveButton(activity.getString(R.string.common_ok), new OnConfirmClickListener(this, bitmaps, textData))
                .create();
        activity.mAdjustableDialog.show();
    }
}
