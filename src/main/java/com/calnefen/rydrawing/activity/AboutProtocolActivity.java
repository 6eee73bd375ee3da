/*
 * Screen with a back button and two rows that open the user agreement and the privacy policy. The
 * activity handles all three clicks itself: the back button finishes it, and each row first logs
 * an analytics event and then asks webService to open the matching page. webService is filled from
 * the "/web/service" route by field injection. When it is null, a tap on a row only logs its
 * event.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.Nullable;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.note.R;
import com.umeng.analytics.MobclickAgent;

import com.calnefen.rydrawing.component.WebService;

public class AboutProtocolActivity extends BleBaseActivity implements View.OnClickListener{

    private ImageView backButton;
    private View userProtocolLayout;
    private View privacyPolicyLayout;
    /**
     * Package-private rather than private, so the injector class in this package can assign it
     * directly.
     */
    @Autowired(name = "/web/service")
    WebService webService;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_about_protocol);
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        userProtocolLayout = findViewById(R.id.user_protocol_layout);
        userProtocolLayout.setOnClickListener(this);

        privacyPolicyLayout = findViewById(R.id.privacy_policy_layout);
        privacyPolicyLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        } else if (view.getId() == R.id.user_protocol_layout) {
            MobclickAgent.onEvent(this, "tap_about_user_agreement");
            if (webService != null) {
                webService.openUserAgreement();
            }
        } else if (view.getId() == R.id.privacy_policy_layout) {
            MobclickAgent.onEvent(this, "tap_about_privacy_policy");
            if (webService != null) {
                webService.openPrivacyPolicy();
            }
        }
    }
}
