/*
 * Shows the current account masked and, on Next, asks the server for a verification code to it.
 * The answer arrives through GuideCallback, which is registered with servletManager for the whole
 * life of the activity. On success the flow moves to VerifyActivity and this screen closes; on
 * failure the button is restored and a toast explains the error.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
 * First step of changing the bound phone or email (extra "account", the current one): shows it
 * masked; Next sends a code to it (request 30003, type 2) and opens VerifyActivity to prove it
 * ("isBindingPre"), which leads on to RebindActivity.
 */
public class BindGuideActivity extends BaseActivity implements View.OnClickListener {

    private static final int VCODE_TYPE_BINDING_PRE = 2;

    private String account;
    private LoadingButton2 nextButton;
    private GuideCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_bind_guide);
        account = getIntent().getStringExtra("account");

        findViewById(R.id.back_btn).setOnClickListener(this);
        TextView accountText = findViewById(R.id.account_tv);
        // The email mask is used only when the text matches the email pattern; anything else gets
        // the phone mask, e.g. "13812345678" -> "138****5678", and a value shorter than 7
        // characters is shown unchanged.
        accountText.setText(DeviceUtils.isEmail(account) ? DeviceUtils.maskEmail(account) : DeviceUtils.maskPhone(account));
        nextButton = findViewById(R.id.next_btn);
        nextButton.setContentText(R.string.login_view_next);
        nextButton.setProxyOnClickListener(this);

        callback = new GuideCallback(this);
        // Removed again in onDestroy, so the observer does not outlive the activity.
        servletManager.registerObserver(callback);
    }

    @Override
    protected void onDestroy() {
        servletManager.unregisterObserver(callback);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.next_btn) {
            // Checked before showLoading, so the button never spins when no request was sent.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            nextButton.showLoading();
            // With type 2 this asks for a code to the current account; the result comes back in
            // onThirdPartBindResult.
            AccountManager.getInstance().requestChangePassword(account, VCODE_TYPE_BINDING_PRE);
        }
    }

    class GuideCallback extends AccountObserver {

        GuideCallback(Context context) {
            super(context);
        }

        @Override
        public void onThirdPartBindResult(boolean success, int vCodeType, int errorCode) {
            // The button is restored whatever the outcome, so Next can be pressed again.
            nextButton.showContent();
            // Any vCodeType is accepted here; both the success flag and error code 0 are required.
            if (success && errorCode == 0) {
                Intent intent = new Intent(BindGuideActivity.this, VerifyActivity.class);
                intent.putExtra("account", account);
                intent.putExtra("isBindingPre", true);
                startActivity(intent);
                // Closing this step means Back from VerifyActivity does not return to it.
                finish();
            } else if (errorCode == 1304) {
                ToastUtil.makeToastFromResource(BindGuideActivity.this,
                        R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
            } else {
                // Other failures show the code in brackets, e.g. "(1500)".
                ToastUtil.makeToastFromText(BindGuideActivity.this,
                        getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
