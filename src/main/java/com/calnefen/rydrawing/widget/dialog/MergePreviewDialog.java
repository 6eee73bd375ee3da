/*
 * Shows a merge preview: a dialog with one preview image and a confirm and a cancel button. The
 * caller sets the image, texts and listeners on the nested Builder, then calls create(), which
 * inflates the layout, fills it and wires the buttons. Each button click first reports an
 * analytics event and then hands the dialog and the button constant to the caller's listener.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import java.io.ByteArrayOutputStream;

public class MergePreviewDialog extends Dialog {

    protected static final String TAG = "MergePreviewDialog";

    public MergePreviewDialog(Context context) {
        this(context, R.style.Dialog);
    }

    public MergePreviewDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    /**
     * Collects settings through chained setters; nothing touches views until create() runs, so the
     * setters may be called in any order.
     */
    public static class Builder {
        private Context context;

        private String negativeText;
        private String positiveText;

        private Bitmap image;

        /**
         * These view fields are reassigned on every create() call, so after a second create() they
         * point at the newest dialog's views.
         */
        private Button positiveButton;
        private Button negativeButton;
        private ImageView previewView;

        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;


        public Builder(Context context) {
            this.context = context;
        }


        /**
         * Builds a fresh dialog each call; the click handlers capture that dialog instance, which
         * is what the listeners receive.
         */
        public MergePreviewDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            MergePreviewDialog dialog = new MergePreviewDialog(context);
            View layout = inflater.inflate(R.layout.note_dialog_merge_preview_layout, null, false);

            positiveButton = layout.findViewById(R.id.positiveButton);
            negativeButton = layout.findViewById(R.id.negativeButton);
            previewView = layout.findViewById(R.id.preview_img);


            // Empty or null text keeps whatever label the layout defines.
            if (!TextUtils.isEmpty(positiveText))
                positiveButton.setText(positiveText);

            if (!TextUtils.isEmpty(negativeText))
                negativeButton.setText(negativeText);

            // Glide is given encoded bytes rather than the Bitmap itself, so the bitmap is first
            // written to an in-memory PNG; PNG is lossless, so the quality argument of 100 has no
            // effect. The load runs asynchronously and may finish after the dialog appears.
            if (image != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                GlideApp.with(context)
                        .load(bytes)
                        .dontAnimate()
                        .fitCenter()
                        .into(previewView);
            }

            // Without a listener no click handler is set, so the button does nothing and no
            // analytics event is sent. The handler never dismisses the dialog; the listener must
            // do that itself if it wants to.
            if (positiveListener != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.getInstance().reportMergeConfirm();
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }

            if (negativeListener != null) {
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.getInstance().reportMergeCancel();
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }

            dialog.setContentView(layout);
            return dialog;
        }


        public Builder setImage(Bitmap image) {
            this.image = image;
            return this;
        }


        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }


        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }
    }



}
