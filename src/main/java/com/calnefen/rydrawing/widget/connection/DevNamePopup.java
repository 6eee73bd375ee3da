/*
 * Shows a popup where the user types a device name and then confirms or cancels. showAtLocation
 * resets the confirmed flag, clears the field, disables the confirm button and schedules the soft
 * keyboard. Typing re-enables confirm once the field is non-empty. Confirm only closes the popup
 * when isValidDevName accepts the text; otherwise it shows a toast and the popup stays open.
 * dismiss cancels any pending keyboard task, hides the keyboard, calls the stored dismiss listener
 * and then closes the window, so the listener can read isConfirmed() and getInputText() to learn
 * the outcome.
 */
package com.calnefen.rydrawing.widget.connection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.flexpai.DialogTracker;
import com.calnefen.flexpai.FlexpaiObserver;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.widget.LoadingButton;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.popup.BasePopupWindow;

import com.calnefen.rydrawing.utils.ByteLengthFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DevNamePopup extends BasePopupWindow implements FlexpaiObserver{

    /**
     * Milliseconds between showAtLocation and the keyboard request; if dismiss comes sooner, the
     * request is removed before it runs.
     */
    private static final int SHOW_DELAY_MS = 200;

    private View rootView;
    private TextView titleView;
    private TextView tipsView;
    private EditText devNameInput;
    private View cancelButton;
    private LoadingButton confirmButton;
    /**
     * Bound to the main looper, so showKeyboardTask runs on the UI thread; dismiss clears every
     * callback queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept here instead of being handed to the superclass, so dismiss() controls the order: this
     * listener runs before super.dismiss().
     */
    private PopupWindow.OnDismissListener dismissListener;

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Becomes true only after confirm is pressed with a valid name, and is reset to false on each
     * showAtLocation, so a cancel or an outside touch leaves it false.
     */
    private boolean confirmed;
    private InputMethodManager inputMethodManager;

    public DevNamePopup(Context context) {
        super(context);
        // 允许弹框获取焦点
        setFocusable(true);
        // 防止虚拟软件键盘被弹出菜单遮住
        setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Each setSoftInputMode call replaces the previous mode, so the adjust-resize value set
        // here is the one in effect.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 点击外部消失
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        setFocusable(true);
    }

    @Override
    protected void initViews() {
        rootView = getContentView().findViewById(R.id.root_view);
        titleView = getContentView().findViewById(R.id.title);
        tipsView = getContentView().findViewById(R.id.tv_tips);
        devNameInput = getContentView().findViewById(R.id.et_dev_name);

        // Caps the name at 18 in ByteLengthFilter units (two for a character above 255).
        devNameInput.setFilters(new InputFilter[]{new ByteLengthFilter(18)});
        devNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The enabled state tracks only emptiness; validity is checked on click. Clearing
                // the field, for example with setText(""), disables the button again.
                confirmButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        cancelButton = getContentView().findViewById(R.id.cancel);
        confirmButton = getContentView().findViewById(R.id.confirm);
        confirmButton.setText(R.string.common_ok);
        confirmButton.setSelected(true);

        inputMethodManager = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is validated here, not while typing. For example, a name ending in a
                // newline enables the button, but clicking it shows the toast and leaves the popup
                // open.
                if(isValidDevName(getInputText())) {
                    // Set before dismiss so that the listener, which is called inside dismiss,
                    // already sees true.
                    confirmed = true;
                    dismiss();
                }else {
                    ToastUtil.makeToastFromResource(getContext(),
                            R.string.app_settings_private_mode_set_new_psd,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // Registers this popup with DialogTracker as a FlexpaiObserver.
        DialogTracker.addObserver(this);
    }

    /**
     * Returns true only for a non-empty string whose every character falls in one of the listed
     * code point ranges; null and "" return false. Because matches() must cover the whole string,
     * "Pad 01" passes (the space U+0020, the letters and the digits all lie in U+0020–U+007E),
     * while "Pad\n" fails because U+000A lies below every range.
     */
    public static boolean isValidDevName(String devName){

        if(!TextUtils.isEmpty(devName)){
            String regex =
                "^[\\u0020-\\u007E\\u00A0-\\u00BE\\u2E80-\\uA4CF\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFFEF\\u2000-\\u201F]+$";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(devName);

            return m.matches();
        }
       return false;
    }


    public String getInputText(){
        return devNameInput.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_connect_board_dev_name;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // Each block maps integer keys to dimension resources and passes the map and its view to
        // LayoutParamsUtils.updateLayoutParams; text sizes are read in pixels, so every value
        // follows the resources of the current configuration.
        Resources resource = getContext().getResources();

        // root view
        Map<Integer, Integer>  rootViewLayoutParams = new HashMap<>();
        rootViewLayoutParams.put(4, R.dimen.note_dev_name_pop_width);
        rootViewLayoutParams.put(5, R.dimen.note_dev_name_pop_height);
        LayoutParamsUtils.updateLayoutParams(resource, rootView, rootViewLayoutParams);


        // title
        Map<Integer, Integer>  titleViewLayoutParams = new HashMap<>();
        titleViewLayoutParams.put(1, R.dimen.note_dev_name_pop_title_top);
        LayoutParamsUtils.updateLayoutParams(resource, titleView, titleViewLayoutParams);
        int titleTextSize = resource.getDimensionPixelSize(R.dimen.note_dev_name_pop_title_text_size);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);


        // info desc
        Map<Integer, Integer>  infoViewLayoutParams = new HashMap<>();
        infoViewLayoutParams.put(1, R.dimen.note_dev_name_pop_tips_top);
        LayoutParamsUtils.updateLayoutParams(resource, tipsView, infoViewLayoutParams);
        int tipsTextSize =  resource.getDimensionPixelSize(R.dimen.note_dev_name_pop_tips_text_size);
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipsTextSize);


        // input
        Map<Integer, Integer>  inputViewLayoutParams = new HashMap<>();
        inputViewLayoutParams.put(4, R.dimen.note_dev_name_pop_editor_width);
        inputViewLayoutParams.put(5, R.dimen.note_dev_name_pop_editor_height);
        inputViewLayoutParams.put(1, R.dimen.note_dev_name_pop_editor_top);
        LayoutParamsUtils.updateLayoutParams(resource, devNameInput, inputViewLayoutParams);
        int inputHorizontalPadding = resource.getDimensionPixelSize(R.dimen.note_dev_name_pop_editor_horizontal_padding);
        // Sets vertical padding to 0, replacing whatever padding the layout had declared.
        devNameInput.setPadding(inputHorizontalPadding, 0, inputHorizontalPadding, 0);
        int inputTextSize = resource.getDimensionPixelSize(R.dimen.note_dev_name_pop_editor_text_size);
        devNameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);


        // cancel button
        Map<Integer, Integer>  cancelButtonLayoutParams = new HashMap<>();
        cancelButtonLayoutParams.put(4, R.dimen.note_dev_name_pop_button_width);
        cancelButtonLayoutParams.put(5, R.dimen.note_dev_name_pop_button_height);
        cancelButtonLayoutParams.put(0, R.dimen.note_dev_name_pop_button_horizontal_margin);
        cancelButtonLayoutParams.put(3, R.dimen.note_dev_name_pop_button_bottom);
        LayoutParamsUtils.updateLayoutParams(resource, cancelButton, cancelButtonLayoutParams);


        // confirm button
        Map<Integer, Integer>  confirmButtonLayoutParams = new HashMap<>();
        confirmButtonLayoutParams.put(4, R.dimen.note_dev_name_pop_button_width);
        confirmButtonLayoutParams.put(5, R.dimen.note_dev_name_pop_button_height);
        confirmButtonLayoutParams.put(2, R.dimen.note_dev_name_pop_button_horizontal_margin);
        confirmButtonLayoutParams.put(3, R.dimen.note_dev_name_pop_button_bottom);
        LayoutParamsUtils.updateLayoutParams(resource, confirmButton, confirmButtonLayoutParams);

    }

    /**
     * The listener is only stored here, so it is notified only through the dismiss() override
     * below.
     */
    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void dismiss() {
        // Removes a pending showKeyboardTask, so a dismiss within SHOW_DELAY_MS does not bring up
        // the keyboard after the popup has closed.
        handler.removeCallbacksAndMessages(null);
        // Done before super.dismiss, while the input is still attached, so its window token is
        // available to the input method manager.
        hideSoftInput(devNameInput);

        // The listener runs while the window is still open; a null listener is simply skipped.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The window is shown first, then the popup's state is reset, so every showing of a reused
        // popup starts empty with confirm disabled.
        super.showAtLocation(parent, gravity, x, y);
        confirmed = false;
        confirmButton.setEnabled(false);
        devNameInput.setText("");
        handler.postDelayed(showKeyboardTask, SHOW_DELAY_MS);
    }

    /**
     * Acts only while the field is focusable and then makes it non-focusable, so a repeated
     * dismiss skips the hide; showSoftInput restores focusability.
     */
    private void hideSoftInput(EditText editText) {

        if (editText.isFocusable()) {
            editText.setFocusable(false);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    private void showSoftInput(EditText editText) {
        editText.setFocusable(true);
        // 允许触屏获取焦点
        editText.setFocusableInTouchMode(true);
        // 请求获得焦点
        editText.requestFocus();
        editText.findFocus();

        // SHOW_FORCED asks for the keyboard even though the user did not tap the field.
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Held as a single field, so removeCallbacksAndMessages(null) in dismiss can cancel the posted
     * instance.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            showSoftInput(devNameInput);
        }
    };


    public void onDevNameChanged(String devName) {

    }
}
