/*
 * A Dialog subclass plus three nested helpers. Builder collects texts, listeners and style values
 * through chained setters, and create() then builds the dialog. create() inflates a layout
 * (dialog_normal_layout unless one is set) under a theme (R.style.Dialog unless one is set), fills
 * in the title, buttons and message, and makes it the dialog's content. Values left at null, 0 or
 * -1 keep what the layout already has. CustomProgressDialog inflates a layout with a message and a
 * progress bar that callers update. SplitNoticeDialog shows a fixed notice whose confirm button
 * dismisses it.
 */
package com.calnefen.rydrawing.widget.dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnefen.base.R;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.widget.ryview.RyTextView;

public class CommonDialog extends Dialog {
    public CommonDialog(Context context) {
        super(context);
    }

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Setters only store values; no view is touched until create(), and each create() inflates a
     * fresh layout and a new dialog.
     */
    public static class Builder {

        private String title;
        private String message;
        /**
         * Kept apart from message so styled text keeps its spans; create() applies it after
         * message, so it wins when both are set.
         */
        private CharSequence messageText;
        private String positiveText;
        private String negativeText;
        private String confirmText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener confirmListener;
        private Context context;
        /**
         * Drawable resource id; 0 keeps the layout's background.
         */
        private int positiveBackground;
        private int negativeBackground;
        private int theme;
        private int layoutRes;
        /**
         * A dimension resource id, not a pixel value; create() resolves it with
         * getDimensionPixelSize.
         */
        private int messageSize;
        private int messageColor;
        /**
         * -1 means the message gravity is left as the layout sets it.
         */
        private int gravity = -1;
        /**
         * Pixels, applied with COMPLEX_UNIT_PX to the positive and negative buttons only; 0 leaves
         * their size alone.
         */
        private float buttonTextSize;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // The resource is resolved now, with the builder's context.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * A String argument picks setMessage(String) as the more specific overload; other
         * CharSequence types, such as spanned text, come here and go to messageText.
         */
        public Builder setMessage(CharSequence message) {
            this.messageText = message;
            return this;
        }

        /**
         * Takes a dimension resource id, such as R.dimen.x32, not a size.
         */
        public Builder setMessageSize(int messageSize) {
            this.messageSize = messageSize;
            return this;
        }

        /**
         * Takes a color resource id, resolved through Resources.getColor in create().
         */
        public Builder setMessageColor(int messageColor) {
            this.messageColor = messageColor;
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveText);
            this.positiveListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         */
        public Builder setPositiveButton(String positiveText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        public Builder setConfirmButton(int confirmText,
                                        DialogInterface.OnClickListener listener){
            // getString returns plain text without styling, unlike the getText calls in the other
            // setters.
            this.confirmText = context.getString(confirmText);
            this.confirmListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeText,
                                          DialogInterface.OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeText);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Used only when positive text is set; 0 keeps the layout's background.
         */
        public Builder setPositiveBackground(int res) {
            this.positiveBackground = res;
            return this;
        }

        public Builder setNegativeBackground(int res) {
            this.negativeBackground = res;
            return this;
        }

        /**
         * Overrides the 14sp shrink that create() gives long positive text, because it is applied
         * afterwards.
         */
        public Builder setButtonTextSize(float buttonTextSize) {
            this.buttonTextSize = buttonTextSize;
            return this;
        }

        /**
         * 0 means create() falls back to R.style.Dialog.
         */
        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * A custom layout needs the default layout's ids: positiveButton and negativeButton are
         * looked up on every create(), and the other views only when their values are set.
         */
        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * A Gravity value; it is used only with a String message, not with messageText.
         */
        public Builder setMessageGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Each part is applied only when its value differs from its unset default (null, 0 or -1);
         * the layout is set as content last, after every view is configured.
         */
        public CommonDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the default style unless a theme was set
            final CommonDialog dialog = new CommonDialog(context, theme != 0 ? theme : R.style.Dialog);
            // inflate the layout
            View layout = inflater.inflate(layoutRes != 0 ? layoutRes : R.layout.dialog_normal_layout, null,
                    false);
            // set the dialog title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
                // Shown only when a title was given, so the layout's own visibility stands
                // otherwise.
                layout.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
            // set the positive button
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
                // Texts over 8 characters drop to 14sp (setTextSize(float) uses sp): "Continue"
                // has 8 and keeps its size, "Continue now" has 12 and shrinks.
                if(positiveText.length() > 8){
                    ((Button) layout.findViewById(R.id.positiveButton)).setTextSize(14);
                }
                // Without a listener the button gets no click handler at all.
                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The listener gets the dialog and BUTTON_POSITIVE; nothing
                                    // here dismisses the dialog, so the listener must do so
                                    // itself.
                                    positiveListener
                                            .onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }

                if (positiveBackground != 0) {
                    ((Button) layout.findViewById(R.id.positiveButton)).setBackgroundResource(positiveBackground);
                }
            } else {
                ((Button) layout.findViewById(R.id.positiveButton)).setVisibility(View.GONE);
            }
            // set the negative button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener
                                            .onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }

                // 0 keeps the layout's background.
                if (negativeBackground != 0) {
                    ((Button) layout.findViewById(R.id.negativeButton)).setBackgroundResource(negativeBackground);
                }
            } else {
                ((Button) layout.findViewById(R.id.negativeButton)).setVisibility(View.GONE);
            }

            // Runs after the 14sp shrink above, so a set size always replaces it.
            if (buttonTextSize != 0) {
                ((Button) layout.findViewById(R.id.negativeButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                ((Button) layout.findViewById(R.id.positiveButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            }


            // A confirm button switches to the single-button row: single_btn_layout is shown and
            // btn_layout is hidden.
            if(confirmText != null){
                layout.findViewById(R.id.single_btn_layout).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.btn_layout).setVisibility(View.GONE);

                ((Button) layout.findViewById(R.id.confirmButton)).setText(confirmText);
                // Shrinks to 14sp only when the language string from RegionUtils ends with "nb"
                // and the text has more than 8 characters.
                if(RegionUtils.getLanguage().endsWith("nb")){
                    if(confirmText.length() > 8){
                        ((Button) layout.findViewById(R.id.confirmButton)).setTextSize(14);
                    }
                }
                if(confirmListener != null){
                    ((Button) layout.findViewById(R.id.confirmButton))
                            .setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    // Confirm also reports BUTTON_POSITIVE, so one listener shared
                                    // with the positive button cannot tell them apart by the which
                                    // argument.
                                    confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            }



            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);

                // Gravity is applied only together with a String message.
                if (gravity != -1) {
                    ((TextView) layout.findViewById(R.id.message)).setGravity(gravity);
                }
            }

            // Runs after the String message, so it replaces that text when both are set.
            if (messageText != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(messageText);
            }

            // The dimension is rounded to whole pixels and applied as px, so it is not scaled a
            // second time.
            if (messageSize != 0) {
                ((TextView) layout.findViewById(R.id.message))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                context.getResources().getDimensionPixelSize(messageSize));
            }

            // 0 keeps the layout's text color.
            if (messageColor != 0) {
                ((TextView) layout.findViewById(R.id.message)).setTextColor(context.getResources().getColor(messageColor));
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }


    /**
     * Only the first two constructors inflate a layout and find messageView and progressBar;
     * setMessage and setProgress need one of those two.
     */
    public static class CustomProgressDialog extends Dialog {
        private TextView messageView;
        private ProgressBar progressBar;

        public CustomProgressDialog(@NonNull Context context) {
            super(context, R.style.Dialog);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.custom_progress_dialog_layout,
                    null, false);

            messageView = layout.findViewById(R.id.msg_tv);
            progressBar = layout.findViewById(R.id.progress_view);

            setContentView(layout);
        }

        public void setMessage(String msg){
            messageView.setText(msg);
        }

        /**
         * The max is set first so the progress is checked against the new max: setProgress(150,
         * 200) after an earlier max of 100 gives 150, where the reverse order would clamp it to
         * 100.
         */
        public void setProgress(int progress, int max){
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }

        /**
         * isCircle picks the circle layout; both layouts must contain msg_tv and progress_view.
         */
        public CustomProgressDialog(@NonNull Context context, boolean isCircle) {
            super(context, R.style.Dialog);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(isCircle ? R.layout.custom_circle_progress_dialog_layout : R.layout.custom_progress_dialog_layout,
                    null, false);

            messageView = layout.findViewById(R.id.msg_tv);
            progressBar = layout.findViewById(R.id.progress_view);

            setContentView(layout);
        }

        /**
         * Inflates nothing, so no content or fields are set.
         */
        public CustomProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);
        }

        protected CustomProgressDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

    }

    public static class SplitNoticeDialog extends Dialog {

        public SplitNoticeDialog(@NonNull Context context) {
            this(context, R.style.Dialog);
        }

        /**
         * Private, so outside code always gets R.style.Dialog through the public constructor.
         */
        private SplitNoticeDialog(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.dialog_split_notice_layout,
                    null, false);

            Button confirmButton = layout.findViewById(R.id.confirmButton);
            // The only action is dismissing the dialog.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            RyTextView titleTv = layout.findViewById(R.id.title);
            // Both dimensions are converted to pixel sizes before they reach RyTextView.
            titleTv.setTextSizeRange(context.getResources().getDimensionPixelSize(R.dimen.x54),
                    context.getResources().getDimensionPixelSize(R.dimen.x46));

            TextView messageTv = layout.findViewById(R.id.message);
            // Uses px because getDimensionPixelSize already returns pixels; the default sp unit
            // would scale them again.
            messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.x32));


            setContentView(layout);
        }

    }

}
