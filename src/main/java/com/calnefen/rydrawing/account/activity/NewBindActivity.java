/*
 * Collects a new phone number or email and enables Next only while the text matches the pattern
 * for the chosen type. Next starts a chain of two requests answered through NewBindCallback: first
 * a lookup of the typed value, then, when the value is free, a code request. The loading state
 * lasts across both requests. On success VerifyActivity opens with the value and this screen
 * closes.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;

import app.util.DeviceUtils;

/**
 * Binds a phone ("account_type" 1) or an email (2) to an account that has none: the new value must
 * be free (request 30007), then a code goes to it (request 30003, type 6) and VerifyActivity
 * ("newBinding") binds it.
 */
public class NewBindActivity extends BaseActivity implements View.OnClickListener {

    private static final int VCODE_TYPE_NEW_BINDING = 6;

    private boolean isEmail;
    private EditText accountEdit;
    private LoadingButton2 nextButton;
    private NewBindCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_new_bind);
        // Any type other than 2, including a missing extra (default 1), means phone.
        isEmail = getIntent().getIntExtra("account_type", 1) == 2;
        ((TextView) findViewById(R.id.new_bind_title)).setText(isEmail ? R.string.login_view_email_bind : R.string.login_view_phone_bind);

        findViewById(R.id.back_btn).setOnClickListener(this);
        nextButton = findViewById(R.id.next_btn);
        nextButton.setContentText(R.string.login_view_next);
        nextButton.setEnabled(false);
        nextButton.setProxyOnClickListener(this);

        accountEdit = findViewById(R.id.new_account_et);
        accountEdit.setHint(isEmail ? R.string.login_view_enter_email : R.string.login_view_enter_phone);
        accountEdit.setInputType(isEmail ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
        // 11 characters fit exactly one mainland mobile number; email input is capped at 100.
        accountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(isEmail ? 100 : 11)});
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecked on every edit against the trimmed text, e.g. "13812345678" enables
                // Next, while "1381234567" (10 digits) does not.
                nextButton.setEnabled(isEmail ? DeviceUtils.isEmail(s.toString()) : DeviceUtils.isPhoneNumber(s.toString()));
            }
        });

        callback = new NewBindCallback(this);
        // Registered for the activity's whole life and removed in onDestroy.
        servletManager.registerObserver(callback);
    }

    @Override
    protected void onDestroy() {
        servletManager.unregisterObserver(callback);
        super.onDestroy();
    }

    /**
     * Read fresh from the field each time it is needed, so the lookup, the code request and the
     * extras all use the current trimmed text.
     */
    private String newAccount() {
        return accountEdit.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.next_btn) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            nextButton.showLoading();
            // First request of the chain; its result is handled in onUserInfoResult below, which
            // starts the code request.
            AccountManager.getInstance().requestVerifyCode(newAccount(), 0);
        }
    }

    class NewBindCallback extends AccountObserver {

        NewBindCallback(Context context) {
            super(context);
        }

        @Override
        public void onUserInfoResult(int errorCode, boolean isExists, String userName, String email, String avatarPath) {
            // 1300 means the value is still free; the button keeps loading and the early return
            // skips showContent, because the code request follows at once.
            if (errorCode == 1300) {
                AccountManager.getInstance().requestChangePassword(newAccount(), VCODE_TYPE_NEW_BINDING);
                return;
            }
            nextButton.showContent();
            // 1301 means the phone or email is already bound to an account; the message matches
            // the type being bound.
            if (errorCode == 1301) {
                ToastUtil.makeToastFromResource(NewBindActivity.this, isEmail
                        ? R.string.user_info_bind_email_alert_already_bind
                        : R.string.user_info_bind_phone_alert_already_bind, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeToastFromText(NewBindActivity.this,
                        getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onThirdPartBindResult(boolean success, int vCodeType, int errorCode) {
            // Reached only after the second request, so the loading state ends here.
            nextButton.showContent();
            if (success && errorCode == 0) {
                Intent intent = new Intent(NewBindActivity.this, VerifyActivity.class);
                // Both extras carry the same new value.
                intent.putExtra("account", newAccount());
                intent.putExtra("new_phone_num", newAccount());
                intent.putExtra("newBinding", true);
                startActivity(intent);
                // Closing here means Back from VerifyActivity skips this input step.
                finish();
            } else {
                ToastUtil.makeToastFromText(NewBindActivity.this,
                        getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
