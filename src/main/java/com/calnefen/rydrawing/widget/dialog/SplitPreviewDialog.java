/*
 * Shows a split preview: a dialog with a "front" and an "after" image side by side, plus a confirm
 * and a cancel button. Its constructors are private, so instances come only from the nested
 * Builder, whose create() fills in the view fields of the dialog and wires the buttons. The caller
 * may then call applyDimensions() to resize the container, images and buttons from dimension
 * resources. The confirm click reports an analytics event before calling the caller's listener;
 * the cancel click only calls the listener.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import java.util.HashMap;
import java.util.Map;

public class SplitPreviewDialog extends Dialog {


    private Context context;
    /**
     * Inflated in the constructor, so create() can look up child views before setContentView
     * attaches the layout to the dialog.
     */
    private View contentView;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView frontImage;
    private ImageView afterImage;

    private SplitPreviewDialog(Context context) {
        this(context, R.style.Dialog);
    }

    private SplitPreviewDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.note_dialog_split_preview_layout, null, false);
    }

    /**
     * Needs the button and image fields, which only Builder.create() assigns, so call it after
     * create(); on a dialog built any other way those fields are null. The same map is reused and
     * edited between calls, so each view gets exactly the keys present at that moment.
     */
    public void applyDimensions() {
        RelativeLayout dialogLayout = contentView.findViewById(R.id.rl_dialog);
        // Keys: 4 width, 5 height, 1 top margin, 3 bottom margin, 0 and 2 horizontal margins
        Map<Integer, Integer> dimensMap = new HashMap<>();
        // Size
        dimensMap.put(4, R.dimen.split_preview_dialog_width);
        dimensMap.put(5, R.dimen.split_preview_dialog_height);
        LayoutParamsUtils.updateLayoutParams(context.getResources(), dialogLayout, dimensMap);
        // Image Preview
        dimensMap.clear();
        dimensMap.put(4, R.dimen.split_preview_image_width);
        dimensMap.put(5, R.dimen.split_preview_image_height);
        dimensMap.put(1, R.dimen.split_preview_image_margin_top);
        dimensMap.put(0, R.dimen.split_preview_margin_left_right);
        LayoutParamsUtils.updateLayoutParams(context.getResources(), frontImage, dimensMap);
        // Swapping key 0 for key 2 means frontImage gets a margin on one horizontal side and
        // afterImage the same margin on the other side, while both keep the same width, height and
        // top margin.
        dimensMap.remove(0);
        dimensMap.put(2, R.dimen.split_preview_margin_left_right);

        LayoutParamsUtils.updateLayoutParams(context.getResources(), afterImage, dimensMap);
        // Button
        dimensMap.clear();
        dimensMap.put(4, R.dimen.split_preview_button_width);
        dimensMap.put(5, R.dimen.split_preview_button_height);


        dimensMap.put(2, R.dimen.split_preview_margin_left_right);
        dimensMap.put(3, R.dimen.split_preview_button_margin_bottom);
        LayoutParamsUtils.updateLayoutParams(context.getResources(), positiveButton, dimensMap);

        // The buttons mirror the images: positiveButton gets keys 4, 5, 2 and 3, and
        // negativeButton gets keys 4, 5, 0 and 3.
        dimensMap.remove(2);
        dimensMap.put(0, R.dimen.split_preview_margin_left_right);
        LayoutParamsUtils.updateLayoutParams(context.getResources(), negativeButton, dimensMap);

        // Button text size
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_text_size));
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_text_size));
    }

    public static class Builder {
        private Context context;

        private String positiveText;
        private String negativeText;

        private Bitmap frontBitmap;
        private Bitmap afterBitmap;

        /**
         * Defaults to true, so the dialog can be closed with back unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;

        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public SplitPreviewDialog create() {
            SplitPreviewDialog dialog = new SplitPreviewDialog(context);

            dialog.positiveButton = dialog.contentView.findViewById(R.id.positiveButton);
            dialog.negativeButton = dialog.contentView.findViewById(R.id.negativeButton);
            dialog.frontImage = dialog.contentView.findViewById(R.id.preview_split_front_img);
            dialog.afterImage = dialog.contentView.findViewById(R.id.preview_split_after_img);


            if (!TextUtils.isEmpty(positiveText))
                dialog.positiveButton.setText(positiveText);

            if (!TextUtils.isEmpty(negativeText))
                dialog.negativeButton.setText(negativeText);

            // Both bitmaps are needed; if only one is set, neither image view is filled and the
            // layout's own content stays.
            if (frontBitmap != null && afterBitmap != null) {
                RoundedBitmapDrawable dr1 = RoundedBitmapDrawableFactory.create(context.getResources(), frontBitmap);
                // Both images use the same corner radius taken from a dimension resource in
                // pixels.
                dr1.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bg_corner_xxs));
                dialog.frontImage.setImageDrawable(dr1);


                RoundedBitmapDrawable dr2 = RoundedBitmapDrawableFactory.create(context.getResources(), afterBitmap);
                dr2.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bg_corner_xxs));
                dialog.afterImage.setImageDrawable(dr2);

            }

            // With no listener the button gets no handler, and neither handler dismisses the
            // dialog on its own.
            if (positiveListener != null) {
                dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.getInstance().reportSplitConfirm();
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }

            if (negativeListener != null) {
                dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }

            // Applying the builder's cancelable flag here overrides any default the Dialog had.
            dialog.setContentView(dialog.contentView);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public Builder setAfterBitmap(Bitmap bitmap) {
            this.afterBitmap = bitmap;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setFrontBitmap(Bitmap bitmap) {
            this.frontBitmap = bitmap;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            positiveListener = listener;
            return this;
        }

    }
}
