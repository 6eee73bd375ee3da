/*
 * Small replacement of Bigkoo's AlertView (com.bigkoo:alertview, not served), which the app keeps
 * under widget.alertview: an action sheet (or alert) of buttons in a dialog, with the members the
 * app calls. Positions as in AlertView: the destructive items first, then the others, from 0;
 * cancel is -1. A tap tells the listener and closes the sheet.
 */
package com.calnefen.rydrawing.widget.alertview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {

    /** The look: a sheet at the bottom, or an alert in the middle. */
    public enum ActionSheetStyle {
        ActionSheet, Alert
    }

    private final Dialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, ActionSheetStyle style, AlertViewListener listener) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            addText(content, title);
        }
        if (msg != null) {
            addText(content, msg);
        }
        int position = 0;
        for (String[] items : new String[][]{destructive, others}) {
            if (items == null) {
                continue;
            }
            for (String item : items) {
                addButton(content, item, position++, listener);
            }
        }
        if (cancel != null) {
            addButton(content, cancel, -1, listener);
        }
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null && style == ActionSheetStyle.ActionSheet) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void addText(LinearLayout content, String text) {
        TextView view = new TextView(content.getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        content.addView(view);
    }

    private void addButton(LinearLayout content, String text, int position, AlertViewListener listener) {
        Button button = new Button(content.getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onItemClick(this, position);
            }
        });
        content.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
