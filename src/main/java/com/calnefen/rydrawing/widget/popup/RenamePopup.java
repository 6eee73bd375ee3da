/*
 * Shows a focused text-entry popup for entering a name, with cancel and confirm buttons.
 * showAtLocation focuses the editor and toggles the soft keyboard, and setInitialText preloads a
 * name and selects it. Confirm only notifies the listener, which can read the trimmed text through
 * getInputText and decide whether to close. Every dismiss, from cancel or otherwise, notifies the
 * listener and hides the keyboard. onConfigurationChanged reloads the popup's sizes and margins
 * from dimension resources.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.ByteLengthFilter;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;

import java.util.HashMap;
import java.util.Map;

public class RenamePopup extends BasePopupWindow {

    private View rootView;

    private TextView titleView;

    private EditText editText;

    private View cancelButton;

    private View confirmButton;

    private InputMethodManager inputMethodManager;

    private RenameListener listener;

    public interface RenameListener {
        void onDismiss();

        void onConfirm();
    }

    public RenamePopup(Context context) {
        super(context);

        setFocusable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
    }

    /**
     * Returning true consumes long presses, so the editor's own long-press handling does not run.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    };

    @Override
    protected void initViews() {
        rootView = getContentView().findViewById(R.id.root_view);
        titleView = getContentView().findViewById(R.id.title);

        editText = getContentView().findViewById(R.id.edit);

        editText.setOnLongClickListener(longClickListener);
        // Input passes through a ByteLengthFilter with a limit of 24.
        editText.setFilters(new InputFilter[]{new ByteLengthFilter(24)});

        cancelButton = getContentView().findViewById(R.id.cancel);
        confirmButton = getContentView().findViewById(R.id.confirm);

        // Kept for toggling the keyboard in showAtLocation and hiding it on dismiss.
        inputMethodManager = ((InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE));

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (null != listener) {
                    listener.onDismiss();
                }
                // The keyboard is hidden through the editor's window token, after the listener has
                // run.
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does not dismiss the popup; the listener decides what happens next.
                if (null != listener) {
                    listener.onConfirm();
                }
            }
        });
    }

    public void setInitialText(String name) {
        editText.setText(name);
        // TextUtils.isEmpty also covers null, so a null or empty name is set with no selection.
        // Otherwise the whole name is selected so typing replaces it; for example, 'Sketch'
        // selects 0 to 6.
        if (!TextUtils.isEmpty(name)) {
            editText.setSelection(0, name.length());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_rename;
    }

    public void onConfigurationChanged(Configuration newConfig) {

        Resources resources = getContext().getResources();

        // keys: 4 = width, 5 = height, 1 = top margin, 0 and 2 = horizontal margins
        Map<Integer, Integer> layoutParamsMap = new HashMap<>();
        // One map is reused for every view and cleared after each update, so keys set for one view
        // never carry over to the next.
        layoutParamsMap.put(4, R.dimen.note_rename_pop_width);
        layoutParamsMap.put(5, R.dimen.note_rename_pop_height);
        LayoutParamsUtils.updateLayoutParams(resources, rootView, layoutParamsMap);
        layoutParamsMap.clear();

        layoutParamsMap.put(1, R.dimen.note_rename_pop_title_top);
        LayoutParamsUtils.updateLayoutParams(resources, titleView, layoutParamsMap);
        layoutParamsMap.clear();

        layoutParamsMap.put(4, R.dimen.note_rename_pop_editor_width);
        layoutParamsMap.put(5, R.dimen.note_rename_pop_editor_height);
        layoutParamsMap.put(1, R.dimen.note_rename_pop_editor_margin_top);

        LayoutParamsUtils.updateLayoutParams(resources, editText, layoutParamsMap);

        // Padding is not part of the layout parameters, so the editor's horizontal padding is read
        // and applied directly, with zero vertical padding.
        int paddingHorizontal = resources.getDimensionPixelSize
                (R.dimen.note_rename_pop_editor_padding_horizontal);

        editText.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        layoutParamsMap.clear();

        layoutParamsMap.put(4, R.dimen.note_rename_pop_btn_width);
        layoutParamsMap.put(5, R.dimen.note_rename_pop_btn_height);
        layoutParamsMap.put(1, R.dimen.note_rename_pop_btn_margin_top);
        // Both buttons take the same margin dimension but under different keys: 0 for cancel here,
        // and 2 for confirm below.
        layoutParamsMap.put(0, R.dimen.note_rename_pop_btn_margin_horizontal);
        LayoutParamsUtils.updateLayoutParams(resources, cancelButton, layoutParamsMap);

        layoutParamsMap.clear();
        layoutParamsMap.put(4, R.dimen.note_rename_pop_btn_width);
        layoutParamsMap.put(5, R.dimen.note_rename_pop_btn_height);
        layoutParamsMap.put(1, R.dimen.note_rename_pop_btn_margin_top);
        layoutParamsMap.put(2, R.dimen.note_rename_pop_btn_margin_horizontal);
        LayoutParamsUtils.updateLayoutParams(resources, confirmButton, layoutParamsMap);
    }

    public String getInputText() {
        // Leading and trailing whitespace is removed, so '  My note ' gives 'My note' and blank
        // input gives an empty string.
        return editText.getText().toString().trim();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        // Focus is requested after the window is shown, and then the soft keyboard is toggled for
        // the editor.
        editText.requestFocus();
        inputMethodManager.toggleSoftInput(20,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void setListener(RenameListener listener) {
        this.listener = listener;
    }
}
