/*
 * Shows a connected drawing device's settings and links to the screens that change them. The rows
 * cover battery, firmware version with an update badge, storage use, device name, and owner or
 * connection mode. Device data arrives as bus events handled on the main thread, and each handler
 * fills its rows and then requests the next item: battery leads to a device-info request, and
 * device info leads to a storage request. onCreate and onResume call refreshConnectState before
 * refreshSecurityUi, because the latter uses the manager the former assigns. Disconnect events
 * reset the rows to no-connect or empty text, and device actions first pass a throttled connection
 * check.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;
import app.data.model.RxBus;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.DfuUpdateInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import com.calnefen.rydrawing.ble.event.BatteryEvent;
import com.calnefen.rydrawing.ble.event.ClearSuccessEvent;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.ble.event.StorageInfoEvent;

import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class DeviceSettingActivity extends BleBaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceSetting";
    /**
     * Request code for the rename screen; onActivityResult only reads the "custom_dev_name" extra
     * when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_RENAME = 101;

    private TextView batteryTv;
    private ImageView batteryIv;

    private TextView bindDevNameTv;
    private TextView customDevNameTv;

    private TextView clearPageTv;
    private ImageView dfuRedPoint;
    private ImageView dfuArrow;
    private TextView dfuTv;

    private BleManager bleManager;
    private RyDrawingManager rydrawingManager;

    /**
     * The four LegacyRxBus observables are detached in onResumeCheck and added back in
     * onResumeExtra. deviceStatusSub comes from RxBus instead and is bound to the DESTROY event.
     */
    private Observable<BatteryEvent> batterySub;
    private Observable<DeviceInfoEvent> deviceInfoSub;
    private Observable<StorageInfoEvent> storageInfoSub;
    private Observable<ClearSuccessEvent> clearSuccessSub;
    private Observable<DeviceStateEvent> deviceStatusSub;

    private boolean firstResume = true;
    /**
     * Millisecond time of the last no-connection toast. It starts at 0, so the first disconnected
     * check always shows a toast.
     */
    private long lastToastTime;
    /**
     * Set from each DeviceInfoEvent. It stays 0 until the first one arrives, and updateDfuRedPoint
     * shows no badge while it is 0.
     */
    private int firmwareVersionCode;

    /**
     * Last device info received; onClick passes its version to the update screen, or "" while it
     * is still null.
     */
    private DeviceInfoEvent deviceInfo;
    /**
     * Only replaced by default-priority storage reports. While null, the clear row skips its
     * "nothing to clear" check.
     */
    private StorageInfoEvent storageInfo;

    private ImageView cancelBtn;
    private View dfuLayout;
    private View rebindLayout;
    private View clearLayout;
    private View ownerLayout;

    /**
     * Battery level from the "battery_info" extra, -1 when absent. A value from 0 to 100 is shown
     * once and then reset to -1.
     */
    private int pendingBatteryLevel;

    /**
     * Progress dialog shown after the clear is confirmed and dismissed by the ClearSuccessEvent
     * handler. A new one replaces it on each clear.
     */
    private CommonDialog.CustomProgressDialog clearDialog;
    private View renameLayout;
    private View resetPwdLayout;
    private TextView connectModeTv;
    private View switchModeLayout;
    /**
     * Full, unabbreviated display name. It is sent to the rename screen and replaced by that
     * screen's result.
     */
    private String deviceName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_device_setting);
        initViews();
        subscribeEvents();
        // Read before refreshConnectState, but on launch the first connected call only clears
        // firstResume. The pending level is therefore shown by the call in onResume.
        pendingBatteryLevel = getIntent().getIntExtra("battery_info", -1);
        // Must follow refreshConnectState, which assigns the rydrawingManager this method
        // dereferences.
        refreshConnectState();
        refreshSecurityUi();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, for example after the rename or mode screens.
        // The helpers named ...Disconnected change views only while the device is not connected.
        refreshConnectState();
        updateDfuRedPoint();
        updateBatteryDisconnected();
        clearDeviceNameIfDisconnected();
        clearPageTextIfDisconnected();
        refreshSecurityUi();
    }

    /**
     * Pairs with onResumeExtra, which adds the same four observables back. The device-state stream
     * is not touched here because its lifetime is tied to DESTROY.
     */
    @Override protected void onResumeCheck() {
        LegacyRxBus.getInstance().unregister(BatteryEvent.class, batterySub);
        LegacyRxBus.getInstance().unregister(DeviceInfoEvent.class, deviceInfoSub);
        LegacyRxBus.getInstance().unregister(StorageInfoEvent.class, storageInfoSub);
        LegacyRxBus.getInstance().unregister(ClearSuccessEvent.class, clearSuccessSub);
    }

    @Override protected void onResumeExtra() {
        LegacyRxBus.getInstance().addSubject(BatteryEvent.class, batterySub);
        LegacyRxBus.getInstance().addSubject(DeviceInfoEvent.class, deviceInfoSub);
        LegacyRxBus.getInstance().addSubject(StorageInfoEvent.class, storageInfoSub);
        LegacyRxBus.getInstance().addSubject(ClearSuccessEvent.class, clearSuccessSub);
    }

    /**
     * The first call while connected only clears firstResume. onCreate and onResume both call this
     * on launch, so the device is asked once, not twice. If the device is disconnected,
     * refreshConnectState clears the flag, so the next connected call asks the device.
     */
    private void refreshBatteryInfo() {
        if (firstResume) {
            firstResume = false;
        } else {
            // A level from 0 to 100 is shown without asking the device and is then reset, so later
            // calls ask again. The chain skips straight to the device-description request that the
            // battery handler would otherwise have made next.
            if (pendingBatteryLevel >= 0 && pendingBatteryLevel <= 100) {
                batteryTv.setVisibility(View.GONE);
                showBatteryLevel(pendingBatteryLevel);
                pendingBatteryLevel = -1;
                bleManager.getDrawingManager().getDeviceDescInfo();
            } else {
                // The resulting BatteryEvent handler shows the level and continues the chain with
                // the device-description request.
                bleManager.getDrawingManager().getBatteryInfo();
            }
        }
    }

    /**
     * CommonUtils maps the level to a drawable. Callers hide batteryTv themselves, so the text and
     * the icon are not shown together.
     */
    private void showBatteryLevel(int batteryLevel) {
        batteryIv.setVisibility(View.VISIBLE);
        int batteryRes = CommonUtils.getBatteryIconRes(batteryLevel);
        batteryIv.setBackgroundResource(batteryRes);
    }

    /**
     * refreshSecurityUi passes true only for connection mode 0x00, so mode 0x02 shows the
     * public-mode title.
     */
    private void setConnectModeText(boolean privateConnectMode) {
        this.connectModeTv.setText(
                privateConnectMode ? R.string.app_settings_private_mode_title :
                        R.string.app_settings_public_mode_title);
    }

    private void setOwnerVisible(boolean visible) {
        ownerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showClearDialog() {
        clearDialog = new CommonDialog.CustomProgressDialog(this, true);
        clearDialog.setMessage(getString(R.string.board_settings_clear_now));
        clearDialog.show();
    }

    /**
     * Controls the reset-password row, which refreshSecurityUi shows only for devices in master
     * mode.
     */
    private void setMasterVisible(boolean visible) {
        this.resetPwdLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showClearConfirm() {
        new CommonDialog.Builder(this).setTitle(
                R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.board_settings_alert_clear_mesg)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    // The device is told to remove all pages before the progress dialog appears.
                    // The dialog stays up until a ClearSuccessEvent arrives.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BleManager.getInstance().getDrawingManager().removeAllPage();
                        showClearDialog();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void dismissClearDialog() {
        // clearDialog is null when no clear has been started on this screen.
        if (clearDialog == null) {
            return;
        }
        clearDialog.dismiss();
    }

    private String abbreviateName(String name) {
        if (name == null) {
            return name;
        }
        // 最长显示10个字符
        if (name.length() > 10) {
            StringBuilder sb = new StringBuilder(name.substring(0, 10));
            sb.append("..");
            return sb.toString();
        }
        return name;
    }

    private void refreshConnectState() {
        // Re-reads the BleManager singleton and its drawing manager on each call, so later calls
        // use the current instances.
        bleManager = BleManager.getInstance();
        rydrawingManager = bleManager.getDrawingManager();
        if (bleManager.isConnected()) {
            // 已连接
            refreshBatteryInfo();
        } else {
            // 未连接
            firstResume = false;
            dfuTv.setText(R.string.settings_no_connect);
            batteryTv.setVisibility(View.VISIBLE);
            batteryTv.setText(R.string.settings_no_connect);
            clearPageTv.setText(R.string.settings_no_connect);
            customDevNameTv.setText(R.string.settings_no_connect);
            connectModeTv.setText(R.string.settings_no_connect);
        }
    }

    private void refreshDeviceName() {
        // Without a connected device nothing is written, so both name rows keep their previous
        // text.
        BleDevice bleDevice = BleManager.getInstance().getConnectedBleDevice();
        if (bleDevice != null) {
            deviceName = bleDevice.getDisplayName();
            customDevNameTv.setText(abbreviateName(deviceName));
            bindDevNameTv.setText(bleDevice.getDisplayName());
        }
    }

    /**
     * Must run after initViews because every handler writes to views. All handlers observe on the
     * main thread.
     */
    private void subscribeEvents() {
        // 电量订阅
        batterySub = LegacyRxBus.getInstance().register(BatteryEvent.class);
        batterySub.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BatteryEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull BatteryEvent batteryEvent)
                            throws Exception {
                        // Priority 10000 is the only value whose reported level is shown. Any other
                        // priority shows the icon for 100.
                        if (batteryEvent.priority == ResultBase.DEFAULT_PRIORITY) {
                            batteryTv.setVisibility(View.GONE);
                            showBatteryLevel(batteryEvent.level);
                        } else {
                            batteryTv.setVisibility(View.GONE);
                            showBatteryLevel(100);
                        }
                        // Requests the device description next; the DeviceInfoEvent handler below
                        // continues from there.
                        bleManager.getDrawingManager().getDeviceDescInfo();
                    }
                });

        //版本信息订阅
        deviceInfoSub = LegacyRxBus.getInstance().register(DeviceInfoEvent.class);
        deviceInfoSub.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceInfoEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull
                            DeviceInfoEvent deviceInfoEvent) throws Exception {
                        // Kept so a tap on the firmware row can pass this version to the update
                        // screen.
                        deviceInfo = deviceInfoEvent;
                        if (!
                                TextUtils.isEmpty(
                                deviceInfoEvent.version)) {// 获取设备信息后，判断是否需升级
                            // A version "1.0.5" is shown as "v1.0.5"; an empty version leaves the
                            // row's previous text.
                            dfuTv.setText("v" + deviceInfoEvent.version);
                        }

                        BleDevice bleDevice =
                                bleManager.getConnectedBleDevice();
                        // This local shadows the deviceName field and holds getName, not the
                        // display name, for the update check. The field is left unchanged here.
                        String deviceName = "";
                        if (bleDevice != null) {
                            deviceName = bleDevice.getName();
                        }

                        String devName = bleDevice != null ? bleDevice.getDisplayName()
                                : deviceInfoEvent.deviceName;
                        bindDevNameTv.setText(devName);
                        // Stored before updateDfuRedPoint runs, because the badge compares the
                        // update's versionCode with this value.
                        firmwareVersionCode = deviceInfoEvent.firmwareVersionCode;
                        // A cached result with returnCode 0 is reused without a new check.
                        // Otherwise DfuUpdateManager checks again, and the badge is refreshed only
                        // when that result's returnCode is 0.
                        if (DfuUpdateManager.getInstance().getUpdateInfo() != null
                                && DfuUpdateManager.getInstance().getUpdateInfo().returnCode == 0) {
                            updateDfuRedPoint();
                        } else {
                            DfuUpdateManager.getInstance()
                                    .checkUpdate(deviceInfoEvent.version, firmwareVersionCode,
                                            deviceInfoEvent.hardwareVersion, deviceName,
                                            new DfuUpdateManager.OnCheckUpdateListener() {
                                                @Override
                                                public void onCheckComplete(
                                                        DfuUpdateInfo updateInfo) {
                                                    if (updateInfo.returnCode == 0) {
                                                        updateDfuRedPoint();
                                                    }
                                                }
                                            });
                        }
                        // Last step of the chain; the StorageInfoEvent handler fills clearPageTv.
                        bleManager.getDrawingManager().getDeviceStorageInfo();
                    }
                });

        // Bound until DESTROY. Events that arrive while the screen is not resumed are dropped,
        // because onResume rebuilds the same views anyway.
        deviceStatusSub = RxBus.getInstance().toObservable(DeviceStateEvent.class);
        deviceStatusSub.compose(this.<DeviceStateEvent>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceStateEvent>() {
                    @Override public void accept(@io.reactivex.annotations.NonNull
                            DeviceStateEvent rxChangeEventType)
                            throws Exception {
                        if (!isResumed()) return;
                        // Only type 0 with state 0 or 2 triggers a refresh. The clear helpers
                        // check isConnected themselves and do nothing while the device is still
                        // connected.
                        if (rxChangeEventType.type == 0
                                && (rxChangeEventType.state == 0
                                || rxChangeEventType.state
                                == 2)) {
                            updateDfuRedPoint();
                            updateBatteryDisconnected();
                            clearDeviceNameIfDisconnected();
                            clearPageTextIfDisconnected();
                            clearCustomNameIfDisconnected();
                            clearConnectModeIfDisconnected();
                            // Runs last: when disconnected it rewrites the no-connect texts, and
                            // when connected it starts the battery request again.
                            refreshConnectState();
                        }
                    }
                });

        // 内存信息订阅
        storageInfoSub = LegacyRxBus.getInstance().register(StorageInfoEvent.class);
        storageInfoSub.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StorageInfoEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull
                            StorageInfoEvent storageInfoEvent) throws Exception {
                        // storageInfo is only replaced on priority 10000, so the clear click's
                        // "nothing to clear" check uses the last successful report. The second
                        // arguments of formatSize are the texts used as fallbacks.
                        if (storageInfoEvent.priority == ResultBase.DEFAULT_PRIORITY) {
                            storageInfo = storageInfoEvent;
                            clearPageTv.setText(CommonUtils.formatSize(storageInfoEvent.usedSpace,
                                    "0k")
                                    + "/"
                                    + CommonUtils.formatSize(storageInfoEvent.totalSpace, "16M"));
                        } else {
                            // Non-default priority shows the fixed "0k/16M" text without updating
                            // storageInfo.
                            clearPageTv.setText("0k/16M");
                        }
                    }
                });

        // 清空结果订阅
        clearSuccessSub = LegacyRxBus.getInstance().register(ClearSuccessEvent.class);
        clearSuccessSub.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ClearSuccessEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull
                            ClearSuccessEvent clearSuccessEvent) throws Exception {
                        dismissClearDialog();
                        ToastUtil.makeToastFromResource(DeviceSettingActivity.this,
                                R.string.board_settings_clear_success, Toast.LENGTH_SHORT).show();
                        // Asks for storage again so the row and storageInfo reflect the cleared
                        // storage, provided the new report has default priority.
                        BleManager.getInstance().getDrawingManager().getDeviceStorageInfo();
                    }
                });
    }

    private void refreshSecurityUi() {
        // Without security-connection support the owner row is hidden and only the name is
        // refreshed.
        if (rydrawingManager.doesSupportSecurityConnection()) {
            refreshDeviceName();
            BleDevice bleDevice = BleManager.getInstance().getConnectedBleDevice();
            if (bleDevice != null) {
                int currentConnectMode =
                        bleDevice.getConnMode(true, bleManager.isConnected());
                // Owner rows appear for modes 0x00 and 0x02. With no connected device,
                // setOwnerVisible is not called, so the owner row keeps its previous visibility.
                boolean isOwnerMode = currentConnectMode == 0x00
                        || currentConnectMode
                        == 0x02;
                setOwnerVisible(isOwnerMode);
                if (isOwnerMode) {
                    boolean isMasterMode = bleDevice.isMasterMode();
                    setMasterVisible(isMasterMode);

                    int connMode = bleDevice.getConnMode(true, bleManager.isConnected());
                    setConnectModeText(connMode == 0x00);
                }
            }
        } else {
            setOwnerVisible(false);
            refreshDeviceName();
        }
    }

    private void initViews() {
        cancelBtn = (ImageView) findViewById(R.id.back_btn);
        cancelBtn.setOnClickListener(this);

        batteryTv = (TextView) findViewById(R.id.battery_tv);
        batteryIv = (ImageView) findViewById(R.id.battery_iv);

        dfuTv = (TextView) findViewById(R.id.dfu_tv);
        dfuLayout = findViewById(R.id.dfu_layout);
        dfuLayout.setOnClickListener(this);

        rebindLayout = findViewById(R.id.rebind_layout);
        rebindLayout.setOnClickListener(this);

        dfuRedPoint = (ImageView) findViewById(R.id.dfu_red_point);

        dfuArrow = (ImageView) findViewById(R.id.dfu_arrow);

        clearLayout = findViewById(R.id.clear_layout);
        clearLayout.setOnClickListener(this);
        clearPageTv = (TextView) findViewById(R.id.clear_page_tv);

        bindDevNameTv = (TextView) findViewById(R.id.bind_dev_name);

        ownerLayout = findViewById(R.id.ll_dev_owner);

        renameLayout = findViewById(R.id.rename_layout);
        renameLayout.setOnClickListener(this);

        customDevNameTv = (TextView) findViewById(R.id.custom_dev_name);

        resetPwdLayout = findViewById(R.id.reset_pwd_layout);
        resetPwdLayout.setOnClickListener(this);

        switchModeLayout = findViewById(R.id.switch_mode_layout);
        switchModeLayout.setOnClickListener(this);

        connectModeTv = (TextView) findViewById(R.id.connect_mode);
    }

    /**
     * Returns true when the device is NOT connected, and callers return early on true. Toasts are
     * throttled: taps at 0 ms and 1500 ms show one toast, and a tap at 2100 ms shows another
     * because 2100 minus 0 is over 2000.
     */
    private boolean checkConnected() {
        boolean disconnected = !BleManager.getInstance().isConnected();
        if (disconnected) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastToastTime > 2000L) {
                lastToastTime = currentTime;
                ToastUtil.makeToastFromResource(this, R.string.notelist_device_no_connect_tips,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return disconnected;
    }

    private void updateBatteryDisconnected() {
        if (!BleManager.getInstance().isConnected()) {
            batteryTv.setVisibility(View.VISIBLE);
            batteryTv.setText(R.string.settings_no_connect);
            batteryIv.setVisibility(View.GONE);
        }
    }

    private void clearDeviceNameIfDisconnected() {
        if (!BleManager.getInstance().isConnected()) {
            bindDevNameTv.setText("");
        }
    }

    private void clearPageTextIfDisconnected() {
        if (!BleManager.getInstance().isConnected()) {
            clearPageTv.setText("");
        }
    }

    private void clearConnectModeIfDisconnected() {
        if (!BleManager.getInstance().isConnected()) {
            connectModeTv.setText(R.string.settings_no_connect);
        }
    }

    private void clearCustomNameIfDisconnected() {
        if (!BleManager.getInstance().isConnected()) {
            customDevNameTv.setText(R.string.settings_no_connect);
        }
    }

    private void updateDfuRedPoint() {
        if (!BleManager.getInstance().isConnected()) {
            dfuTv.setText(R.string.settings_no_connect);
            dfuRedPoint.setVisibility(View.GONE);
        } else {
            DfuUpdateInfo updateInfo = DfuUpdateManager.getInstance().getUpdateInfo();
            // The badge shows only when connected and a newer update exists for known firmware.
            // For example, an update versionCode of 106 against firmware 105 shows it, while
            // firmware 0 (no device info yet) hides it.
            if (updateInfo != null
                    && updateInfo.data != null
                    && updateInfo.data.versionCode > firmwareVersionCode
                    && firmwareVersionCode != 0) {
                dfuRedPoint.setVisibility(View.VISIBLE);
            } else {
                dfuRedPoint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_RENAME) {
                // The full name goes to the bind row and the field; only the custom row shows the
                // abbreviated form.
                final String name = data.getStringExtra("custom_dev_name");
                this.deviceName = name;
                customDevNameTv.setText(abbreviateName(name));
                bindDevNameTv.setText(name);
            }
        } else {
            LogUtils.debug(TAG, "canceled or other exception!");
        }
    }

    /**
     * Dispatches on the view id. Every row except back and rebind requires a connection.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.dfu_layout) {
            if (checkConnected()) {
                return;
            }
            if (NetworkUtils.isNetworkAvailable(this)) {
                // Opens the update screen only with a network; the version is "" while no device
                // info has arrived.
                UpdateActivity.startForDfuUpdate(this, deviceInfo != null ? deviceInfo.version
                        : "");
            } else {
                ToastUtil.makeToastFromText(DeviceSettingActivity.this,
                        getResources().getString(R.string.system_msg_no_network),
                        Toast.LENGTH_SHORT).show();
            }

            // Logged whenever the device is connected, whether or not a network was available.
            MobclickAgent.onEvent(this, "tap_firmware_update");
        } else if (v.getId() == R.id.rebind_layout) {
            // Opens the connection screen in rebind mode without checking the current connection.
            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.putExtra("is_rebind", true);
            startActivity(intent);
            MobclickAgent.onEvent(this, "tap_replce_bonded_device");
        } else if (v.getId() == R.id.clear_layout) {
            if (checkConnected()) {
                return;
            }
            // Only a known report of 0 used space stops here. With storageInfo still null, the
            // confirmation dialog is shown anyway.
            if (storageInfo != null && storageInfo.usedSpace == 0) {
                ToastUtil.makeToastFromResource(this,
                        R.string.board_settings_no_clear_content,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            showClearConfirm();
            MobclickAgent.onEvent(this, "tap_clear_store");
        } else if (v.getId() == R.id.rename_layout) {
            if (checkConnected()) {
                return;
            }
            MobclickAgent.onEvent(this, "tap_device_name");
            Intent intent = new Intent(this, ChangeDevNameActivity.class);
            // Sends the full name, not the abbreviated text, so the rename screen starts from the
            // real value.
            intent.putExtra("custom_dev_name", this.deviceName);
            startActivityForResult(intent, REQUEST_RENAME);
        } else if (v.getId() == R.id.reset_pwd_layout) {
            if (checkConnected()) {
                return;
            }
            MobclickAgent.onEvent(this, "tap_change_band_device_psd");
            VerifyDevPwdActivity.start(this, 0);
        } else if (v.getId() == R.id.switch_mode_layout) {
            if (checkConnected()) {
                return;
            }
            MobclickAgent.onEvent(this, "tap_connection_mode");
            ChooseDeviceModeActivity.start(this, 0);
        }
    }
}
