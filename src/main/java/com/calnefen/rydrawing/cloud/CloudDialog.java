/*
 * Full-screen dialog built from the note_cloud_dialog layout, with a title, tips text, two buttons
 * and a close icon. Callers set texts through the setters, then call show or showPersistent. Left
 * and right button taps go to the DialogInterface listener as negative and positive, while the
 * close icon dismisses directly. adjustDimensions re-reads dimension resources and reapplies sizes
 * and margins to each view, so it can follow a configuration change. The loading and retry hooks
 * are empty for subclasses.
 */
package com.calnefen.rydrawing.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;

import java.util.HashMap;
import java.util.Map;

public class CloudDialog extends Dialog implements View.OnClickListener {
    /**
     * Receives BUTTON_NEGATIVE or BUTTON_POSITIVE; it may be null, in which case both buttons do
     * nothing.
     */
    protected DialogInterface.OnClickListener clickListener;
    /**
     * Arbitrary caller data; this class only stores and returns it.
     */
    protected Object tag;
    private View dialogContainer;
    private TextView titleView;
    private TextView tipsView;
    private Button leftButton;
    private Button rightButton;
    private ImageView closeButton;
    private View contentView;

    /**
     * Delegates to the themed constructor with the UpdateDialog style, then stores the listener
     * used by onClick.
     */
    public CloudDialog(@NonNull Context context, DialogInterface.OnClickListener clickListener) {
        this(context, R.style.UpdateDialog);
        this.clickListener = clickListener;

        initViews(context);
    }

    /**
     * Views are built immediately, so the text setters can be called right after construction.
     */
    public CloudDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initViews(context);
    }

    public Object getTag() {
        return tag;
    }

    protected void initViews(Context context) {
        // The window fills the screen in both directions; the visible card is sized by the
        // dialogContainer view in adjustDimensions.
        WindowManager.LayoutParams windowsParams = getWindow().getAttributes();
        windowsParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowsParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(windowsParams);

        contentView = getLayoutInflater().inflate(R.layout.note_cloud_dialog, null);
        dialogContainer = contentView.findViewById(R.id.cloud_dialog);
        leftButton = contentView.findViewById(R.id.cloud_btn_left);
        leftButton.setOnClickListener(this);
        rightButton = contentView.findViewById(R.id.cloud_btn_right);
        rightButton.setOnClickListener(this);
        // The right button starts selected and the left does not; nothing else in this class
        // changes that state.
        rightButton.setSelected(true);

        closeButton = contentView.findViewById(R.id.cloud_close);
        closeButton.setOnClickListener(this);

        titleView = contentView.findViewById(R.id.cloud_dialog_title);
        tipsView = contentView.findViewById(R.id.cloud_dialog_tips);
        // When CommonUtils reports a supported language, both button labels use
        // european_text_size, applied in pixels because getDimension already returns pixels.
        if (CommonUtils.isLanguageSupported()) {
            float europeanDialogSize = getContext().getResources().getDimension(R.dimen.european_text_size);
            leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, europeanDialogSize);
            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, europeanDialogSize);
        }

        setContentView(contentView);
    }

    /**
     * Returns false; nothing in this class reads it.
     */
    public boolean isAutoDismiss() {
        return false;
    }

    /**
     * Builds a map of position keys to dimension ids for one view at a time and passes it to
     * LayoutParamsUtils. The map is cleared between views so keys never carry over; for example,
     * the left button gets key 0 and the right button key 2.
     */
    public void adjustDimensions(Configuration newConfig) {
        // keys: 0 left, 1 top, 2 right, 3 bottom margin, 4 width, 5 height
        Map<Integer, Integer> layoutMap = new HashMap<>();
        Resources resources = getContext().getResources();

        // The close icon is square because width and height both use dialog_close_edge.
        layoutMap.put(4, R.dimen.dialog_close_edge);
        layoutMap.put(5, R.dimen.dialog_close_edge);
        layoutMap.put(1, R.dimen.dialog_close_margin_top);

        LayoutParamsUtils.updateLayoutParams(resources, closeButton, layoutMap);

        layoutMap.clear();
        layoutMap.put(4, R.dimen.dialog_width);
        layoutMap.put(5, R.dimen.dialog_height);
        layoutMap.put(1, R.dimen.dialog_margin_top);

        LayoutParamsUtils.updateLayoutParams(resources, dialogContainer, layoutMap);

        layoutMap.clear();
        layoutMap.put(1, R.dimen.cloud_dialog_title_margin_top);

        LayoutParamsUtils.updateLayoutParams(resources, titleView, layoutMap);

        layoutMap.clear();
        layoutMap.put(1, R.dimen.cloud_dialog_tips_margin_top);

        LayoutParamsUtils.updateLayoutParams(resources, tipsView, layoutMap);

        layoutMap.clear();
        layoutMap.put(4, R.dimen.cloud_dialog_btn_width);
        layoutMap.put(5, R.dimen.cloud_dialog_btn_height);
        // The left button takes the horizontal margin on its left side and the right button on its
        // right (key 2), so one dimension spaces the pair symmetrically.
        layoutMap.put(0, R.dimen.cloud_dialog_btn_margin_horizontal);
        layoutMap.put(3, R.dimen.cloud_dialog_btn_margin_bottom);

        LayoutParamsUtils.updateLayoutParams(resources, leftButton, layoutMap);

        layoutMap.clear();
        layoutMap.put(4, R.dimen.cloud_dialog_btn_width);
        layoutMap.put(5, R.dimen.cloud_dialog_btn_height);
        layoutMap.put(2, R.dimen.cloud_dialog_btn_margin_horizontal);
        layoutMap.put(3, R.dimen.cloud_dialog_btn_margin_bottom);

        LayoutParamsUtils.updateLayoutParams(resources, rightButton, layoutMap);
    }

    public void setLoadingState(boolean loading) {
        //If you need please overwrites this
    }

    public void setRetryState(boolean needRetry) {
        //If you need please overwrites this
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTipsText(int resId) {
        tipsView.setText(resId);
    }

    public void setTipsText(String content) {
        tipsView.setText(content);
    }

    public void setLeftButtonText(int resId) {
        leftButton.setText(resId);
    }

    public void setLeftButtonText(String content) {
        leftButton.setText(content);
    }

    public void setRightButtonText(int resId) {
        rightButton.setText(resId);
    }

    public void setRightButtonText(String content) {
        rightButton.setText(content);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitleText(String content) {
        titleView.setText(content);
    }

    /**
     * Disables both back-press and outside-touch cancel. The dialog can then close only through
     * the close icon or an explicit dismiss, because the buttons just notify the listener.
     */
    public void showPersistent() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }

    /**
     * Button taps never dismiss the dialog here; that is left to the listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cloud_btn_left) {
            if (clickListener != null) {
                clickListener.onClick(this, BUTTON_NEGATIVE);
            }
        } else if (v.getId() == R.id.cloud_btn_right) {
            if (clickListener != null) {
                clickListener.onClick(this, BUTTON_POSITIVE);
            }
        } else if (v.getId() == R.id.cloud_close) {
            dismiss();
        }
    }
}
