/*
 * Shows a progress dialog while a video is saved, with a title and a progress bar that the caller
 * updates. The layout is chosen in onCreate from the layout attribute of the dialog's theme: one
 * variant has a cancel text with a popup animation, the other a centred clear button. Either
 * button calls the registered CancelListener and then dismisses the dialog, which cannot be closed
 * by back press or by touching outside it.
 */
package com.calnefen.rydrawing.widget.dialog;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.FastClickUtils;

public class SaveVideoDialog extends Dialog implements View.OnClickListener {

    /**
     * Only one of cancelView and clearButton is assigned, depending on which layout onCreate
     * picked; the other stays null.
     */
    private TextView titleView;
    private TextView cancelView;//取消
    private ProgressBar progressBar;
    private Context context;
    private String title;
    private Button clearButton;
    private SaveVideoDialog.CancelListener cancelListener;

    public SaveVideoDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    /**
     * Null checks are needed because only the control of the chosen layout exists, and neither
     * exists before onCreate.
     */
    public void setButtonsClickable(boolean clickable) {
        if (clearButton != null) {
            clearButton.setClickable(clickable);
        }
        if (cancelView != null) {
            cancelView.setClickable(clickable);
        }
    }

    /**
     * progressBar is assigned in onCreate, so this must be called only after the dialog has been
     * created, for example after the first show().
     */
    public void setProgressValues(int maxProgress, int value) {
        progressBar.setMax(maxProgress);
        progressBar.setProgress(value);
    }

    /**
     * The title is only applied to the view inside onCreate, so it must be set before the dialog
     * is first shown.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // Clicks that come too soon after an earlier one are ignored, so a double tap cannot fire
        // the cancel listener twice.
        if (FastClickUtils.isFastClickDefault()) {
            return;
        }
        if (v.getId() == R.id.tv_cancel || v.getId() == R.id.btn_clear) {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the layout attribute from the theme of the dialog's context; when the theme does
        // not define it, getResourceId falls back to 0 and the centred layout is used.
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.layout});
        int layoutId = a.getResourceId(0, 0);
        a.recycle();
        if (layoutId == R.layout.dialog_save_video) {
            setContentView(R.layout.dialog_save_video);
            getWindow().setWindowAnimations(R.style.AnimPopup);
            cancelView = (TextView) findViewById(R.id.tv_cancel);
            cancelView.setOnClickListener(this);
        } else {
            setContentView(R.layout.note_dialog_save_video_incenter);
            clearButton = (Button) findViewById(R.id.btn_clear);
            clearButton.setOnClickListener(this);
        }

        titleView = (TextView) findViewById(R.id.tv_title);
        progressBar = (ProgressBar) findViewById(R.id.progress_view);
        if (title != null) {
            titleView.setText(title);
        }

        // Without these two calls the dialog could be closed without the cancel listener running.
        setCanceledOnTouchOutside(false);

        setCancelable(false);
    }

    /**
     * This overloads the Dialog method of the same name with a different listener type, so it does
     * not replace the platform cancel listener.
     */
    public void setOnCancelListener(SaveVideoDialog.CancelListener listener) {
        cancelListener = listener;
    }

    public interface CancelListener {
        void onCancel();
    }

    public SaveVideoDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        // On the first show progressBar is still null, because onCreate runs inside super.show();
        // later shows reset the bar to 0 before it is displayed again.
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        super.show();
    }
}
