/*
 * Full-screen dialog that offers an app update, showing a version string and release notes with an
 * update button and a close button. Both buttons report to one DialogInterface.OnClickListener,
 * close as BUTTON_NEGATIVE and update as BUTTON_POSITIVE, and each also logs an analytics event.
 * showDialog registers the dialog with DialogTracker as an observer, and the internal dismiss
 * listener unregisters it before forwarding to any listener set by callers. On configuration
 * changes every sized view is re-measured from dimension resources.
 */
package com.calnefen.rydrawing.update.dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.flexpai.DialogTracker;
import com.calnefen.flexpai.FlexpaiObserver;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UpdateDialog extends Dialog implements View.OnClickListener, FlexpaiObserver {
    private static final String TAG = "UpdateDialog";

    // Layout param keys for LayoutParamsUtils.updateLayoutParams
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int WIDTH = 4;
    private static final int HEIGHT = 5;

    /**
     * Caller's dismiss listener. The dialog's own listener, installed in initDialog, calls it
     * after unregistering from DialogTracker.
     */
    private OnDismissListener mDismissListener;
    private View layout;

    private TextView versionTv;
    private TextView updateInfoTv;
    private Button updateBtn;
    /**
     * Receives button clicks. It is null when the dialog is built through the style-only
     * constructor; then close only dismisses and logs, and update only logs.
     */
    private OnClickListener listener;
    /**
     * Protected so subclasses can hide or restyle these views after calling super.initDialog.
     */
    protected ImageView closeBtn;
    private TextView versionLabel;
    protected View updateDialogLayout;
    private View scrollView;
    private View updateDialogInner;
    private View updateRect;

    public UpdateDialog(@NonNull Context context, OnClickListener listener) {
        this(context, R.style.UpdateDialog);
        this.listener = listener;
        initDialog();
    }

    public UpdateDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initDialog();
    }

    /**
     * Sets the window to fill the screen, inflates the layout, looks up each view, wires both
     * buttons to onClick and installs the internal dismiss listener. Subclasses overriding it must
     * call super first, because the views are null until then.
     */
    protected void initDialog() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        layout = getLayoutInflater().inflate(R.layout.note_activity_update_dialog, null);
        updateDialogLayout = layout.findViewById(R.id.update_dialog_layout);
        updateDialogInner = layout.findViewById(R.id.update_dialog_inner);
        updateRect = layout.findViewById(R.id.update_rect);
        versionLabel = layout.findViewById(R.id.version_label);
        scrollView = layout.findViewById(R.id.scroll_update_info);
        versionTv = layout.findViewById(R.id.version_tv);
        updateInfoTv = layout.findViewById(R.id.update_info);
        updateBtn = layout.findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(this);
        closeBtn = layout.findViewById(R.id.update_close);
        closeBtn.setOnClickListener(this);
        setContentView(layout);
        // Must go through super: the overridden setOnDismissListener only stores into
        // mDismissListener, so DialogTracker would never be unregistered on dismiss.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogTracker.unregister(UpdateDialog.this);
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(dialog);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Close reports BUTTON_NEGATIVE before dismissing. The update button reports
        // BUTTON_POSITIVE and leaves the dialog open, so the listener decides what happens next.
        if (v.getId() == R.id.update_close) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            dismiss();
            MobclickAgent.onEvent(getContext(), "tap_version_update_close");
        } else if (v.getId() == R.id.update_btn){
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            MobclickAgent.onEvent(getContext(), "tap_version_update_now");
        }
    }

    /**
     * Reapplies sizes, positions, padding and text sizes from dimension resources, which resolve
     * against the new configuration, so the layout follows screen changes without being inflated
     * again. The one map is cleared before each view so keys from the previous view are not
     * applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Resources resources = getContext().getResources();
        Map<Integer, Integer> res = new HashMap<>();
        res.put(WIDTH, R.dimen.note_update_dialog_update_close_width);
        res.put(HEIGHT, R.dimen.note_update_dialog_update_close_height);
        LayoutParamsUtils.updateLayoutParams(resources, closeBtn, res);

        res.clear();
        res.put(WIDTH, R.dimen.note_update_dialog_layout_width);
        res.put(HEIGHT, R.dimen.note_update_dialog_layout_height);
        LayoutParamsUtils.updateLayoutParams(resources, updateDialogLayout, res);

        res.clear();
        res.put(WIDTH, R.dimen.note_update_dialog_layout_inner_width);
        res.put(TOP, R.dimen.note_update_dialog_layout_inner_top);
        res.put(RIGHT, R.dimen.note_update_dialog_layout_inner_right);
        LayoutParamsUtils.updateLayoutParams(resources, updateDialogInner, res);

        res.clear();
        res.put(HEIGHT, R.dimen.note_update_dialog_update_rect_height);
        res.put(TOP, R.dimen.note_update_dialog_update_rect_top);
        LayoutParamsUtils.updateLayoutParams(resources, updateRect, res);

        res.clear();
        res.put(WIDTH, R.dimen.note_update_dialog_version_label_width);
        res.put(HEIGHT, R.dimen.note_update_dialog_version_label_height);
        LayoutParamsUtils.updateLayoutParams(resources, versionLabel, res);
        // getDimensionPixelSize already converts to pixels, so the size is set with
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        int textSize = resources.getDimensionPixelSize(R.dimen.note_update_dialog_version_label_text_size);
        versionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        res.clear();
        res.put(WIDTH, R.dimen.note_update_dialog_version_tv_width);
        res.put(TOP, R.dimen.note_update_dialog_version_tv_top);
        LayoutParamsUtils.updateLayoutParams(resources, versionTv, res);
        textSize = resources.getDimensionPixelSize(R.dimen.note_update_dialog_version_tv_text_size);
        versionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        res.clear();
        res.put(HEIGHT, R.dimen.note_update_dialog_scroll_view_height);
        res.put(TOP, R.dimen.note_update_dialog_scroll_view_top);
        LayoutParamsUtils.updateLayoutParams(resources, scrollView, res);
        int paddingLeft = resources.getDimensionPixelSize(R.dimen.note_update_dialog_scroll_view_left);
        int paddingRight = resources.getDimensionPixelSize(R.dimen.note_update_dialog_scroll_view_right);
        // Horizontal padding only; top and bottom are set to zero.
        scrollView.setPadding(paddingLeft, 0, paddingRight, 0);

        textSize = resources.getDimensionPixelSize(R.dimen.note_update_dialog_update_info_text_size);
        updateInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        res.clear();
        res.put(WIDTH, R.dimen.note_update_dialog_update_btn_width);
        res.put(HEIGHT, R.dimen.note_update_dialog_update_btn_height);
        res.put(TOP, R.dimen.note_update_dialog_update_btn_top);
        LayoutParamsUtils.updateLayoutParams(resources, updateBtn, res);
        textSize = resources.getDimensionPixelSize(R.dimen.note_update_dialog_update_btn_text_size);
        updateBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Does not replace the internal listener from initDialog. It only stores the caller's
     * listener, which the internal one calls after unregistering from DialogTracker. Passing null
     * stops the forwarding.
     */
    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        this.mDismissListener = listener;
    }

    public void setUpdateInfo(String info) {
        updateInfoTv.setText(info);
    }

    public void setVersion(String version) {
        versionTv.setText(version);
    }

    /**
     * Shows the dialog as modal: outside touches and the back key do not cancel it. It closes only
     * through dismiss, the close button, or a subclass's own back handling.
     */
    public void showDialog() {
        DialogTracker.addObserver(this);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }
}
