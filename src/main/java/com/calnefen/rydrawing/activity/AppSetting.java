/*
 * Settings screen that shows the app version, lets the user toggle a watermark preference stored
 * under the "watermarke" key, and opens the update flow. onCreate sets up the views before reading
 * update state, because refreshUpdateState writes into views that initViews looks up. The update
 * red dot is worked out again in onResume, so it reflects any check made while another screen was
 * in front.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.update.UpdateInfo;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class AppSetting extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView appVersionText;
    private View updateLayout;
    private ImageView updateRedPoint;
    private SwitchButton watermarkSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        initViews();
        initData();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        appVersionText = findViewById(R.id.app_update_tv);

        watermarkSwitch = findViewById(R.id.switchButton);
        updateLayout = findViewById(R.id.app_update_layout);
        updateLayout.setOnClickListener(this);
        updateRedPoint = findViewById(R.id.update_red_point);
        
        // Defaults to true when the preference has never been written, so a fresh install shows
        // the switch on.
        boolean reinitialableState = PreferenceHelper.getDefault().getBooleanOrDefault("watermarke", true);
        if(reinitialableState){
            // The no-event setter is used here and the listener is only attached below, so
            // restoring the saved state does not trigger a write back to preferences.
            watermarkSwitch.setCheckedImmediatelyNoEvent(true);
        }else{
            watermarkSwitch.setCheckedImmediatelyNoEvent(false);
        }

        watermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; there is no separate save step when leaving the
                // screen.
                PreferenceHelper.getDefault().putBoolean("watermarke", isChecked);
            }
        });
    }

    private void initData() {
        refreshUpdateState();
    }

    private void refreshUpdateState() {
        UpdateInfo updateInfo = UpdateManager.getInstance().getUpdateInfo();
        appVersionText.setText("v" + AppGlobals.VERSION.getVersionName());

        // A fetched UpdateInfo takes priority, and the cached result of the last check decides
        // only when none is held. For example, null info with a last check that found a new
        // version still shows the dot.
        if ((updateInfo != null && updateInfo.hasNew) ||
                (updateInfo == null && UpdateManager.getInstance().getLastCheckHasNewVersion())) {
            updateRedPoint.setVisibility(View.VISIBLE);
        } else {
            updateRedPoint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.app_update_layout:
                // Without a connection the update screen is not opened and a toast is shown
                // instead; the call after this if/else runs in both cases.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    UpdateActivity.startForAppUpdate(this);
                } else {
                    ToastUtil.makeToastFromText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                MobclickAgent.c(this, "tap_app_update");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate on first display, so the dot is set twice then;
        // after that it refreshes each time the user returns to this screen.
        refreshUpdateState();
    }

}
