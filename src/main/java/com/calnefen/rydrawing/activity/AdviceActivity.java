/*
 * Runs the feedback screen: the user types advice, and the submit text switches between dimmed and
 * fully opaque as the input passes the minimum length. Submitting sends the text through
 * AccountManager, shows a short confirmation dialog and then closes the screen. A TextWatcher
 * drives the button tint and an over-length toast, while a Handler shows the soft keyboard once
 * the window gains focus. The account observer is registered in initData, re-registered in onStart
 * and removed in onStop.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.utils.ByteLengthFilter;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

@Route(path = "/login/advice")
public class AdviceActivity extends BaseActivity implements View.OnClickListener {

    ImageView backButton;
    TextView submitButton;
    EditText adviceEdit;

    private InputMethodManager inputMethodManager;
    private AccountStateListener accountListener;
    private TipDialog feedbackDialog;

    /**
     * Alpha values for the submit text: 120 while the input is not valid and 255 once it is. The
     * three color fields stay the same in both states.
     */
    private final int disabledAlpha = 120;
    private final int enabledAlpha = 255;
    private final int colorRed = 0x28;
    private final int colorGreen = 0x92;
    private final int colorBlue = 0xff;
    /**
     * Lengths here are as measured by ByteLengthFilter.calcLength with true as its second
     * argument. maxLength is also passed to the input filter.
     */
    private final int minLength = 4;
    private final int maxLength = 1000;

    /**
     * Carries the delayed keyboard request, and the dismiss-and-finish step after a successful
     * submit.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    /**
     * Flips on every key event that passes through dispatchKeyEvent, not only on ENTER.
     */
    private boolean keyToggle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        initViews();
        initData();
    }

    private void initViews() {
        submitButton = findViewById(R.id.submit_btn);
        submitButton.setTextColor(Color.argb(disabledAlpha, colorRed, colorGreen, colorBlue));
        submitButton.setOnClickListener(this);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        adviceEdit = findViewById(R.id.advice_edit);
        // The byte-length filter caps input at maxLength, so isContentTooLong can only trigger
        // within the last few units below that cap.
        InputFilter[] fs = new InputFilter[1];
        fs[0] = new ByteLengthFilter(maxLength);
        adviceEdit.requestFocus();
        adviceEdit.setFilters(fs);
        adviceEdit.addTextChangedListener(new FeedbackTextWatcher());
    }

    private void initData() {
        accountListener = new AccountStateListener();
        servletManager.registerObserver(accountListener);
        inputMethodManager = (InputMethodManager) adviceEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.submit_btn:
                submitAdvice();
                break;
        }

    }

    /**
     * Checks run in this order and stop at the first failure: network, empty text, too short, too
     * long. Only input that passes all four is sent, logged as an analytics event and confirmed
     * with a dialog.
     */
    private void submitAdvice() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.makeToastFromResource(AdviceActivity.this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(adviceEdit.getText().toString())) {
            ToastUtil.makeToastFromResource(AdviceActivity.this, R.string.settings_feedback_less_content, Toast.LENGTH_SHORT)
                    .show();
        } else if (isContentTooShort()) {
            ToastUtil.makeToastFromResource(AdviceActivity.this, R.string.settings_feedback_less_content, Toast.LENGTH_SHORT)
                    .show();
        } else if (isContentTooLong()) {
            ToastUtil.makeToastFromResource(AdviceActivity.this, R.string.settings_feedback_more_content, Toast.LENGTH_SHORT)
                    .show();
        } else {
            MobclickAgent.onEvent(this, "tap_feedback_done");
            AccountManager.getInstance().sendFeedback(
                    adviceEdit.getText().toString());
            // The dialog is built once and reused if submit runs again before the activity
            // finishes.
            if (feedbackDialog == null) {
                feedbackDialog = new TipDialog.Builder(this).setType(2)
                                                                             .setMessage(
                                                                                     getString(R.string.settings_feedback_success))
                                                                             .create();
            }

            feedbackDialog.show();
            // After 1000 ms the dialog is dismissed and the activity finishes; onDestroy also
            // dismisses it in case the activity goes away first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    feedbackDialog.dismiss();
                    finish();
                }
            }, 1000);
        }
    }

    private boolean isContentTooShort() {
        // Trims before measuring, so text made only of spaces is not empty yet still counts as too
        // short.
        return (adviceEdit.getText().toString() == null) || (ByteLengthFilter.calcLength(
                adviceEdit.getText().toString().trim(), true) < minLength);
    }

    private boolean isContentTooLong() {
        // Counts as too long at maxLength - 3, which is 997, or more; since the filter stops input
        // at 1000, text measuring 997 to 1000 is refused here.
        return (adviceEdit.getText().toString() != null) && (ByteLengthFilter.calcLength(
                adviceEdit.getText().toString(), true) >= (maxLength - 3));
    }

    class ActivityHandler extends Handler {

        WeakReference<AdviceActivity> activityRef;

        ActivityHandler(AdviceActivity activity) {
            activityRef = new WeakReference<AdviceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Proceeds only while the activity is still reachable; the view and input manager
            // fields are then read through the enclosing instance.
            Activity activity = activityRef.get();
            if (activity != null) {
                adviceEdit.setFocusable(true);
                adviceEdit.setFocusableInTouchMode(true);
                inputMethodManager.showSoftInput(adviceEdit, 0);
                inputMethodManager.isActive();
            }
        }
    }

    class AccountStateListener extends AccountObserver {
        AccountStateListener() {
            super(AdviceActivity.this);
        }

        /**
         * Empty body, so account state changes have no effect on this screen.
         */
        public void onAccountStateChanged(int state) {

        }
    }

    class FeedbackTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recomputed on each change, so the tint follows deletions as well as additions.
            if (!isContentValid()) {
                submitButton.setTextColor(Color.argb(disabledAlpha, colorRed, colorGreen, colorBlue));
            } else {
                submitButton.setTextColor(Color.argb(enabledAlpha, colorRed, colorGreen, colorBlue));
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the over-length toast on every edit while the text stays at 997 or more.
            if (isContentTooLong()) {
                ToastUtil.makeToastFromResource(AdviceActivity.this, R.string.settings_feedback_more_content, Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Delays the keyboard request by 500 ms after each focus gain;
            // ActivityHandler.handleMessage then shows the keyboard.
            handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        keyToggle = !keyToggle;
        // Because keyToggle flips on every event, ENTER submits only when the flag has just turned
        // true. Starting from false, a down-then-up pair submits on the down event and passes the
        // up event to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyToggle) {
            submitAdvice();
            // Hides the keyboard only when the trimmed text meets the minimum length.
            if (inputMethodManager.isActive() && isContentValid()) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * 判断editText的内容不为空并且长度不小于4
     */
    private boolean isContentValid() {
        return (ByteLengthFilter.calcLength(adviceEdit.getText().toString().trim(), true) >= minLength)
                && (!TextUtils.isEmpty(adviceEdit.getText().toString()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unregistering first means the observer added in initData, or by an earlier onStart, is
        // not added a second time.
        servletManager.unregisterObserver(accountListener);
        servletManager.registerObserver(accountListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        servletManager.unregisterObserver(accountListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (feedbackDialog != null) {
            feedbackDialog.dismiss();
        }
    }
}
