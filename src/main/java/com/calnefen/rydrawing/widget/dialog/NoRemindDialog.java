/*
 * Extends CommonDialog but has its own Builder, which repeats the text and button setters of
 * CommonDialog.Builder and adds a "no remind" toggle row. create() always uses
 * note_dialog_hasnoremind_layout with R.style.Dialog; CommonDialog's size, color, background and
 * theme setters have no counterpart here. create() wires the title, the toggle, the buttons and
 * the message before setting the layout as content. A click on the toggle row calls the check
 * listener and then swaps its image between two drawables, with the state kept in the builder
 * field isChecked.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;

public class NoRemindDialog extends CommonDialog {
    public NoRemindDialog(Context context) {
        super(context);
    }

    public NoRemindDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {

        private String title;
        private String message;
        private CharSequence messageText;
        private String positiveText;
        private String negativeText;
        private String confirmText;
        /**
         * Starts false and lives on the builder, so create() does not reset it.
         */
        private boolean isChecked;
        /**
         * Assigned in create(), together with checkImage; each create() replaces both.
         */
        private LinearLayout checkLayout;
        private ImageView checkImage;
        /**
         * Called with BUTTON_POSITIVE, the same value the positive and confirm buttons pass.
         */
        private DialogInterface.OnClickListener checkListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener confirmListener;
        private Context context;
        private View customView;
        /**
         * -1 means the layout's message gravity is kept.
         */
        private int gravity = -1;
        /**
         * Defaults to true, so the toggle row shows unless turned off.
         */
        private boolean showCheck = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public NoRemindDialog.Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public NoRemindDialog.Builder setMessage(int message) {
            // The resource is resolved now, with the builder's context.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * A String argument picks the String overload; other CharSequence types, such as spanned
         * text, land in messageText.
         */
        public NoRemindDialog.Builder setMessage(CharSequence message) {
            this.messageText = message;
            return this;
        }

        /**
         * set custom view
         */
        public NoRemindDialog.Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public NoRemindDialog.Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public NoRemindDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public NoRemindDialog.Builder setPositiveButton(int positiveText,
                DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveText);
            this.positiveListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         */
        public NoRemindDialog.Builder setPositiveButton(String positiveText,
                DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        public NoRemindDialog.Builder setConfirmButton(int confirmText,
                DialogInterface.OnClickListener listener) {
            // getString returns plain text without styling, unlike getText in the other setters.
            this.confirmText = context.getString(confirmText);
            this.confirmListener = listener;
            return this;
        }

        public NoRemindDialog.Builder setNegativeButton(int negativeText,
                DialogInterface.OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeText);
            this.negativeListener = listener;
            return this;
        }

        public NoRemindDialog.Builder setNegativeButton(String negativeText,
                DialogInterface.OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        /**
         * 点击无提示的监听
         */
        public NoRemindDialog.Builder setCheckListener(DialogInterface.OnClickListener listener) {
            // The listener runs before the image swaps, on each click of the row.
            this.checkListener = listener;
            return this;
        }

        /**
         * false makes the row INVISIBLE, not GONE, so it still takes its space in the layout.
         */
        public NoRemindDialog.Builder setShowCheck(boolean showCheck) {
            this.showCheck = showCheck;
            return this;
        }

        /**
         * A Gravity value, used only with a String message.
         */
        public NoRemindDialog.Builder setMessageGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Each part is applied only when its value is set; the content view is set last.
         */
        public NoRemindDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the default style
            final NoRemindDialog dialog = new NoRemindDialog(context, R.style.Dialog);
            // inflate the layout
            View layout = inflater.inflate(R.layout.note_dialog_hasnoremind_layout, null,
                    false);

            // Looked up before the click handler is made, since the handler swaps this image.
            checkImage = layout.findViewById(R.id.iv_isnoremind);

            // set the dialog title
            if (title != null && !title.isEmpty()) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
                // Unlike CommonDialog, an empty title also stays hidden.
                layout.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }

            checkLayout = layout.findViewById(R.id.ll_no_remind);

            // set the no-remind toggle
            if (checkListener != null) {
                // Without a check listener the row has no click handler, so its image never
                // changes.
                checkLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        checkListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        // The image follows the old state: on the first click isChecked is false,
                        // so dialog_check_out_select shows and isChecked becomes true; the next
                        // click shows dialog_check_out_frame and sets it back to false.
                        checkImage.setImageResource(isChecked ? R.drawable.dialog_check_out_frame :
                                R.drawable.dialog_check_out_select);

                        isChecked = !isChecked;
                    }
                });
            }

            // Visibility is set whether or not a listener was given.
            if (showCheck) {
                checkLayout.setVisibility(View.VISIBLE);
            } else {
                checkLayout.setVisibility(View.INVISIBLE);
            }

            // set the positive button
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
                // Without a listener the button has no click handler.
                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Nothing here dismisses the dialog; the listener must do it.
                                    positiveListener
                                            .onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                ((Button) layout.findViewById(R.id.positiveButton)).setVisibility(View.GONE);
            }
            // set the negative button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                // Without a listener the button has no click handler.
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener
                                            .onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                ((Button) layout.findViewById(R.id.negativeButton)).setVisibility(View.GONE);
            }

            // A confirm button shows single_btn_layout and hides btn_layout.
            if (confirmText != null) {
                layout.findViewById(R.id.single_btn_layout).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.btn_layout).setVisibility(View.GONE);

                ((Button) layout.findViewById(R.id.confirmButton)).setText(confirmText);
                if (confirmListener != null) {
                    ((Button) layout.findViewById(R.id.confirmButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirm reports BUTTON_POSITIVE, like the positive button.
                                    confirmListener
                                            .onClick(dialog, DialogInterface.BUTTON_POSITIVE);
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

            dialog.setContentView(layout);
            return dialog;
        }

    }

}
