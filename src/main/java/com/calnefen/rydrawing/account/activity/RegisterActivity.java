/*
 * Password page that either sets a new password or registers and logs in, depending on the
 * "reset_pwd" extra. It reads "account", "sign", "type" and "verifyCode" from the launching
 * intent. The next button is enabled only by the text watcher once at least 8 characters are
 * entered, and the field accepts at most 16. A tap on the button or the keyboard's Done action
 * validates the password and hands it to requestWithPassword, which starts the loading state.
 * RegisterCallback then ends the loading state and either opens the gallery and finishes or shows
 * the error code. The eye button's visibility mode is saved and restored across recreation.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.InputMethodLeakUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import app.util.DeviceUtils;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import com.calnefen.rydrawing.component.WebService;

/**
 * A page of register account and set the password
 * of RYNote.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key under which passwordMode survives recreation.
     */
    private static final String PWD_MODE_KEY = "pwd_mode";

    /**
     * Only these two values change the view in setPasswordMode, and the eye button toggles between
     * them.
     */
    private static final int PWD_MODE_VISIBLE = 1000;

    private static final int PWD_MODE_HIDDEN = 1001;

    private LoadingButton2 nextButton;

    private ImageView backButton;

    private ImageView eyeButton;

    private EditText passwordEdit;

    private ImageView checkIcon;

    private InputMethodManager inputMethodManager;

    private RegisterCallback callback;

    private FocusIndicator focusIndicator;

    private TextView registerTips;

    private TextView ruleTip;

    /**
     * Read from the "reset_pwd" extra in onCreate, before initViews and setupAgreementText, which
     * both branch on it.
     */
    private boolean isResetPassword;

    /**
     * Starts hidden, matching the closed-eye image and the password input type set in initViews.
     */
    private int passwordMode = PWD_MODE_HIDDEN;

    /**
     * Set by the generated ARouter helper; the agreement span handlers check it for null before
     * use.
     */
    @Autowired(name = "/web/service")
    WebService webService;

    /**
     * Each handler first calls showContent on nextButton, ending the loading state begun in
     * requestWithPassword.
     */
    class RegisterCallback extends AccountObserver {

        public RegisterCallback(Context uiContext) {
            super(uiContext);
        }

        /**
         * On success the page goes to the gallery; otherwise the code is appended in parentheses
         * to the can-not-connect text.
         */
        @Override
        public void onLoginResponse(boolean success, int what) {
            nextButton.showContent();

            if (success) {
                navigateToGallery();
            } else {
                String errorString = getString(R.string.server_user_info_can_not_conn_server) +
                        "(" + what + ")";
                ToastUtil.makeToastFromText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * On success the boolean preference is_china_mainland_phone_login is set to true before
         * leaving. Code 1311 shows the password-format message, and any other code shows the
         * can-not-connect text with the code.
         */
        @Override
        public void onPasswordLoginResult(boolean isSuccess, int result) {
            nextButton.showContent();

            if (isSuccess) {

                PreferenceHelper preferenceHelper = PreferenceHelper.getDefault();

                preferenceHelper.putBoolean("is_china_mainland_phone_login", true);

                navigateToGallery();
            } else {
                if (result == 1311) {
                    ToastUtil.makeToastFromText(getApplicationContext(),
                            getResources().getString(R.string.login_view_pwd_format_info), Toast.LENGTH_SHORT).show();
                } else {
                    String errorString = getString(R.string.server_user_info_can_not_conn_server)
                            + "(" + result + ")";
                    ToastUtil.makeToastFromText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Success with result 0 opens the gallery, toasts, hides the keyboard, logs the analytics
         * event tap_reset_password_ok and finishes. Any other result, and every failure, shows the
         * code in the can-not-connect text, and only a failure is also written to the error log.
         */
        @Override
        public void onPasswordResetResult(boolean isSuccess, int result) {

            nextButton.showContent();

            if (isSuccess) {
                if (result == 0) {
                    ARouter.getInstance().build("/note/gallery")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .navigation(RegisterActivity.this);

                    ToastUtil.makeToastFromText(getApplicationContext(),
                            getResources().getString(R.string.login_view_login_success),
                            Toast.LENGTH_SHORT).show();

                    inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

                    MobclickAgent.onEvent(getApplicationContext(), "tap_reset_password_ok");

                    finish();
                } else {
                    String errorString = getString(R.string.server_user_info_can_not_conn_server)
                            + "(" + result + ")";
                    ToastUtil.makeToastFromText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                }
            } else {
                LogUtils.error("onResetPasswordResponse", "result code = " + result);

                String errorString = getString(R.string.server_user_info_can_not_conn_server) + "(" + result + ")";
                ToastUtil.makeToastFromText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Restores focusability, moves focus to the field and forces the keyboard up. It is used for
     * taps on edit_layout and by the onStart timer.
     */
    private void showKeyboard(final EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();

        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Does nothing once the field is unfocusable. Otherwise it clears focusability and hides the
     * keyboard if the input method manager is active.
     */
    private void hideKeyboard(final EditText editText) {
        if (editText.isFocusable()) {
            editText.setFocusable(false);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }


    /**
     * The observer is registered once here and removed only in onDestroy.
     */
    private void registerCallback() {
        callback = new RegisterCallback(this);
        servletManager.registerObserver(callback);
    }

    /**
     * In reset mode the line is hidden and nothing more is built. Otherwise the text is assembled
     * as rule_tip_word_3, the user-agreement link, rule_tip_word_4, the privacy-policy link and
     * rule_tip_word_5.
     */
    private void setupAgreementText() {
        ruleTip = (TextView) findViewById(R.id.rule_tip);
        if (isResetPassword) {
            ruleTip.setVisibility(View.GONE);
            return;
        }
        final String textUser = getString(R.string.app_settings_user_agreement);
        SpannableString sUser = new SpannableString(textUser);
        // Each span covers its whole string, from 0 to its length. A tap hides the keyboard, then
        // opens the page through webService if it is set.
        sUser.setSpan(new ClickableSpan() {


            @Override
            public void onClick(View widget) {

                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

                if (webService != null) {
                    webService.openUserAgreement();
                }
            }
        }, 0, textUser.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        /**
         * 设置隐私政策
         */
        final String textPrivacy = getString(R.string.app_settings_privacy_policy);
        SpannableString sPrivacy = new SpannableString(textPrivacy);
        sPrivacy.setSpan(new ClickableSpan() {


            @Override
            public void onClick(View widget) {

                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

                if (webService != null)
                    webService.openPrivacyPolicy();
            }
        }, 0, textPrivacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ruleTip.setText(R.string.rule_tip_word_3);
        ruleTip.append(sUser);
        ruleTip.append(getString(R.string.rule_tip_word_4));
        ruleTip.append(sPrivacy);
        ruleTip.append(getString(R.string.rule_tip_word_5));
        // The TextView passes taps on to its ClickableSpans only with this movement method set.
        ruleTip.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void initViews() {

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        // A tap anywhere on the edit area refocuses the field and opens the keyboard.
        findViewById(R.id.edit_layout).setOnClickListener(this);
        checkIcon = (ImageView) findViewById(R.id.iv_check);
        checkIcon.setOnClickListener(this);
        // In reset mode the agreement checkbox is hidden, and onClick then skips its check.
        checkIcon.setVisibility(isResetPassword ? View.GONE : View.VISIBLE);

        nextButton = (LoadingButton2) findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(this);
        nextButton.setContentText(isResetPassword ? R.string.common_complete : R.string.server_user_info_register_button);
        // Stays disabled until the text watcher sees at least 8 characters.
        nextButton.setEnabled(false);

        focusIndicator = (FocusIndicator) findViewById(R.id.focus_indicator_5);


        registerTips = (TextView) findViewById(R.id.register_tips);
        passwordEdit = (EditText) findViewById(R.id.pwd_edit);

        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));


        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Counts raw characters, spaces included: 7 leave the button disabled and 8 enable
                // it. The click paths trim the text before isValidPassword checks it.
                if (s.toString().length() >= 8) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);

            }
        });


        // With the 16-character cap, the button can only be enabled for lengths 8 to 16.
        InputFilter[] filters = {
                new InputFilter.LengthFilter(16)
        };
        passwordEdit.setFilters(filters);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        // The 200 ms delay gives the field time to take focus before the keyboard is forced open.
        passwordEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(passwordEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);

        // Unlike next_btn, this path checks neither the network nor the agreement box.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE is handled, and it also needs a "type" extra other than the
                // default -1. Every branch returns false, so the editor's default handling of the
                // action still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    Intent intent = getIntent();

                    String psw = "";

                    int accountType = intent.getIntExtra("type", -1);
                    if (accountType == -1) {
                        return false;
                    }

                    String account = intent.getStringExtra("account");
                    String sign = intent.getStringExtra("sign");
                    psw = passwordEdit.getText().toString().trim();
                    if (!DeviceUtils.isValidPassword(psw.toString().trim())) {
                        ToastUtil.makeToastFromText(getApplicationContext(),
                                getResources().getString(R.string.login_view_pwd_format_info), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    requestWithPassword(intent, account, psw, sign);
                }

                return false;
            }
        });


        eyeButton = (ImageView) findViewById(R.id.eye_btn);
        eyeButton.setOnClickListener(this);

        // Starts with the closed-eye image to match PWD_MODE_HIDDEN.
        eyeButton.setImageResource(R.drawable.login_eye_closed_selector);
    }


    /**
     * Swaps both the icon and the transformation method, then moves the cursor to the end of the
     * text. A value other than 1000 or 1001 changes neither view but is still stored.
     */
    private void setPasswordMode(int mode) {
        if (mode == PWD_MODE_VISIBLE) {
            eyeButton.setImageResource(R.drawable.login_eye_opened_selector);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else if (mode == PWD_MODE_HIDDEN) {
            eyeButton.setImageResource(R.drawable.login_eye_closed_selector);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        passwordEdit.setSelection(passwordEdit.length());

        passwordMode = mode;

    }

    /**
     * Finishes the page when the base class reports a login, unless it is already finishing.
     */
    @Override
    protected void onLoginSuccess() {
        if (isFinishing()) {
            return;
        }

        finish();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing gallery in the task, and finish
     * removes this page as well.
     */
    public void navigateToGallery() {
        ARouter.getInstance().build("/note/gallery")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(this);

        finish();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.edit_layout) {

            showKeyboard(passwordEdit);
        } else if (v.getId() == R.id.eye_btn) {

            // 1001 becomes 1000 and 1000 becomes 1001; any other stored value leaves the mode
            // unchanged.
            if (passwordMode == PWD_MODE_HIDDEN) {
                setPasswordMode(PWD_MODE_VISIBLE);
            } else if (passwordMode == PWD_MODE_VISIBLE) {
                setPasswordMode(PWD_MODE_HIDDEN);
            }

        } else if (v.getId() == R.id.back_btn) {

            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
            finish();
        } else if (v.getId() == R.id.next_btn) {

            // 如果当前无网络，弹出toast提示用户无网络，并停止后续操作
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtil.makeToastFromResource(getApplicationContext(), R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }

            // This path does not look at the "type" extra that the keyboard Done action requires.
            Intent intent = getIntent();

            String psw = "";

            String account = intent.getStringExtra("account");
            String sign = intent.getStringExtra("sign");
            psw = passwordEdit.getText().toString().trim();
            if (!DeviceUtils.isValidPassword(psw)) {
                ToastUtil.makeToastFromText(getApplicationContext(),
                        getResources().getString(R.string.login_view_pwd_format_info), Toast.LENGTH_SHORT).show();
                return;
            }

            // Outside reset mode, the agreement checkbox must be selected before any request is
            // sent.
            if (!isResetPassword && !checkIcon.isSelected()) {
                ToastUtil.makeToastFromText(getApplicationContext(),
                        getResources().getString(R.string.login_check_privacy_policy), Toast.LENGTH_SHORT).show();
                return;
            }
            requestWithPassword(intent, account, psw, sign);

        } else if (v.getId() == R.id.iv_check) {
            // The selected state is the only record of consent that next_btn reads.
            checkIcon.setSelected(!checkIcon.isSelected());
        }

    }

    /**
     * Sends the page's password request: a reset sets the new password; otherwise a phone account
     * logs in with the "sign" extra and any other account with the "verifyCode" extra.
     */
    private void requestWithPassword(Intent intent, String account, String psw, String sign) {
        AccountManager mAccountManager = AccountManager.getInstance();
        if (isResetPassword) {
            mAccountManager.requestRegisterMail(account, psw, sign);
        } else if (DeviceUtils.isPhoneNumber(account)) {
            mAccountManager.requestLoginByPhone(account, psw, sign);
        } else {
            String verifyCode = intent.getStringExtra("verifyCode");
            mAccountManager.requestLoginByMail(account, psw, verifyCode);
        }
        // Whichever RegisterCallback handler receives the reply undoes this loading state.
        nextButton.showLoading();
        inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_register);
        // Must be read before initViews and setupAgreementText, which both branch on it.
        isResetPassword = getIntent().getBooleanExtra("reset_pwd", false);
        initViews();

        registerCallback();
        // Runs after initViews, whose inputMethodManager and passwordEdit the span click handlers
        // use.
        setupAgreementText();
    }

    @Override
    protected void onDestroy() {
        // The observer stays registered until here, so replies also reach the page while it is
        // stopped.
        servletManager.unregisterObserver(callback);

        InputMethodLeakUtils.fixInputMethodManagerLeak(this);

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // This runs after onCreate and onStart have set the hidden defaults, so a saved visible
        // mode, 1000, is applied again after recreation.
        if (state.containsKey(PWD_MODE_KEY)) {
            passwordMode = state.getInt(PWD_MODE_KEY);
            setPasswordMode(passwordMode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PWD_MODE_KEY, passwordMode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A 300 ms timer on the main thread opens the keyboard after each start, and binding to
        // DESTROY drops it if the page is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showKeyboard(passwordEdit);
                    }
                });
    }
}
