/*
 * Lets the user replace the phone number or email bound to the account given in the "account"
 * extra. Whether that extra is an email decides the field's hint, input type, length limit and the
 * rule that enables the next button. The button calls requestVerifyCode for the typed value and
 * shows a spinner. Results come back through RebindCallback, which is registered in onCreate,
 * registered again on each onStart and removed in onStop. A 1300 user-info code calls
 * requestChangePassword with the new value, 1301 shows an already-bound dialog, and a successful
 * bind result of 0 opens VerifyActivity.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DeviceUtils;

import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

/**
 * A page of change bind info.
 */
public class RebindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts disabled and is enabled only by the text watcher. onClick puts it into loading, and
     * only onUserInfoResult switches it back to its content.
     */
    private LoadingButton2 changeBindButton;

    private ImageView backButton;

    private TextView accountTipView;

    private TextView bindNewTips;

    private EditText newPhoneEdit;

    /**
     * Set in initViews; the keyboard helpers, onPause, onClick and the callbacks all need
     * initViews to have run first.
     */
    private InputMethodManager inputMethodManager;

    /**
     * One observer instance is kept so onStart and onStop can unregister and register the same
     * object.
     */
    private RebindCallback callback;

    /**
     * Mirrors the input field's focus through the focus change listener set in initViews.
     */
    private FocusIndicator focusIndicator;

    /**
     * Makes the field focusable again, because hideKeyboard turns that off, moves focus to it and
     * forces the soft keyboard up. The 300 ms timer in onStart calls it.
     */
    private void showKeyboard(final EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Acts only while the field is focusable, so a second call does nothing. It clears
     * focusability first, then hides the keyboard only if the input method manager reports itself
     * active.
     */
    private void hideKeyboard(final EditText editText) {
        if(editText.isFocusable()) {
            editText.setFocusable(false);
            if(inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Turns each account result code delivered to this page into navigation, a dialog or a toast.
     */
    class RebindCallback extends AccountObserver {
        public RebindCallback(Context uiContext) {
            super(uiContext);
        }

        /**
         * A success with result 0 is the only path to VerifyActivity. Every other code only shows
         * a message and leaves the page open.
         */
        @Override
        public void onThirdPartBindResult(boolean isSuccess, int what, int result) {
            if(isSuccess) {
                if(result == 0) {
                    Intent intent = new Intent(RebindActivity.this, VerifyActivity.class);
                    // Requires the "account" extra, since trim on a missing extra throws
                    // NullPointerException.
                    intent.putExtra("account", getIntent().getStringExtra("account").trim());
                    intent.putExtra("new_phone_num", newPhoneEdit.getText().toString().trim());
                    // The verify page receives the old account, the trimmed new value and
                    // change_binding set to true.
                    intent.putExtra("change_binding", true);

                    startActivity(intent);
                } else {
                    LogUtils.error("onSendVerifyCodeResponse", "result code = " + result);

                    // 1302, 1310 and 1304 each map to their own string resource. Any other code,
                    // e.g. 1500, is shown as the can-not-connect text followed by "(1500)".
                    if(result == 1302) {
                        ToastUtil.makeToastFromResource(RebindActivity.this, R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                    } else if(result == 1310) {
                        ToastUtil.makeToastFromResource(RebindActivity.this, R.string.server_user_info_sms_over, Toast.LENGTH_SHORT).show();
                    } else if(result == 1304) {
                        ToastUtil.makeToastFromResource(RebindActivity.this, R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorString = getString(R.string.server_user_info_can_not_conn_server) +
                                "(" + result + ")";
                        ToastUtil.makeToastFromText(RebindActivity.this, errorString, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A failed call singles out only 1302; every other code falls back to the
                // can-not-connect text with the code in parentheses.
                if(result == 1302) {
                    ToastUtil.makeToastFromResource(RebindActivity.this, R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                } else {
                    String errorString = getString(R.string.server_user_info_can_not_conn_server) +
                            "(" + result + ")";
                    ToastUtil.makeToastFromText(RebindActivity.this, errorString, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onUserInfoResult(int resultCode, boolean isBinding, String venderId, String thirdToken, String thirdName) {
            // The spinner started in onClick is cleared before any branch runs, so the button is
            // usable again whatever the code.
            changeBindButton.showContent();
            if(resultCode == 1300) {
                // For 1300 the trimmed new value is passed to requestChangePassword with the
                // argument 1.
                AccountManager accountManager = AccountManager.getInstance();

                /**
                 * 获取验证码
                 */
                accountManager.requestChangePassword(newPhoneEdit.getText().toString().trim(), 1);
            } else if(resultCode == 1301) {

                // The keyboard is hidden before the dialog is built and shown.
                inputMethodManager.hideSoftInputFromWindow(newPhoneEdit.getWindowToken(), 0);

                CommonDialog.Builder builder = new CommonDialog.Builder(RebindActivity.this);
                builder.setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title);
                String action = getIntent().getStringExtra("account");

                // The dialog message follows the kind of the old account, not of the typed value,
                // so an email account gets the email message.
                boolean isEmail = DeviceUtils.isEmail(action);
                int tipResId = isEmail ?
                        R.string.user_info_bind_email_alert_already_bind
                        : R.string.user_info_bind_phone_alert_already_bind;

                builder.setMessage(tipResId);
                builder.setConfirmButton(R.string.user_info_bind_phone_email_alert_already_bind_got_it,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Clearing the field runs the text watcher again, which re-decides
                                // whether the button is enabled.
                                newPhoneEdit.setText("");
                            }
                        });

                builder.create().show();
            } else {
                // Any code other than 1300 or 1301 is appended in parentheses to the
                // can-not-connect text.
                String errorString = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                ToastUtil.makeToastFromText(RebindActivity.this, errorString, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * onCreate calls this after initViews, so the callback can rely on the view fields being set.
     */
    private void registerCallback() {
        callback = new RebindCallback(this);
        servletManager.registerObserver(callback);
    }

    private void initViews() {
        changeBindButton = (LoadingButton2) findViewById(R.id.change_bind_btn);
        // Disabled until the text watcher sees a value that passes validation.
        changeBindButton.setEnabled(false);
        changeBindButton.setContentText(R.string.login_view_next);
        changeBindButton.setOnClickListener(this);

        backButton = (ImageView)findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        accountTipView = (TextView) findViewById(R.id.account_change_bind_textview);
        bindNewTips = (TextView) findViewById(R.id.bind_new_tips);

        String account = getIntent().getStringExtra("account");

        // The tip text, hint, input type, length filter and validation below all branch on this
        // one check of the old account.
        boolean isEmail = DeviceUtils.isEmail(account);
        newPhoneEdit = (EditText)findViewById(R.id.new_phone_et);
        newPhoneEdit.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));

        String bindTips;
        if(!isEmail){
            // The masked account is wrapped in a colored font tag and substituted into the tip
            // string. Html.fromHtml then renders the color in bindTips.
            String accountTip = "<font color='#2892ff'>" + DeviceUtils.maskPhone(account) + "</font>";
            bindTips = String.format(getResources().getString(R.string.user_info_bind_phone_chanage_tips_android), accountTip);
            accountTipView.setText(R.string.user_info_phone_view_change_phone);
            newPhoneEdit.setHint(R.string.user_info_bind_phone_pls_input_new_phone);
        } else {
            String accountTip = "<font color='#2892ff'>" + DeviceUtils.maskEmail(account) + "</font>";
            bindTips = String.format(getResources().getString(R.string.user_info_bind_email_tips_android), accountTip);
            accountTipView.setText(R.string.user_info_email_view_change_email);
            newPhoneEdit.setHint(R.string.user_info_bind_email_pls_input_new_email);
        }
        bindNewTips.setText(Html.fromHtml(bindTips));

        focusIndicator = (FocusIndicator) findViewById(R.id.focus_indicator_4);

        newPhoneEdit = (EditText)findViewById(R.id.new_phone_et);
        // Focus starts in the input field.
        newPhoneEdit.requestFocus();

        newPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only when the text matches the old account's kind. A phone
                // account needs isPhoneNumber, and an email account needs isEmail.
                if (!isEmail && DeviceUtils.isPhoneNumber(s.toString())) {
                    changeBindButton.setEnabled(true);
                } else if (isEmail && DeviceUtils.isEmail(s.toString())) {
                    changeBindButton.setEnabled(true);
                } else {
                    changeBindButton.setEnabled(false);
                }
            }
        });

        newPhoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });

        // A phone account gets the phone keypad, and an email account gets the email text
        // keyboard.
        newPhoneEdit.setInputType(!isEmail
                ? InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Phone input is capped at 11 characters and email at 100, so a twelfth digit is dropped
        // as it is typed.
        InputFilter[] filters = {
                new InputFilter.LengthFilter(isEmail
                        ? 100
                        : 11)
        };

        newPhoneEdit.setFilters(filters);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The 200 ms delay lets the newly laid-out field take focus before the keyboard is forced
        // open.
        newPhoneEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(newPhoneEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * Closes the page when the base class reports a login. It skips finish if the page is already
     * finishing.
     */
    @Override
    protected void onLoginSuccess() {
        if(isFinishing()) {
            return;
        }

        finish();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back_btn) {

            inputMethodManager.hideSoftInputFromWindow(newPhoneEdit.getWindowToken(), 0);
            finish();
        } else if (v.getId() == R.id.change_bind_btn) {

            // The loading state lasts until onUserInfoResult calls showContent.
            changeBindButton.showLoading();
            AccountManager mAccountManager = AccountManager.getInstance();
            // Sends the trimmed new value with argument 0. The outcome reaches this page only
            // through RebindCallback.
            mAccountManager.requestVerifyCode(newPhoneEdit.getText().toString().trim(), 0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_rebind);

        // initViews has to run before registerCallback and onStart, which use the views and
        // inputMethodManager it sets.
        initViews();

        registerCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before the page leaves the foreground.
        inputMethodManager.hideSoftInputFromWindow(newPhoneEdit.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Unregistering first keeps onStart's registration from stacking on the one made in
        // onCreate before the first start.
        servletManager.unregisterObserver(callback);
        servletManager.registerObserver(callback);

        // A 300 ms timer on the main thread forces the keyboard open after each start. Binding to
        // DESTROY drops the timer if the page is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showKeyboard(newPhoneEdit);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this, results that arrive while the page is stopped are not routed to this
        // observer until the next onStart.
        servletManager.unregisterObserver(callback);
    }
}
