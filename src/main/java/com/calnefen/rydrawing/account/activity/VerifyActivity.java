/*
 * Runs the verification-code screen shared by several account flows: login, binding, pre-binding,
 * changing or adding a binding, and password reset. onCreate reads the mode flags and the account
 * from the intent, initViews builds the prompt and the input, and initCountDown starts or resumes
 * the resend countdown. The remaining seconds live in the countDown field, which ActivityHandler
 * ticks once a second and onSaveInstanceState carries across recreation. Submitting the code
 * (verifyAndSubmit) or tapping resend (onClick) sends one AccountManager request chosen from the
 * mode flags in a fixed priority order. The overridden methods of AccountCallback, registered with
 * servletManager, show toasts keyed by result code and move on to registration, rebinding or the
 * gallery screen.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DeviceUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

/**
 * Listens for clicks on the back button, the resend text and the next button; the next button
 * forwards its clicks through setProxyOnClickListener.
 */
public class VerifyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "VerifyActivity";
    /**
     * Bundle key that keeps countDown across activity recreation; onCreate reads it back before
     * initCountDown decides how to resume.
     */
    private static final String COUNTER_KEY = "counter";

    /**
     * Message codes for handler3. A tick only counts down, while a start first resets the counter
     * and greys out the resend text.
     */
    private static final int MSG_COUNTDOWN_TICK = 100;
    private static final int MSG_START_COUNTDOWN = 101;

    /**
     * Delay between ticks, so one decrement of countDown equals one second on screen.
     */
    private static final int COUNTDOWN_INTERVAL_MS = 1000;
    private static final int MAX_INPUT_LENGTH = 8;

    /**
     * The mode flags are read from intent extras in onCreate. verifyAndSubmit and onClick test
     * them in if-else chains with different orders, so when several are set only the first match
     * in each chain acts.
     */
    private boolean isResetPwd;
    private boolean isBindingPre;
    private AccountCallback callback;
    private ImageView backButton;
    private TextView accountVerifyTextView;
    private FocusIndicator focusIndicator;
    private TextView verifyTips;
    private LoadingButton2 nextButton;
    private EditText verifyEdit;
    /**
     * Phone number or email from the "account" extra; DeviceUtils.isEmail on it selects the email
     * wording and the longer 120-second countdown.
     */
    private String account;
    private boolean isBinding;
    private boolean isLogin;
    private TextView countDownTips;
    /**
     * Seconds left before resend is allowed: -1 means no countdown has started yet, 0 means it
     * ended and resend is enabled, and a positive value means it is running.
     */
    private int countDown = -1;
    private boolean isChangeBinding;
    private InputMethodManager inputMethodManager;
    private boolean isNewBinding;
    /**
     * Taken from the "new_phone_num" extra; shown in place of account, and used for resends, in
     * the change-binding and new-binding modes.
     */
    private String newPhoneNum;
    private TextView hintView;
    /**
     * Created with the no-argument Handler constructor while the activity is built, so its
     * messages run on the main looper; onDestroy sets it to null.
     */
    ActivityHandler handler3 = new ActivityHandler(this);

    /**
     * Static and holding only a WeakReference, so delayed tick messages still queued do not keep a
     * destroyed activity reachable; once the activity is collected, messages are ignored.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<VerifyActivity> activityRef;

        public ActivityHandler(VerifyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override public void handleMessage(Message msg) {
            VerifyActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Both known codes fall through to the shared decrement below: a start sets a fresh
            // value first, a tick just breaks. Unknown codes return without touching the counter.
            switch (msg.what) {
                case MSG_COUNTDOWN_TICK:
                    break;

                case MSG_START_COUNTDOWN:
                    activity.countDownTips.setClickable(false);
                    if (DeviceUtils.isEmail(activity.account)) {
                        // Email accounts wait 120 seconds and phone accounts 60. Because the
                        // decrement follows right away, the first value shown is 119 or 59.
                        activity.countDown = 120;
                    } else {
                        activity.countDown = 60;
                    }
                    activity.countDownTips.setTextColor(
                            activity.getResources().getColor(R.color.count_down_color));
                    break;

                default:
                    return;
            }

            // Worked trace: for a phone, the start message sets 60 and shows 59; each later tick
            // shows one less. The tick that reaches 0 shows 0 and then calls enableResend, which
            // replaces that text.
            --activity.countDown;

            activity.showCountDown(activity.countDown);

            // The next tick is scheduled only while time remains, so the chain stops by itself at
            // zero.
            if (activity.countDown > 0) {
                sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, COUNTDOWN_INTERVAL_MS);
            } else {
                activity.enableResend();
            }
        }
    }

    /**
     * Turns focusability back on (clearFocusAndHideKeyboard switches it off) before requesting
     * focus. It relies on inputMethodManager, which initViews assigns.
     */
    private void focusAndShowKeyboard(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Returns early when the field is already unfocusable. Setting it unfocusable also drops its
     * focus, and the keyboard is hidden only when the input method reports being active.
     */
    private void clearFocusAndHideKeyboard(EditText editText) {
        if (!editText.isFocusable()) {
            return;
        }

        editText.setFocusable(false);

        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    // "Ry" followed by the last six characters, or a fixed default for shorter input
    private String derivePassword(String str) {
        // A null or empty string counts as length 0 and takes the default branch. For length 6 or
        // more, "abcdefgh" gives substring(2) = "cdefgh", so the result is "Rycdefgh".
        int strLen = TextUtils.isEmpty(str) ? 0 : str.length();

        if (strLen >= 6) {
            return "Ry" + str.substring(strLen - 6);
        } else {
            return "Ry" + "123456";
        }
    }

    /**
     * Builds six independent digits 0-9 and keeps leading zeros, so the result is always six
     * characters, for example "048213".
     */
    private String randomDigits() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Creates the observer and registers it here, then picks one of three cases from countDown: a
     * restored positive value resumes ticking, 0 re-enables resend, and -1 starts a fresh
     * countdown.
     */
    private void initCountDown() {
        callback = new AccountCallback(this);
        servletManager.registerObserver(callback);

        // The restored value is shown at once without resetting it, and the next tick comes one
        // second later, so the wait continues across recreation.
        if (countDown > 0) {
            showCountDown(countDown);
            countDownTips.setClickable(false);
            countDownTips.setTextColor(getResources().getColor(R.color.count_down_color));
            handler3.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, COUNTDOWN_INTERVAL_MS);
        } else if (countDown == 0){
            enableResend();
        } else {
            // The start message is handled on a later pass of the main loop, after onCreate
            // returns and countDownTips has been bound by initViews.
            handler3.sendEmptyMessage(MSG_START_COUNTDOWN);
        }
    }

    /**
     * Depends on account and the mode flags already read in onCreate. It also assigns
     * inputMethodManager, which the keyboard helpers and callbacks use later.
     */
    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        accountVerifyTextView = findViewById(R.id.account_verify_textview);
        focusIndicator = findViewById(R.id.focus_indicator_5);
        verifyTips = findViewById(R.id.verify_tips);
        // The phone prompt is the default. Email accounts replace it with the reset-mail or
        // email-code prompt and also change the account heading.
        String tips = getString(R.string.login_view_pls_input_mobile_verify_code_android);
        if (DeviceUtils.isEmail(account)) {
            if (isResetPwd) {
                tips = getString(R.string.login_view_reset_password_mail_android);
            } else {
                tips = getString(R.string.login_view_pls_input_email_verify_code_android);
            }
            accountVerifyTextView.setText(isBinding ? R.string.login_view_pls_email_verify_code_android : R.string.login_view_email_bind);
        }

        // in these modes the account is shown unmasked
        boolean needPlusAreaCode = isLogin || isBinding || isNewBinding || isChangeBinding || isResetPwd;

        // New and change binding always show newPhoneNum. Otherwise the account is masked by
        // DeviceUtils only when none of the flags behind needPlusAreaCode is set.
        String shownAccount;
        if (isNewBinding || isChangeBinding) {
            shownAccount = newPhoneNum;
        } else {
            if (DeviceUtils.isEmail(account)) {
                shownAccount = needPlusAreaCode ? account : DeviceUtils.maskEmail(account);
            } else {
                shownAccount = needPlusAreaCode ? account : DeviceUtils.maskPhone(account);
            }
        }
        // The prompt's format placeholder receives the account wrapped in a blue font tag, and
        // Html.fromHtml renders that colour. Reset mode shows the raw account regardless of
        // shownAccount.
        tips = String.format(tips, "<font color='#2892ff'>" +(isResetPwd?account:shownAccount) + "</font>");
        verifyTips.setText(Html.fromHtml(tips));
        nextButton = findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(this);
        nextButton.setContentText(R.string.login_view_next);
        // Starts disabled; the text watcher enables it once the code is long enough.
        nextButton.setEnabled(false);
        verifyEdit = findViewById(R.id.verify_edit);
        verifyEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {
                // Counts trimmed characters: " 123 " trims to 3 and keeps the button disabled,
                // while "1234" gives 4 and enables it.
                if (s.toString().trim().length() > 3) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
        verifyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });
        verifyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits under the same length rule as the button.
                // Returning true consumes the action; false leaves the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().toString().trim().length() > 3) {
                    verifyAndSubmit();
                    return true;
                }
                return false;
            }
        });

        inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Posts the keyboard request to run 200 ms later through the view's queue; onStart
        // separately schedules focusAndShowKeyboard after 300 ms.
        verifyEdit.postDelayed(new Runnable() {
            @Override public void run() {
                inputMethodManager.showSoftInput(verifyEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);

        countDownTips = findViewById(R.id.count_down_tips);
        countDownTips.setOnClickListener(this);

        // The "code sent" toast appears only on a first entry. After recreation countDown holds
        // the saved value, so the toast is not repeated.
        if (countDown == -1) {
            ToastUtil.makeToastFromText(this, DeviceUtils.isEmail(account) ?
                            String.format(getString(
                            R.string.login_view_pls_input_email_verify_code_android),
                    isChangeBinding ? newPhoneNum : account):String.format(getString(R.string.login_view_pls_input_phone_verify_code_temp),
                    isChangeBinding ? newPhoneNum : account), Toast.LENGTH_SHORT)
                            .show();
        }
    }

    /**
     * Passes the sign, the account, the trimmed code and the caller's "from_ac" value (-1 when
     * absent) on to RegisterActivity.
     */
    private void goToRegister(String sign) {
        final Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("sign", sign);
        intent.putExtra("account", account);
        intent.putExtra("verifyCode", verifyEdit.getText().toString().trim());
        intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
        startActivity(intent);
    }

    @Override
    protected void onLoginSuccess() {
        // Skips finish when the activity is already finishing, so a second finish is never
        // requested.
        if (isFinishing()) {
            return;
        }

        finish();
    }

    /**
     * Inner class that reads and updates the activity's views and flags directly. Most handlers
     * start with showContent, which ends the loading state that verifyAndSubmit turned on.
     */
    class AccountCallback extends AccountObserver {

        public AccountCallback(Context context) {
            super(context);
        }

        /**
         * A result of 0 means the binding succeeded: the keyboard is hidden, ThirdPartBindActivity
         * is opened with CLEAR_TOP, the status is stored, a success toast is shown and this screen
         * finishes.
         */
        @Override public void onSetNickResult(int result) {
            nextButton.showContent();
            if (result == 0) {
                inputMethodManager.hideSoftInputFromWindow(verifyEdit.getWindowToken(), 0);
                Intent intent = new Intent(VerifyActivity.this, ThirdPartBindActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Stores the value 2 under the phone-binding key when the account is a phone
                // number and under the mail-binding key otherwise.
                if (DeviceUtils.isPhoneNumber(account)) {
                    PreferenceHelper.getDefault()
                            .putInt("status_of_bind_phone", 2);
                } else {
                    PreferenceHelper.getDefault()
                            .putInt("status_of_bind_mail", 2);
                }

                ToastUtil.makeToastFromResource(VerifyActivity.this,
                        DeviceUtils.isEmail(account) ? R.string.user_info_bind_email_success :
                                R.string.user_info_bind_phone_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The three code-related errors empty the input and reopen the keyboard. Any other
                // code shows a generic bind-failed toast and keeps the typed code.
                if (result == 1307) {
                    ToastUtil.makeToastFromResource(VerifyActivity.this,
                            R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT)
                            .show();
                    clearVerifyCode();
                } else if (result == 1305) {
                    ToastUtil.makeToastFromResource(VerifyActivity.this,
                            R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT)
                            .show();
                    clearVerifyCode();
                } else if (result == 1304) {
                    ToastUtil.makeToastFromResource(VerifyActivity.this,
                            R.string.server_user_info_get_verify_code_too_frequently,
                            Toast.LENGTH_SHORT).show();
                    clearVerifyCode();
                } else {
                    if (DeviceUtils.isEmail(account)) {
                        ToastUtil.makeToastFromResource(getApplicationContext(),
                                R.string.user_info_bind_email_failed,
                                Toast.LENGTH_LONG).show();
                    } else {
                        ToastUtil.makeToastFromResource(getApplicationContext(),
                                R.string.user_info_bind_phone_failed,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * On success only reset mode acts, opening RegisterActivity with the sign and
         * reset_pwd=true; other modes do nothing here.
         */
        @Override public void onSignResult(boolean success, String sign, int result) {
            nextButton.showContent();
            inputMethodManager.hideSoftInputFromWindow(verifyEdit.getWindowToken(), 0);
            if (success) {
                if (isResetPwd) {
                    final Intent intent = new Intent(VerifyActivity.this, RegisterActivity.class);
                    intent.putExtra("sign", sign);
                    intent.putExtra("account", account);
                    intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("reset_pwd", true);
                    startActivity(intent);
                }
            } else {
                // Known codes get specific messages. Any other code is appended to the generic
                // message, so 500 shows as "<message>(500)". Every failure path ends by clearing
                // the input.
                if (result == 1307) {
                    ToastUtil.makeToastFromResource(getApplicationContext(),
                            R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT)
                            .show();
                } else if (result == 1305) {
                    ToastUtil.makeToastFromResource(getApplicationContext(),
                            R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT)
                            .show();
                } else if (result == 1304) {
                    ToastUtil.makeToastFromResource(getApplicationContext(),
                            R.string.server_user_info_get_verify_code_too_frequently,
                            Toast.LENGTH_SHORT).show();
                } else if (result == 1301) {
                    ToastUtil.makeToastFromResource(getApplicationContext(),
                            R.string.account_already_exist, Toast.LENGTH_SHORT).show();
                }  else {
                    String msg =
                            getString(R.string.server_user_info_can_not_conn_server)
                                    + "("
                                    + result
                                    + ")";
                    ToastUtil.makeToastFromText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
                            .show();
                }

                clearVerifyCode();
            }
            nextButton.showContent();
        }

        /**
         * Pre-binding goes to RebindActivity. Binding sends email accounts to registration and
         * logs phone accounts in. Reset mode is checked separately afterwards.
         */
        @Override public void onBindResultWithSign(boolean success, String sign, int result) {
            nextButton.showContent();
            inputMethodManager.hideSoftInputFromWindow(verifyEdit.getWindowToken(), 0);
            if (success) {
                if (isBindingPre) {
                    final Intent intent = new Intent(VerifyActivity.this, RebindActivity.class);
                    intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("account", account);
                    startActivity(intent);
                    // Returns here so the reset-password step below is skipped in pre-binding
                    // mode.
                    return;
                } else if(isBinding) {
                    if (DeviceUtils.isEmail(account)) {
                        goToRegister(sign);
                    } else {
                        // The password is derivePassword over six random digits, so "048213"
                        // becomes "Ry048213". Loading is shown again because this starts a new
                        // request after showContent above.
                        AccountManager.getInstance()
                                .requestLoginByMail(account, derivePassword(randomDigits()), sign);
                        nextButton.showLoading();
                    }
                }

                // This check is independent of the branches above, so reset mode also opens
                // RegisterActivity, including after the binding branch has run.
                if(isResetPwd) {
                    final Intent intent = new Intent(VerifyActivity.this, RegisterActivity.class);
                    intent.putExtra("sign", sign);
                    intent.putExtra("account", account);
                    intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("reset_pwd", true);
                    startActivity(intent);
                }
            } else {
                if (result == 1307) {
                    ToastUtil.makeToastFromResource(VerifyActivity.this,
                            R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT)
                            .show();
                } else if (result == 1305) {
                    ToastUtil.makeToastFromResource(VerifyActivity.this,
                            R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT)
                            .show();
                } else if (result == 1304) {
                    ToastUtil.makeToastFromResource(VerifyActivity.this,
                            R.string.server_user_info_get_verify_code_too_frequently,
                            Toast.LENGTH_SHORT).show();
                } else if (result == 1301) {
                    ToastUtil.makeToastFromResource(VerifyActivity.this,
                            R.string.account_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    String msg =
                            getString(R.string.server_user_info_can_not_conn_server)
                                    + "("
                                    + result
                                    + ")";
                    ToastUtil.makeToastFromText(VerifyActivity.this, msg, Toast.LENGTH_SHORT)
                            .show();
                }

                clearVerifyCode();
            }
        }

        @Override public void onLoginFailed(int result, String msg) {
            nextButton.showContent();
            // For this code the handler returns at once, so the typed code and the keyboard are
            // left as they are.
            if (result == 1423){
                ToastUtil.makeToastFromResource(VerifyActivity.this,
                        R.string.server_user_info_acount_lock, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result == 1305) {
                ToastUtil.makeToastFromResource(VerifyActivity.this,
                        R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT).show();
                // Same effect as clearVerifyCode: empties the field and forces the keyboard back
                // up.
                verifyEdit.setText("");
                inputMethodManager.showSoftInput(verifyEdit, InputMethodManager.SHOW_FORCED);
            } else if (result == 1307) {
                ToastUtil.makeToastFromResource(VerifyActivity.this,
                        R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT)
                        .show();
                clearVerifyCode();
            } else if (result == 1304) {
                ToastUtil.makeToastFromResource(VerifyActivity.this,
                        R.string.server_user_info_get_verify_code_too_frequently,
                        Toast.LENGTH_SHORT).show();
            } else if (result == 1701) {
                ToastUtil.makeToastFromResource(VerifyActivity.this,
                        R.string.user_info_bind_account_change_tips1, Toast.LENGTH_SHORT).show();
            } else {
                // Overwrites the msg parameter with the generic message and the numeric code, so
                // the server's text is not shown.
                msg = getString(R.string.server_user_info_can_not_conn_server) + "(" + result + ")";
                ToastUtil.makeToastFromText(VerifyActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The mainland-login flag is stored only for phone accounts, before the app navigates to
         * the gallery and this screen finishes.
         */
        @Override public void onLoginSucceeded() {
            if (DeviceUtils.isPhoneNumber(account)) {
                PreferenceHelper.getDefault().putBoolean("is_china_mainland_phone_login", true);
            }
            nextButton.showContent();

            openGalleryAndFinish();
            ToastUtil.makeToastFromText(VerifyActivity.this,
                    getString(R.string.login_view_login_success),
                    Toast.LENGTH_SHORT).show();
            inputMethodManager.hideSoftInputFromWindow(verifyEdit.getWindowToken(), 0);
        }

        @Override public void onPasswordLoginResult(boolean success, int errorCode) {
            nextButton.showContent();

            if (success) {
                // Unlike onLoginSucceeded, this sets the flag without checking whether the account
                // is a phone number.
                PreferenceHelper.getDefault().putBoolean("is_china_mainland_phone_login", true);
                openGalleryAndFinish();
            } else {
                String string = "";
                if (errorCode == 1311) {
                    string = getResources().getString(R.string.login_view_pwd_format_info);
                    ToastUtil.makeToastFromText(getApplicationContext(), string,
                            Toast.LENGTH_SHORT).show();
                } else {
                    string = getString(R.string.server_user_info_can_not_conn_server)
                            + "("
                            + errorCode
                            + ")";
                    ToastUtil.makeToastFromText(getApplicationContext(), string,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override public void onThirdPartBindResult(boolean success, int requestType, int result) {
            nextButton.showContent();
            if (success) {
                switch (result) {
                    case 0:
                        // handler3 is null after onDestroy, so a late result does not start a
                        // countdown on a destroyed screen.
                        if (null != handler3) {
                            handler3.sendEmptyMessage(MSG_START_COUNTDOWN);
                            ToastUtil.makeToastFromText(VerifyActivity.this,
                                    DeviceUtils.isEmail(account) ? String.format(getString(
                                            R.string.login_view_pls_input_email_verify_code_android),
                                    isNewBinding || isChangeBinding ? newPhoneNum:account)
                                    : String.format(
                                            getString(R.string.login_view_pls_input_phone_verify_code_temp),
                                            isChangeBinding?newPhoneNum:account),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Returns before the clickable reset below, so resend stays disabled while
                        // the new countdown runs.
                        return;
                    case 1302:
                        ToastUtil.makeToastFromResource(VerifyActivity.this,
                                R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 1310:
                        ToastUtil.makeToastFromResource(VerifyActivity.this,
                                R.string.server_user_info_sms_over, Toast.LENGTH_SHORT).show();
                        break;
                    case 1304:
                        ToastUtil.makeToastFromResource(VerifyActivity.this,
                                R.string.server_user_info_get_verify_code_too_frequently,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        String msg =
                                getString(R.string.server_user_info_can_not_conn_server)
                                        + "("
                                        + result
                                        + ")";
                        ToastUtil.makeToastFromText(VerifyActivity.this, msg, Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
                // Every other success code makes resend tappable again right away, with no
                // countdown started.
                countDownTips.setClickable(true);
            } else {
                LogUtils.error("onSendVerifyCodeResponse", "result code = " + result);
                String msg =
                        getString(R.string.server_user_info_can_not_conn_server)
                                + "("
                                + result
                                + ")";
                ToastUtil.makeToastFromText(VerifyActivity.this, msg, Toast.LENGTH_SHORT).show();
                countDownTips.setClickable(true);
            }
        }
    }

    /**
     * Ends a countdown: resend becomes tappable and gets its plain label and enabled colour.
     */
    private void enableResend() {
        countDownTips.setClickable(true);
        countDownTips.setText(R.string.login_view_reSend);
        countDownTips.setTextColor(getResources().getColor(R.color.count_down_enable_color));
    }

    /**
     * Empties the code field, which the text watcher turns into a disabled next button, and forces
     * the keyboard up for a new attempt.
     */
    private void clearVerifyCode() {
        verifyEdit.setText("");
        inputMethodManager.showSoftInput(verifyEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * The local countDown string shadows the field. The label reads resend text, then the
     * formatted seconds in parentheses, such as "<resend>(59 <sec>)".
     */
    private void showCountDown(int time) {
        String getVerifyCode = getString(R.string.login_view_reSend);
        String countDown =
                getVerifyCode
                        + "("
                        + String.format(
                        getString(R.string.write_board_state_sync_alert_format_time_sec_android),
                        String.valueOf(time))
                        + ")";
        countDownTips.setText(countDown);
    }

    /**
     * Checks the network before showLoading, so no loading state is left with no request behind
     * it. Each branch sends the trimmed code; the type argument is 0 for phone numbers and 1
     * otherwise.
     */
    void verifyAndSubmit() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        nextButton.showLoading();
        final AccountManager accountManager = AccountManager.getInstance();
        if (isResetPwd) {
            accountManager.requestResetPassword(verifyEdit.getText().toString().trim(), account);
        } else if (isLogin) {
            accountManager.requestLoginByThirdPartyUid(account,
                    verifyEdit.getText().toString().trim(), 5);
        } else if(isBindingPre) {
            accountManager.requestBindThirdParty(
                    verifyEdit.getText().toString().trim(),
                    account,
                    DeviceUtils.isPhoneNumber(account) ? 0 : 1,
                    2);
        } else if (isChangeBinding || isNewBinding) {
            // New binding passes null for the current account; both modes send the "new_phone_num"
            // extra as the target.
            accountManager.requestLoginWithCode(
                    isNewBinding ? null : account,
                    getIntent().getStringExtra("new_phone_num"),
                    verifyEdit.getText().toString().trim(),
                    (DeviceUtils.isPhoneNumber(account)) ? 0 : 1);
        } else if (isBinding) {
            accountManager.requestBindThirdParty(
                    verifyEdit.getText().toString().trim(),
                    account,
                    DeviceUtils.isPhoneNumber(account) ? 0 : 1,
                    0);
        }
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            inputMethodManager.hideSoftInputFromWindow(verifyEdit.getWindowToken(), 0);
            finish();
        } else if (v.getId() == R.id.verify_tips) {
            // tapping the tips text does nothing
        } else if (v.getId() == R.id.count_down_tips) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled before the request is made; onThirdPartBindResult and enableResend are the
            // places that make it clickable again.
            countDownTips.setClickable(false);
            final AccountManager accountManager = AccountManager.getInstance();
            // The order here differs from verifyAndSubmit: pre-binding and binding are checked
            // first and reset last, each passing a different mode number.
            if (isBindingPre) {
                accountManager.requestChangePassword(getIntent().getStringExtra("account"),2);
            }else if (isBinding) {
                accountManager.requestChangePassword(getIntent().getStringExtra("account"), 0);
            } else if (isLogin) {
                accountManager.requestChangePassword(getIntent().getStringExtra("account"), 3);
            } else if (isChangeBinding|| isNewBinding) {
                accountManager.requestChangePassword(
                        getIntent().getStringExtra("new_phone_num"),
                        isNewBinding ? 6 : 2);
            } else if (isResetPwd) {
                accountManager.requestChangePassword(getIntent().getStringExtra("account"), 7);
            }
        } else if (v.getId() == R.id.next_btn) {
            verifyAndSubmit();
        }
    }

    /**
     * The extras must be read before initViews and initCountDown, which build the text and the
     * countdown from them. A saved counter replaces the -1 default.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_activity_layout);
        account = getIntent().getStringExtra("account");
        newPhoneNum = getIntent().getStringExtra("new_phone_num");
        isBinding = getIntent().getBooleanExtra("isBinding", false);
        isLogin = getIntent().getBooleanExtra("isLogin", false);
        isBindingPre = getIntent().getBooleanExtra("isBindingPre", false);
        isChangeBinding = getIntent().getBooleanExtra("change_binding", false);
        isNewBinding = getIntent().getBooleanExtra("newBinding", false);
        isResetPwd = getIntent().getBooleanExtra("reset_pwd", false);
        if (savedInstanceState != null && savedInstanceState.containsKey(COUNTER_KEY)) {
            countDown = savedInstanceState.getInt(COUNTER_KEY);
        }
        initViews();
        initCountDown();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes pending messages of both kinds, then nulls the handler, which the null check in
        // onThirdPartBindResult relies on.
        handler3.removeMessages(MSG_COUNTDOWN_TICK);
        handler3.removeMessages(MSG_START_COUNTDOWN);
        handler3 = null;
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before the window loses focus.
        inputMethodManager.hideSoftInputFromWindow(
                verifyEdit.getWindowToken(), 0);

        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves whatever countDown holds, including -1 or 0, so onCreate can choose the same
        // resume case.
        outState.putInt(COUNTER_KEY, countDown);
    }

    @Override protected void onStart() {
        super.onStart();
        // Unregisters before registering again, pairing each start with the unregister in onStop,
        // while the same callback object is reused.
        servletManager.unregisterObserver(callback);
        servletManager.registerObserver(callback);
        // Waits 300 ms, then focuses the field and shows the keyboard on the main thread.
        // bindUntilEvent drops the timer if the activity is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override public void accept(Long aLong) throws Exception {
                        focusAndShowKeyboard(verifyEdit);
                    }
                });
    }

    @Override protected void onStop() {
        super.onStop();
        servletManager.unregisterObserver(callback);
    }

    /**
     * Opens the gallery route through ARouter with CLEAR_TOP, then finishes this screen.
     */
    public void openGalleryAndFinish() {
        ARouter.getInstance().build
                ("/note/gallery")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(this);
        finish();
    }
}
