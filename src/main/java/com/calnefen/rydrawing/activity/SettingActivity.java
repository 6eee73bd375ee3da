/*
 * Runs the settings screen. It shows the app version with its update badge, the state of the
 * device reached through BleManager (battery and firmware-update badge), and the logged-in user's
 * profile and cloud storage use, and it sends each row tap to another screen. onCreate builds the
 * views, subscribes four bus streams and asks a connected device for battery and description info.
 * The subscribers update the device and support rows on the main thread. onResume re-reads every
 * piece of state, so the screen is current after returning from a sub-screen. A nested account
 * listener is attached between onStart and onStop and copies third-party binding results into
 * preferences.
 */
package com.calnefen.rydrawing.activity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.AccountListener;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.activity.ThirdPartLoginActivity;
import com.calnefen.rydrawing.account.activity.UserInfoActivity;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.event.BatteryEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;
import com.calnefen.rydrawing.web.BrowserActivity;
import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.support.SupportBrowser;
import com.calnefen.rydrawing.support.event.SupportRedPointEvent;
import com.calnefen.rydrawing.update.DfuUpdateInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.update.UpdateInfo;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.ResourceHelper;
import com.calnefen.rydrawing.widget.transformation.HeadIconTransformation;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView headIcon;
    private View adviceLayout;
    private View appUpdateLayout;
    private View accountLayout;
    private View helperLayout;
    private View deviceLayout;
    private View appSupportLayout;
    private ImageView accountMoreButton;
    private TextView loginButton;
    private TextView appUpdateText;
    private TextView nickNameText;
    private TextView signatureText;
    private ImageView updateRedPoint;
    private ImageView supportRedPoint;
    private ImageView deviceRedPoint;
    private TextView deviceUpdateText;
    private ImageView deviceBatteryIcon;
    /**
     * Firmware version code from the last DeviceInfoEvent. It stays 0 until one arrives, and
     * refreshDeviceUpdateState treats 0 as unknown and shows no badge.
     */
    private int deviceVersionCode;
    private View cloudCapacityLayout;
    private TextView cloudCapacityText;
    private ProgressBar cloudProgressBar;
    private BleManager bleManager;
    /**
     * Created while the activity is built, so posted runnables run on that thread's looper; it is
     * used to space out the device queries.
     */
    private Handler handler = new Handler();
    /**
     * Last level accepted by the battery subscriber, and 0 before any such event. The device row
     * passes it as the battery_info extra.
     */
    private int batteryLevel;
    /**
     * The four streams are created in subscribeEvents, and the same instances are passed to the
     * bus in both registerListeners and unregisterListeners.
     */
    private Observable<BatteryEvent> batteryObservable;
    private Observable<DeviceInfoEvent> versionObservable;
    private Observable<DeviceStateEvent> deviceStatusObservable;
    private Observable<SupportRedPointEvent> supportObservable;
    private ThirdPartBindingCallback bindingCallback;
    private ImageView placeholderIcon;
    private AccountManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The manager looked up here must be set before onResume, because refreshUserInfo and
        // queryThirdPartAccounts call it without a null check.
        accountManager = (AccountManager) app.getManager(0);
        // initViews must come first: the subscribers and requestDeviceInfo's not-connected branch
        // write to view fields that would still be null otherwise.
        initViews();
        subscribeEvents();
        requestDeviceInfo();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        headIcon = findViewById(R.id.head_icon);
        deviceRedPoint = findViewById(R.id.device_red_point);
        deviceUpdateText = findViewById(R.id.device_update_tv);
        deviceLayout = findViewById(R.id.device_layout);
        deviceLayout.setOnClickListener(this);
        updateRedPoint = findViewById(R.id.update_red_point);
        appUpdateText = findViewById(R.id.app_update_tv);
        appUpdateLayout = findViewById(R.id.app_update_layout);
        appUpdateLayout.setOnClickListener(this);
        helperLayout = findViewById(R.id.helper_layout);
        helperLayout.setOnClickListener(this);
        loginButton = findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        accountMoreButton = findViewById(R.id.account_more_btn);
        accountMoreButton.setOnClickListener(this);
        deviceBatteryIcon = findViewById(R.id.device_battery_iv);
        cloudCapacityLayout = findViewById(R.id.cloud_capacity_layout);
        cloudCapacityText = findViewById(R.id.cloud_capacity);
        cloudProgressBar = findViewById(R.id.cloud_progress_bar);
        nickNameText = findViewById(R.id.nick_name);
        accountLayout = findViewById(R.id.account_layout);
        accountLayout.setOnClickListener(this);
        appSupportLayout = findViewById(R.id.app_support_layout);
        appSupportLayout.setOnClickListener(this);
        supportRedPoint = findViewById(R.id.support_red_point);
        // Starts visible; refreshSupportRedPoint in onResume then sets the real state.
        supportRedPoint.setVisibility(View.VISIBLE);
        adviceLayout = findViewById(R.id.advice_layout);
        adviceLayout.setOnClickListener(this);
        signatureText = findViewById(R.id.signature);
    }


    /**
     * Each stream is observed on the main thread so its handler can change views directly. The
     * listener is also added here; onStart removes it before adding it again, so it is not held
     * twice.
     */
    private void subscribeEvents() {
        // 处理电池电量信息
        batteryObservable = LegacyRxBus.getInstance().observe(BatteryEvent.class);
        batteryObservable
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        handleBatteryEvent((BatteryEvent) o);
                    }

                    public void handleBatteryEvent(@NonNull BatteryEvent event) throws Exception {
                        // Only events with priority 10000 change the screen; all others are
                        // ignored. The level is kept so the device row can pass it to
                        // DeviceSettingActivity.
                        if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                            batteryLevel = event.level;
                            deviceUpdateText.setVisibility(View.GONE);
                            deviceBatteryIcon.setVisibility(View.VISIBLE);
                            // The icon resource is chosen from the level by CommonUtils, and it
                            // replaces the not-connected text.
                            deviceBatteryIcon.setBackgroundResource(CommonUtils.getBatteryIconRes(event.level));
                        }
                    }
                });

        // 处理查询设备信息状态的软件版本号
        versionObservable = LegacyRxBus.getInstance().observe(DeviceInfoEvent.class);
        versionObservable
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        handleDeviceInfoEvent((DeviceInfoEvent) o);
                    }

                    // Reuses a cached firmware check only if it succeeded (returnCode 0). With no
                    // cached result or a failed one, it starts a new check with the device's
                    // version, code, hardware version and name, and refreshes the badge only if
                    // that check succeeds. Example: the first event with nothing cached calls
                    // checkUpdate; a later event after a returnCode 0 result refreshes the badge
                    // at once.
                    public void handleDeviceInfoEvent(@NonNull DeviceInfoEvent deviceInfo) throws Exception {
                        deviceVersionCode = deviceInfo.firmwareVersionCode;
                        if (DfuUpdateManager.getInstance().getUpdateInfo() == null || (DfuUpdateManager
                                .getInstance().getUpdateInfo().returnCode != 0)) {
                            DfuUpdateManager.getInstance().checkUpdate(deviceInfo.version,deviceVersionCode, deviceInfo.hardwareVersion, deviceInfo.deviceName, new DfuUpdateManager
                                    .OnCheckUpdateListener() {
                                @Override
                                public void onCheckComplete(DfuUpdateInfo info) {
                                    if (info.returnCode == 0) {
                                        refreshDeviceUpdateState();
                                    }
                                }
                            });
                        } else {
                            refreshDeviceUpdateState();
                        }
                    }
                });

        //处理连接状态
        deviceStatusObservable = LegacyRxBus.getInstance().toObservable();
        deviceStatusObservable
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        handleColorSelectedEvent((DeviceStateEvent) o);
                    }

                    // Only type 0 with state 0 or 2 does anything. It refreshes the firmware badge
                    // and the battery row and requests device info again; every other type or
                    // state is ignored.
                    public void handleColorSelectedEvent(@NonNull DeviceStateEvent status) throws Exception {
                        switch (status.type) {
                            case 0:
                                switch (status.state) {
                                    case 0:
                                    case 2:
                                        refreshDeviceUpdateState();
                                        refreshBattery();
                                        requestDeviceInfo();
                                        break;
                                }
                                break;
                        }
                    }

                });
        supportObservable = LegacyRxBus.getInstance().toObservable();
        supportObservable.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        handleSupportRedPointEvent((SupportRedPointEvent) o);
                    }

                    public void handleSupportRedPointEvent(@NonNull SupportRedPointEvent supportEvent) throws Exception {
                        // Mode 1 shows the badge and mode 2 hides it.
                        switch (supportEvent.mode) {
                            case 1:
                                supportRedPoint.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                supportRedPoint.setVisibility(View.GONE);
                                break;
                            //其他状态的时候不处理
                        }
                    }
                });
        bindingCallback = new ThirdPartBindingCallback();
        app.addAccountListener(bindingCallback);
    }

    @Override
    protected void registerListeners() {
        // Pairs each stream with the event class it is registered under; unregisterListeners
        // removes exactly the same pairs.
        LegacyRxBus.getInstance().register(DeviceStateEvent.class, deviceStatusObservable);
        LegacyRxBus.getInstance().register(BatteryEvent.class, batteryObservable);
        LegacyRxBus.getInstance().register(DeviceInfoEvent.class, versionObservable);
        LegacyRxBus.getInstance().register(SupportRedPointEvent.class, supportObservable);
    }

    @Override
    protected void unregisterListeners() {
        LegacyRxBus.getInstance().unregister(DeviceStateEvent.class, deviceStatusObservable);
        LegacyRxBus.getInstance().unregister(BatteryEvent.class, batteryObservable);
        LegacyRxBus.getInstance().unregister(DeviceInfoEvent.class, versionObservable);
        LegacyRxBus.getInstance().unregister(SupportRedPointEvent.class, supportObservable);
    }

    /**
     * Refreshes the version row first. If a device is connected, it asks for battery info after 50
     * ms and for the description after 100 ms, so the two requests are staggered. Otherwise it
     * swaps the battery icon for the not-connected text.
     */
    private void requestDeviceInfo() {
        refreshAppVersion();
        // The field set here is also used by refreshBattery's posted runnable, which relies on
        // this method having already run from onCreate.
        bleManager = BleManager.getInstance();
        if (bleManager.isConnected()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleManager.getDrawingManager().getBatteryInfo();
                }
            }, 50L);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleManager.getDrawingManager().getDeviceDescInfo();
                }
            }, 100L);

        } else {
            deviceBatteryIcon.setVisibility(View.GONE);
            deviceUpdateText.setVisibility(View.VISIBLE);
            deviceUpdateText.setText(R.string.settings_no_connect);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.app_update_layout:
                startActivity(new Intent(this, AppSettingActivity.class));
                MobclickAgent.c(this, "tap_rowrite_app");
                break;
            case R.id.account_layout:
            case R.id.account_more_btn:
                // The account row opens the profile only when logged in; when logged out the tap
                // does nothing and the separate login button is the way in.
                if (app.isLoggedIn()) {
                    startActivity(new Intent(SettingActivity.this, UserInfoActivity.class));
                    MobclickAgent.c(SettingActivity.this, "tap_profile");
                }
                break;
            case R.id.login_btn: {
                Intent intent = new Intent(SettingActivity.this, ThirdPartLoginActivity.class);
                intent.putExtra("keep_alive", true);
                intent.putExtra("from_ac", 101);
                intent.putExtra("is_from_user_info", false);
                startActivity(intent);
                MobclickAgent.c(SettingActivity.this, "tap_login");
                break;
            }
            case R.id.device_layout:
                // Connected: opens device settings with the last known battery level. Not
                // connected and logged in: opens the connection screen. Not logged in: opens login
                // and forwards this activity's own from_ac extra, which is -1 if absent.
                if (BleManager.getInstance().isConnected()) {
                    Intent intent = new Intent(SettingActivity.this, DeviceSettingActivity.class);
                    intent.putExtra("battery_info", batteryLevel);
                    startActivity(intent);
                } else {
                    if (app.isLoggedIn()) {
                        startActivity(new Intent(this, ConnectionActivity.class));
                    }else {
                        Intent intent = new Intent(SettingActivity.this, ThirdPartLoginActivity.class);
                        intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                        startActivity(intent);
                    }
                }
                MobclickAgent.c(SettingActivity.this, "tap_device");
                break;
            case R.id.advice_layout:
                MobclickAgent.c(SettingActivity.this, "tap_feedback");
                startActivity(new Intent(SettingActivity.this, AdviceActivity.class));
                break;
            case R.id.helper_layout:
                MobclickAgent.c(SettingActivity.this, "tap_tutorial");
                // Opens the guide page in the in-app browser, titled with the guide string.
                BrowserActivity.start(SettingActivity.this, "https://www.vendor.example/information-newslist-rowrite", getResources().getString(R.string.settings_rowrite_guide));
                MobclickAgent.c(SettingActivity.this, "tap_tutorial");
                break;
            case R.id.app_support_layout:
                startActivity(new Intent(this, SupportBrowser.class));
                MobclickAgent.c(SettingActivity.this, "tap_chat");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Re-reads every part of the screen, because the sub-screens opened from here can change
        // login, update or device state.
        super.onResume();
        refreshAppVersion();
        refreshDeviceUpdateState();
        refreshBattery();
        refreshUserInfo();
        refreshSupportRedPoint();
        queryThirdPartAccounts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing before adding keeps the listener from being held twice, since subscribeEvents
        // already added it in onCreate.
        app.removeAccountListener(bindingCallback);
        app.addAccountListener(bindingCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.removeAccountListener(bindingCallback);
    }

    /**
     * The badge shows when the cached update info reports hasNew. If no info is cached yet, it
     * falls back to the stored result of the last check. Example: null info with a last check of
     * true gives visible; cached info with hasNew false gives hidden, whatever the last check
     * said.
     */
    private void refreshAppVersion() {
        UpdateInfo updateInfo = UpdateManager.getInstance().getUpdateInfo();
        //更新app版本
        appUpdateText.setText("v" + AppGlobals.VERSION.getVersionName());
        if (((updateInfo != null) && (updateInfo.hasNew)) || ((updateInfo == null) && UpdateManager.getInstance()
                .getLastCheckHasNewVersion())) {
            updateRedPoint.setVisibility(View.VISIBLE);
        } else {
            updateRedPoint.setVisibility(View.GONE);
        }
    }

    /**
     * The badge needs a connection, cached firmware data, and a known device code lower than the
     * offered one. Example: offered 12 against a device at 10 is visible; a device code of 0 (no
     * info yet) is hidden.
     */
    private void refreshDeviceUpdateState() {
        if (!BleManager.getInstance().isConnected()) {//未连接
            deviceRedPoint.setVisibility(View.GONE);
        } else {
            DfuUpdateInfo updateInfo = DfuUpdateManager.getInstance().getUpdateInfo();
            if (updateInfo != null && updateInfo.data != null && updateInfo.data.versionCode > deviceVersionCode && deviceVersionCode != 0) {
                deviceRedPoint.setVisibility(View.VISIBLE);
            } else {
                deviceRedPoint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When connected, this only requests a reading 50 ms later; the battery subscriber updates the
     * icon when the event comes in.
     */
    private void refreshBattery() {
        if (!BleManager.getInstance().isConnected()) {//未连接
            deviceUpdateText.setText(R.string.settings_no_connect);
            deviceUpdateText.setVisibility(View.VISIBLE);
            deviceBatteryIcon.setVisibility(View.GONE);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleManager.getDrawingManager().getBatteryInfo();
                }
            }, 50L);
        }
    }

    /**
     * accountManager.refresh runs before getUserInfo so the values read below come from it.
     */
    private void refreshUserInfo() {
        accountManager.refresh();
        LogUtils.log("login_type",  PreferenceHelper.getDefault().get("login_type") +"");
        //判断是否已经登录，并显示用户基本信息
        UserInfo info = accountManager.getUserInfo();
        if (app.isLoggedIn()) {
            if (info != null) {
                //存在网络头像
                if (!TextUtils.isEmpty(info.headUrl)) {
                    Glide.with(this)
                            .load(info.headUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .d(R.drawable.logout_icon)
                            .j(R.drawable.logged_in)
                            .transform(new HeadIconTransformation(this))
                            .into(headIcon);
                } else {
                    headIcon.setImageResource(R.drawable.logged_in);
                }
                // A non-null phone or email stores binding status 2, but a null one does not clear
                // a value stored earlier.
                if (info.phone != null) {
                    PreferenceHelper.getDefault().put("status_of_bind_phone", 2);
                }
                if (info.email != null) {
                    PreferenceHelper.getDefault().put("status_of_bind_mail", 2);
                }
            }
            //显示昵称
            if (info != null && !TextUtils.isEmpty(info.nickname)) {
                nickNameText.setText(info.nickname);
            }

            loginButton.setVisibility(View.GONE);
            signatureText.setVisibility(View.GONE);
            accountMoreButton.setVisibility(View.VISIBLE);
            cloudCapacityLayout.setVisibility(View.VISIBLE);
            CloudManager cloudManager = (CloudManager) app.getManager(1);
            UserCloudCapacity capacity = cloudManager.getUserCloudCapacity();

            // The used size is wrapped in a font tag that Html.fromHtml renders in orange,
            // followed by a slash and the total size.
            String text = String.format(getResources().getString(R.string.cloud_storage_sync_content13),
                    "<font color='#ffb156'>" + CommonUtils.formatSize(capacity.usedSpace, null) + "</font>" +
                            "/" + CommonUtils.formatSize(capacity.totalSpace, "500MB"));
            cloudCapacityText.setText(Html.fromHtml(text));

            // The percentage is computed in double and then truncated. Example: 150 used of 500
            // gives 0.3 × 100 = 30. A total of 0 or less skips the division and leaves 0.
            int progress = 0;
            if (capacity.totalSpace > 0) {
                 progress = (int) ((0.0 + capacity.usedSpace) / capacity.totalSpace * 100);
            }
            cloudProgressBar.setMax(100);
            cloudProgressBar.setProgress(progress);
        } else {
            headIcon.setImageResource(R.drawable.logout_icon);
            // For a language string ending in "es", the login button takes a dimension from
            // resources in pixels.
            if (RegionUtils.getLanguage().endsWith("es")) {
                loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceHelper.getDimen(R.dimen.european_text_size));
            }
            loginButton.setVisibility(View.VISIBLE);
            accountMoreButton.setVisibility(View.GONE);
            nickNameText.setText(R.string.settings_unlogin_nickname);
            cloudCapacityLayout.setVisibility(View.GONE);
            signatureText.setVisibility(View.VISIBLE);
        }
    }

    private void refreshSupportRedPoint() {
        if (app.shouldShowSupportRedPoint()) {
            supportRedPoint.setVisibility(View.VISIBLE);
        } else {
            supportRedPoint.setVisibility(View.GONE);
        }
    }

    /**
     * The log lines only bracket the query call.
     */
    private void queryThirdPartAccounts() {
        LogUtils.log("status_of_bind_qq"," am.queryThirdPartAccountList start");
        accountManager.queryThirdPartAccountList();
        LogUtils.log("status_of_bind_qq"," am.queryThirdPartAccountList end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only user info is refreshed. setIntent is not called, so getIntent() in onClick still
        // returns the launching intent.
        refreshUserInfo();
    }

    /**
     * For each entry, source codes 1, 3, 4 and 5 pick the group of keys named wechat, qq, google
     * or facebook, and store status 2, the uid and the nickname there. Other sources and a null
     * list are ignored, and providers missing from the list keep whatever was stored before.
     */
    class ThirdPartBindingCallback extends AccountListener {
        @Override
        public void onThirdPartListQueried(int result, ArrayList<ThirdPartBindingInfo> bindingInfoList) {
            super.onThirdPartListQueried(result, bindingInfoList);
           LogUtils.log("status_of_bind_qq" , "" +bindingInfoList);
            if (bindingInfoList != null) {
                for(ThirdPartBindingInfo info : bindingInfoList){
                    switch(info.source){
                        case 1:
                            PreferenceHelper.getDefault().put("status_of_bind_wechat", 2);
                            PreferenceHelper.getDefault().put("uid_of_wechat", info.uid);
                            PreferenceHelper.getDefault().put("nickname_of_bind_wechat", info.nickname);
                            break;
                        case 3:
                            PreferenceHelper.getDefault().put("status_of_bind_qq",2);
                            PreferenceHelper.getDefault().put("uid_of_qq", info.uid);
                            PreferenceHelper.getDefault().put("nickname_of_bind_qq", info.nickname);
                            LogUtils.log("status_of_bind_qq" , "" +PreferenceHelper.getDefault().get("status_of_bind_qq"));
                            break;
                        case 4:
                            PreferenceHelper.getDefault().put("status_of_bind_google",2);
                            PreferenceHelper.getDefault().put("uid_of_google", info.uid);
                            PreferenceHelper.getDefault().put("nickname_of_bind_google", info.nickname);
                            break;
                        case 5:
                            PreferenceHelper.getDefault().put("status_of_bind_facebook",2);
                            PreferenceHelper.getDefault().put("uid_of_facebook", info.uid);
                            PreferenceHelper.getDefault().put("nickname_of_bind_facebook", info.nickname);
                            break;
                    }
                }
            }
        }
    }

}
