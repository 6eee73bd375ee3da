/*
 * Takes the password for the given account. Next is enabled from 8 characters, and the filter caps
 * input at 16. Login and reset-code requests go through AccountManager, and their answers reach
 * PasswordCallback only between onStart and onStop. A successful login opens the gallery and
 * closes this screen. A successful reset-code request opens VerifyActivity but keeps this screen
 * underneath.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;

/**
 * Password step of signing in to an existing account (extras: "account", "from_ac", "isLogin").
 * Next logs in with the password (request 30000) and opens the gallery; "forgot password" sends a
 * code to the account (request 30003) and opens VerifyActivity to reset the password.
 */
public class PasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Verify-code type of a password reset.
     */
    private static final int VCODE_TYPE_RESET = 7;

    private String account;
    private EditText passwordEdit;
    private LoadingButton2 loginButton;
    private PasswordCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_password);
        account = getIntent().getStringExtra("account");

        findViewById(R.id.back_btn).setOnClickListener(this);
        TextView accountText = findViewById(R.id.account_tv);
        accountText.setText(account);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);

        loginButton = findViewById(R.id.login_btn);
        loginButton.setContentText(R.string.login_view_next);
        loginButton.setEnabled(false);
        loginButton.setProxyOnClickListener(this);

        passwordEdit = findViewById(R.id.pwd_edit);
        // 16 matches the upper bound of the app's password pattern; no other format check is made
        // on this screen.
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length is the only gate, so "abcdefgh" enables Next even without a digit; the
                // server's 1311 answer covers the format.
                loginButton.setEnabled(s.length() >= 8);
            }
        });

        // Created once here, but registered only in onStart.
        callback = new PasswordCallback(this);
    }

    /**
     * Results reach this screen only while it is in front, so a code that VerifyActivity resends
     * for the reset does not open a second VerifyActivity from here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        servletManager.registerObserver(callback);
    }

    @Override
    protected void onStop() {
        servletManager.unregisterObserver(callback);
        super.onStop();
    }

    @Override
    protected void onLoginSuccess() {
        // The isFinishing check skips a second finish when the screen is already closing, for
        // example after onLoginSucceeded has finished it.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
            return;
        }
        // Back returns before this check, so only the two request buttons need a network.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.getId() == R.id.login_btn) {
            loginButton.showLoading();
            // The password is trimmed but the button counted untrimmed characters, e.g. " abcdef
            // " has length 9 and enables Next, yet only 6 characters are sent.
            AccountManager.getInstance().requestLoginByThirdPartyUid(account,
                    passwordEdit.getText().toString().trim(), 4);
        } else if (v.getId() == R.id.forget_pwd_tv) {
            // No loading state here; the answer comes back in onThirdPartBindResult with type 7.
            AccountManager.getInstance().requestChangePassword(account, VCODE_TYPE_RESET);
        }
    }

    class PasswordCallback extends AccountObserver {

        PasswordCallback(Context context) {
            super(context);
        }

        @Override
        public void onLoginSucceeded() {
            // Restored before leaving so the button is not left spinning if the screen stays
            // visible.
            loginButton.showContent();
            ToastUtil.makeToastFromResource(PasswordActivity.this, R.string.login_view_login_success,
                    Toast.LENGTH_SHORT).show();
            // CLEAR_TOP closes any activities above an existing gallery in the task, instead of
            // stacking a new gallery on top of them.
            ARouter.getInstance().build("/note/gallery")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(PasswordActivity.this);
            finish();
        }

        @Override
        public void onLoginFailed(int errorCode, String errorMsg) {
            loginButton.showContent();
            // 1423 means the account is locked; 1311 means the password does not meet the required
            // format.
            if (errorCode == 1423) {
                ToastUtil.makeToastFromResource(PasswordActivity.this, R.string.server_user_info_acount_lock,
                        Toast.LENGTH_SHORT).show();
            } else if (errorCode == 1311) {
                ToastUtil.makeToastFromResource(PasswordActivity.this, R.string.login_view_pwd_format_info,
                        Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeToastFromText(PasswordActivity.this,
                        getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onThirdPartBindResult(boolean success, int vCodeType, int errorCode) {
            // Code answers of other types are ignored here, since only type 7 was requested by
            // this screen.
            if (vCodeType != VCODE_TYPE_RESET) {
                return;
            }
            if (success && errorCode == 0) {
                Intent intent = new Intent(PasswordActivity.this, VerifyActivity.class);
                intent.putExtra("account", account);
                // from_ac is passed on as received, and is -1 when it was absent.
                intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                intent.putExtra("reset_pwd", true);
                // This screen does not finish here, so Back from VerifyActivity returns to the
                // password step.
                startActivity(intent);
            } else if (errorCode == 1304) {
                ToastUtil.makeToastFromResource(PasswordActivity.this,
                        R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeToastFromText(PasswordActivity.this,
                        getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
