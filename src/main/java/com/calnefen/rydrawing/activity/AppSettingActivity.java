/*
 * Settings screen that ties each row and switch to a stored preference, to the cloud sync manager,
 * or to another screen. initViews runs once from onCreate. It first loads stored values into the
 * switches with no-event setters, then attaches listeners that write changes back. The update
 * check starts after initViews because its callback calls refreshVersion, which uses views found
 * there. onResume rereads the version, default pen and recognition language, since screens opened
 * from here can change them. The auto-sync and Wi-Fi-only switches share one SyncSettings object
 * taken from CloudManager; it is changed in place and handed back to updateSettings.
 */
package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.kyleduo.switchbutton.SwitchButton;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.SyncSettings;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.UpdateInfo;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.ryview.RyTextView;
import com.umeng.analytics.MobclickAgent;

import hwr.HwrService;

/**
 * Every tappable row registers this activity as its click listener, and onClick tells them apart
 * by view id.
 */
public class AppSettingActivity extends BleBaseActivity implements View.OnClickListener {
    private View appUpdateLayout;

    private ImageView backButton;

    private TextView appUpdateText;
    private View aboutLayout;
    private ImageView updateRedPoint;
    private TextView appSkinText;
    private TextView defaultPenText;
    private SwitchButton watermarkSwitch;
    private View cloudAutoSyncLayout;
    private View cloudSyncWifiLayout;
    private SwitchButton autoSyncSwitch;
    private SwitchButton syncWifiSwitch;
    private RelativeLayout appSkinLayout;
    private RelativeLayout recoLanguageLayout;
    private RyTextView recoLanguageText;
    private RelativeLayout appLanguageLayout;
    private RelativeLayout defaultPenLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_app_setting);
        initViews();
        // Must run after initViews, because the completion callback calls refreshVersion, which
        // uses appUpdateText and updateRedPoint.
        checkForUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These refresh on every resume, not only on creation, so a pen or language picked on a
        // screen opened from here shows up when the user comes back.
        refreshVersion();
        refreshDefaultPen();
        refreshRecoLanguage();
    }

    private void checkForUpdate() {
        // Only the completion callback does anything here; it redraws the version row.
        UpdateManager.getInstance().checkUpdate(new UpdateManager.OnCheckUpdateListener() {
            @Override
            public void onCheckComplete(UpdateInfo updateInfo) {
                refreshVersion();
            }

            @Override
            public void onError() {

            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        appUpdateText = findViewById(R.id.app_update_tv);

        appUpdateLayout = findViewById(R.id.app_update_layout);
        appUpdateLayout.setOnClickListener(this);

        defaultPenLayout = findViewById(R.id.flyt_default_pen);
        defaultPenLayout.setOnClickListener(this);

        appLanguageLayout = findViewById(R.id.default_app_language);
        appLanguageLayout.setOnClickListener(this);

        appSkinLayout = findViewById(R.id.default_app_skin);
        appSkinLayout.setOnClickListener(this);
        appSkinText = findViewById(R.id.default_app_skin_tv);

        // Falls back to the standard skin's display title until AppSkinActivity has stored one
        // under "app_skin_title".
        String skinTitle = getString(R.string.app_skin_standard);
        String value = PreferenceHelper.getDefault()
                .getStringOrDefault("app_skin_title", skinTitle);
        appSkinText.setText(value);


        aboutLayout = findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(this);

        updateRedPoint = findViewById(R.id.update_red_point);
        defaultPenText = (TextView) findViewById(R.id.default_pen_tv);
        watermarkSwitch = findViewById(R.id.switchButton);
        // The "watermarke" key defaults to true, so the switch starts checked on a fresh install.
        // The no-event setter applies the state without animation and without calling a change
        // listener.
        if (PreferenceHelper.getDefault().getBooleanOrDefault("watermarke", true)) {
            watermarkSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            watermarkSwitch.setCheckedImmediatelyNoEvent(false);
        }
        watermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MobclickAgent.onEvent(AppSettingActivity.this, "watermark_on");
                } else {
                    MobclickAgent.onEvent(AppSettingActivity.this, "watermark_off");
                }
                // Each toggle is saved at once under the same key that was read above.
                PreferenceHelper.getDefault().putBoolean("watermarke", isChecked);
            }
        });


        cloudAutoSyncLayout = findViewById(R.id.cloud_auto_sync);
        cloudSyncWifiLayout = findViewById(R.id.cloud_sync_wifi);
        autoSyncSwitch = findViewById(R.id.switch_auto_sync);
        syncWifiSwitch = findViewById(R.id.switch_sync_wifi);


        // The update row is always hidden here; refreshVersion still fills in its text.
        appUpdateLayout.setVisibility(View.GONE);

        // Signed-out users see neither sync row, but the switches below are still set up and still
        // get listeners.
        if (!LoginHelper.isLogin()) {
            cloudAutoSyncLayout.setVisibility(View.GONE);
            cloudSyncWifiLayout.setVisibility(View.GONE);
        }

        final CloudManager cloudManager = CloudManager.getInstance();
        final SyncSettings syncSettings = cloudManager.getSyncSettings();
        autoSyncSwitch.setCheckedImmediatelyNoEvent(syncSettings.autoSync);
        // The Wi-Fi-only row is shown only while auto sync is on. When auto sync is off, its
        // switch shows unchecked, but syncSettings.wifiOnly keeps its stored value.
        if (!syncSettings.autoSync) {
            cloudSyncWifiLayout.setVisibility(View.GONE);
            syncWifiSwitch.setCheckedImmediatelyNoEvent(false);
        } else {
            cloudSyncWifiLayout.setVisibility(View.VISIBLE);
            syncWifiSwitch.setCheckedImmediatelyNoEvent(syncSettings.wifiOnly);
        }

        autoSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning auto sync off unchecks Wi-Fi-only without firing its listener, so no
                // confirmation dialog appears and wifiOnly is left alone. Turning auto sync back
                // on restores the switch from the stored wifiOnly.
                if (!isChecked) {
                    syncWifiSwitch.setCheckedNoEvent(isChecked);
                    cloudSyncWifiLayout.setVisibility(View.GONE);
                } else {
                    syncWifiSwitch.setCheckedNoEvent(syncSettings.wifiOnly);
                    cloudSyncWifiLayout.setVisibility(View.VISIBLE);
                }

                // Settings are saved before startSyncIfIdle or cancelDelayedSync runs, so the
                // manager acts on the new autoSync value.
                syncSettings.autoSync = isChecked;
                cloudManager.updateSettings(syncSettings);

                if (syncSettings.autoSync) {
                    cloudManager.startSyncIfIdle();
                } else {
                    cloudManager.cancelDelayedSync();
                }
                MobclickAgent.onEvent(AppSettingActivity.this,
                        (isChecked) ? "sync_on" : "sync_off");
            }
        });

        syncWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning Wi-Fi-only off first asks for confirmation, while turning it on saves at
                // once. The analytics event is sent in both cases, before the dialog is answered.
                if (!isChecked) {
                    showWifiSyncConfirmDialog(syncSettings, isChecked);
                } else {
                    syncSettings.wifiOnly = isChecked;
                    cloudManager.updateSettings(syncSettings);
                }
                MobclickAgent.onEvent(AppSettingActivity.this,
                        (isChecked) ? "WiFi_only_sync_on" : "WiFi_only_sync_off");
            }
        });
        recoLanguageLayout = findViewById(R.id.default_reco_language);
        // The recognition-language row appears only once a "has_bind_device" key exists in
        // preferences, whatever its value.
        if (!PreferenceHelper.getDefault().contains("has_bind_device")) {
            recoLanguageLayout.setVisibility(View.GONE);

        }
        recoLanguageText = findViewById(R.id.default_reco_language_tv);
        recoLanguageLayout.setOnClickListener(this);
    }

    private void refreshVersion() {
        // The returned update info is discarded. The row always shows "v" followed by the
        // installed version name, and the red dot is hidden each time.
        UpdateManager.getInstance().getUpdateInfo();
        appUpdateText.setText("v" + AppGlobals.VERSION.getVersionName());
        updateRedPoint.setVisibility(View.GONE);
    }

    private void refreshRecoLanguage() {
        // The handwriting recognition service is looked up through the router and may be absent
        HwrService hwrService = (HwrService) ARouter.getInstance().build("/hwr/service").navigation();
        // If the route finds no service, the row keeps its previous text.
        if (hwrService != null) {
            recoLanguageText.setText(hwrService.getCurrentLanguage());
            recoLanguageText.setTextSizes(getResources().getDimensionPixelSize(R.dimen.app_setting_line_text),
                    getResources()
                            .getDimensionPixelSize(R.dimen.app_setting_line_text2));
        }
    }

    void refreshDefaultPen() {
        // Maps the pen type to a label: 1 is pencil, 2 is marker, 3 is brush, and 0 or any other
        // value falls back to the pen label.
        int defaultPenType = DefaultPenUtils.getDefaultPen().getType();
        int textId = R.string.app_setting_default_pen;
        switch (defaultPenType) {
            case 1:
                textId = R.string.app_setting_default_pencil;
                break;
            case 2:
                textId = R.string.app_setting_default_marker;
                break;
            case 3:
                textId = R.string.app_setting_default_brush;
                break;
            case 0:
            default:
                textId = R.string.app_setting_default_pen;
                break;
        }
        defaultPenText.setText(textId);
    }

    /**
     * OK stores the unchecked value into wifiOnly on the shared settings object. Cancel sets the
     * switch back to checked without firing its listener, so the dialog does not open again.
     */
    void showWifiSyncConfirmDialog(final SyncSettings syncSettings, final boolean isChecked) {
        new CommonDialog.Builder(this)
                .setMessage(R.string.cloud_storage_WiFi_only_sync_off)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        syncSettings.wifiOnly = isChecked;
                        syncSettings.copyFrom(syncSettings);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        syncWifiSwitch.setCheckedNoEvent(true);
                    }
                })
                .create()
                .show();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; each branch handles one row registered in
        // initViews.
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.app_update_layout) {
            // The update screen opens only when a network is available; otherwise a short toast
            // appears. The analytics event is sent either way.
            if (NetworkUtils.isNetworkAvailable(this)) {
                UpdateActivity.startForAppUpdate(this);
            } else {
                String msg = getResources().getString(R.string.system_msg_no_network);
                ToastUtil.makeToastFromText(this, msg, Toast.LENGTH_SHORT).show();
            }
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_app_version_upgrade");
        } else if (v.getId() == R.id.flyt_default_pen) {
            startActivity(new Intent(AppSettingActivity.this, DefaultPenActivity.class));
            // The default pen screen slides in from below. When the user returns, onResume
            // refreshes the pen label.
            overridePendingTransition(R.anim.note_down_slide_in, R.anim.note_empty);
        } else if (v.getId() == R.id.about_layout) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_about");
            startActivity(new Intent(AppSettingActivity.this, AboutProtocolActivity.class));
        } else if (v.getId() == R.id.default_reco_language) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_recognition_language");
            // The language picker is reached through the router path, just as refreshRecoLanguage
            // looks up the recognition service.
            ARouter.getInstance().build("/hwr/language").navigation(this);
        } else if (v.getId() == R.id.default_app_language) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_app_language");
            startActivity(new Intent(AppSettingActivity.this, AppLanguageActivity.class));
        } else if (v.getId() == R.id.default_app_skin) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_app_skin");
            startActivity(new Intent(AppSettingActivity.this, AppSkinActivity.class));
        }

    }
}
