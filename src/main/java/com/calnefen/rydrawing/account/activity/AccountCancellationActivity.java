package com.calnefen.rydrawing.account.activity;

import android.os.Bundle;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;

/**
 * Account cancellation page opened from the profile: it tells how an account is cancelled. The
 * app sends no cancellation request (the account API has none).
 */
public class AccountCancellationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_account_cancellation);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
    }
}
