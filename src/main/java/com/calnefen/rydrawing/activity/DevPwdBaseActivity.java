/*
 * Base screen for entering a device password. onCreate inflates the shared layout, findViews binds
 * the widgets, and setupViews fills the texts from overridable getters and wires the clicks, so
 * subclasses supply the wording and handle the next button. The next button keeps whatever state
 * the subclass gives it until the password input reports finishing; after that it is enabled only
 * while the input is full. startLoading and stopLoading toggle the button spinner and the input
 * together. On every resume the keyboard is shown 200 ms later, once the input method manager has
 * been fetched, and it is hidden on back or when the forget link is tapped.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.Nullable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;
import com.umeng.analytics.MobclickAgent;

/**
 * {@link VerifyDevPwdActivity}的基类
 */

class DevPwdBaseActivity extends BleBaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which the launcher passes the mode; subclasses read it in setupViews.
     */
    protected static final String LAUNCH_MODE_KEY = "launch_mode";

    private TextView titleView;
    private TextView tips1View;
    private TextView tips2View;
    private TextView forgetView;

    protected PasswordInputView passwordInput;
    protected LoadingButton2 nextButton;
    private InputMethodManager inputMethodManager;

    /**
     * Main-thread handler for the delayed keyboard task; onDestroy drops its pending callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 开始加载
     */
    protected void startLoading() {
        // Disables the input as well, so the entered password cannot be edited while loading.
        nextButton.showLoading();
        passwordInput.setEnabled(false);
    }

    /**
     * 停止加载
     */
    protected void stopLoading() {
        nextButton.showContent();
        passwordInput.setEnabled(true);
    }

    /**
     * Restores focusability first, because hideKeyboard clears it, then focuses the field and
     * forces the soft keyboard; inputMethodManager is assigned in the onResume task before this is
     * first reached from there.
     */
    protected void showKeyboard(EditText passwordEditText) {
        passwordEditText.setFocusable(true);
        passwordEditText.setFocusableInTouchMode(true);
        passwordEditText.requestFocus();
        passwordEditText.findFocus();
        inputMethodManager.showSoftInput(passwordEditText, InputMethodManager.SHOW_FORCED);
    }

    protected void hideKeyboard(EditText passwordEditText) {
        // Acts once per focus cycle: clearing focusability makes repeated calls do nothing until
        // showKeyboard restores it.
        if (passwordEditText.isFocusable()) {
            passwordEditText.setFocusable(false);
            // the input method manager is only obtained after the delayed task in onResume
            if (inputMethodManager != null && inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * get title text
     */
    protected String getTitleText() {
        // Empty by default; subclasses override the three text getters, which setupViews reads
        // once.
        return "";
    }

    /**
     * get tips1 text
     */
    protected String getTips1Text() {
        return "";
    }

    /**
     * get tips2 text
     */
    protected String getTips2Text() {
        return "";
    }

    /**
     * 初始化views
     */
    protected void setupViews() {
        titleView.setText(getTitleText());
        tips1View.setText(getTips1Text());
        tips2View.setText(getTips2Text());

        forgetView.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Runs each time the input finishes, so the next button follows whether the input is full
        // at that moment.
        passwordInput.setOnFinishListener(new PasswordInputView.OnFinishListener() {
            @Override
            public void onFinish(PasswordInputView passwordInputView) {
                nextButton.setEnabled(passwordInputView.isFull());
            }
        });
    }

    /**
     * 初始化views
     */
    protected void findViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        tips1View = (TextView) findViewById(R.id.tv_tips1);
        tips2View = (TextView) findViewById(R.id.tv_tips2);
        passwordInput = (PasswordInputView) findViewById(R.id.piv_password);
        nextButton = (LoadingButton2) findViewById(R.id.btn_next);
        forgetView = (TextView) findViewById(R.id.tv_forget);
    }

    protected void setForgetVisible(boolean visisble) {
        forgetView.setVisibility(visisble ? TextView.VISIBLE : TextView.GONE);
    }

    @Override
    public void onBackPressed() {
        // Resets the keyboard and loading state before leaving, so neither stays active as the
        // screen closes.
        hideKeyboard(passwordInput);
        stopLoading();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // back_btn gets no listener in this class, so this branch runs only if a subclass
        // registers one.
        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_forget) {
            hideKeyboard(passwordInput);
            ResetDevicePwdActivity.start(this);
            MobclickAgent.onEvent(this, "tap_forget_connection_psd");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain every id used in findViews, and findViews must run before
        // setupViews, which dereferences those fields.
        setContentView(R.layout.note_dev_pwd_activity);

        findViews();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending keyboard task so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching the input method manager and showing the keyboard are postponed by 200 ms, and
        // this repeats on every resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                showKeyboard(passwordInput);
            }
        }, 200);
    }
}
