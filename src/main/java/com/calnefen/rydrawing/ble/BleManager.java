/*
 * Wraps one RyDrawingManager for the whole app. The constructor registers the library's service,
 * scan, business, push and security listeners, and each callback becomes an event on RxBus
 * (connection state) or LegacyRxBus (scan, battery, device info, storage, bind results, clears).
 * Page sync runs as a chain: startPageSync requests page 0, and each page reply saves a note and
 * requests the next index until pageCount is reached, while progressListener adds up byte progress
 * in receivedSize. syncPages ties that chain to a progress dialog and a SyncStateListener.
 * Connection changes reset the working mode, the sync counters, the sync listener and the warning
 * timestamps that BlePushEventListener reads, and initialize must run before getInstance.
 */
package com.calnefen.rydrawing.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.interfaces.ISecurityConnListener;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.model.NoteManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;

import com.calnefen.rydrawing.ble.event.BatteryEvent;
import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.ClearSuccessEvent;
import com.calnefen.rydrawing.ble.event.DeviceEvent;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.ble.event.StorageInfoEvent;

import app.data.model.LegacyRxBus;
import app.data.model.RxBus;

public class BleManager {
    public static final String TAG = "BleManager";
    private static final long NOTIFY_INTERVAL_MS = 30 * 60 * 1000;

    public static final int MAX_CONNECT_RETRY = 18;

    private RyDrawingManager drawingManager;
    private Context appContext;

    /**
     * Volatile so the double-checked locking in initialize never hands another thread a partly
     * built object; it stays null until initialize runs, and getInstance throws until then.
     */
    private volatile static BleManager instance;

    public interface SyncStateListener {
        void onSyncStart();

        void onSyncDone();

        void onSyncCancelled();

        void onSyncError();
    }

    /**
     * Times of the last storage-low, storage-full and low-power toasts. BlePushEventListener reads
     * and writes them to show each warning at most once per 30 minutes, and a value of zero lets
     * the next warning show at once.
     */
    long lastLowPowerTime;
    long lastOutOfDiskTime;
    long lastDiskFullTime;

    private CommonDialog.CustomProgressDialog syncDialog;
    /**
     * Set to true on every connected state. On disconnect it decides whether the disconnect toast
     * shows, and for boards with security connection disconnectDevice overwrites it first.
     */
    private boolean wasConnected;
    /**
     * Last mode the board reported through the two mode callbacks. isOfflineMode treats 0 as
     * offline, and resetState puts it back to 1.
     */
    private int workingMode = 1;

    /**
     * Receiver of the running page sync. While it is null, page replies are dropped and
     * progressListener does not add to receivedSize.
     */
    SyncListener syncListener;
    private SyncStateListener syncStateListener;

    /**
     * Only stored and returned here; setAutoConnect and rebindConnectedDevice change it.
     */
    private boolean autoConnect = true;
    // 总共同步页数
    int pageCount;
    // 已经同步页数
    int syncedPages;
    // 总共需要同步byte大小
    int totalSize;
    // 已经同步byte大小
    int receivedSize;
    /**
     * Pages the board holds, from the page-count reply that comes with each storage reply; it goes
     * out as StorageInfoEvent.pageCount.
     */
    int storedPageCount;

    public interface SyncListener {
        void onSyncStarted();

        void onSyncFinished();

        void onDataProgress(long receivedSize, long totalLength);

        void onPageProgress(int index, int total);

        void onPageError(int pageIndex, int pageTotal, int pageTotalSize);
    }

    /**
     * Turns per-page byte progress from the library into progress over the whole sync.
     * receivedSize holds the bytes of the pages already finished, and the current page's progress
     * is added to it. With pages of 100 and 200 bytes (totalSize 300), 50 bytes into the second
     * page reports 150/300.
     */
    IConnectionManager.OnProgressChangeListener progressListener = new IConnectionManager.OnProgressChangeListener() {
        @Override
        public void onProgressChange(int progress) {

        }

        @Override
        public void onProgressChange(int progress, int totalLength) {
            if (syncListener != null) {
                syncListener.onDataProgress(receivedSize + progress, totalSize);
                // A page counts as finished only when progress equals its length. Only then is its
                // length added to receivedSize, so the next page's progress starts from there.
                if (progress == totalLength) {
                    receivedSize += totalLength;

                    LogUtils.debug(TAG, "onProgressChange: totalLength = " + totalLength);
                }
            }
        }

        @Override
        public void canceled() {
        }
    };

    /**
     * Throws instead of creating the instance, because creation happens only in initialize.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls return the same object and ignore their
     * argument.
     */
    public static BleManager initialize(Context context) {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when the device has no Bluetooth adapter; otherwise it returns what
     * BluetoothAdapter.enable reports.
     */
    public static boolean enableBluetooth() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            return defaultAdapter.enable();
        }
        return false;
    }

    /**
     * Initializes the library with the application context from AppGlobals and registers every
     * listener once, so all callbacks below report through this single manager.
     */
    private BleManager(Context context) {
        appContext = AppGlobals.getAppContext();
        drawingManager = RyDrawingManager.getInstance();
        drawingManager.init(appContext);
        drawingManager.setRyDrawingServiceConnectionListener(new IDrawingServiceConnectionListener() {

            // Connection errors go out as type 1 events on RxBus, where the state subscribers
            // listen, with the error code in priority; -1 marks timeouts and devices not found.
            // Unlike state changes, they do not pass through handleConnectionStateChange.
            private void handleConnectError(int code) {
                // type 1: connection error
                DeviceStateEvent event = new DeviceStateEvent(1);
                event.priority = code;
                RxBus.getInstance().post(event);
                resetLastNoticeTimes();
            }

            @Override
            public void onConnectDeviceByNameTimeout(String deviceName) {
                LogUtils.error(TAG, "onConnectDeviceByNameTimeout :" + deviceName);
                handleConnectError(-1);
            }

            @Override
            public void onDrawingServiceConnectError(int errorCode) {
                LogUtils.error(TAG, "onDrawingServiceConnectError: errorCode = " + errorCode);
                handleConnectError(errorCode);
            }

            @Override
            public void onDrawingServiceNotFoundError() {
                LogUtils.error(TAG, "onDrawingServiceNotFoundError :");
                handleConnectError(-1);
            }

            // Each state change is posted on RxBus and also handled here by
            // handleConnectionStateChange. It clears the warning timestamps too, so a board that
            // reconnects can show its warnings again at once.
            @Override
            public void onDrawingServiceStateChange(int detail, int state) {
                DeviceStateEvent event = new DeviceStateEvent();
                // type 0: connection state change
                event.type = 0;
                event.state = state;
                event.detail = detail;
                RxBus.getInstance().post(event);
                handleConnectionStateChange(event);
                resetLastNoticeTimes();
            }

            @Override
            public void onNoDeviceFoundByMacError(String mac) {
                LogUtils.error(TAG, "onNoDeviceFoundByMacError :");
                handleConnectError(-1);
            }
        });
        // Scan callbacks become DeviceEvent posts on LegacyRxBus, with type 1 for scan start, 2
        // for scan end, 3 for a device found and 4 for a Bluetooth connection state.
        drawingManager.setLeScanListener(new IScanListener() {
            @Override
            public void onBluetoothConnectionStateChange(int value, int state) {
                DeviceEvent event = new DeviceEvent(4);
                event.state = state;
                event.primaryValue = value;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Devices with a null or empty name are dropped before posting, so subscribers
                // only see named devices.
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                DeviceEvent event = new DeviceEvent(3);
                event.device = device;
                event.primaryValue = rssi;
                event.secondaryValue = scanRecord;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onLeScanEnd() {
                DeviceEvent event = new DeviceEvent(2);
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onLeScanStart() {
                DeviceEvent event = new DeviceEvent(1);
                LegacyRxBus.getInstance().post(event);
            }
        });
        // Most business replies are ignored. The others record workingMode, post battery, device
        // info, storage or clear events on LegacyRxBus, or drive the page sync chain.
        drawingManager.setDrawingBusinessListener(new IDrawingBusinessListener() {

            @Override
            public void onCancelSyncFileResponse(int priority, int result) {

            }

            @Override
            public void onChangeToSleepModeResponse(int priority) {

            }

            @Override
            public void onClearCurrentPageDataResponse(int priority, int result) {

            }

            @Override
            public void onCreateNewPageResponse(int priority, int result) {

            }

            @Override
            public void onDrawingWorkModeChange(int priority, int mode) {
                workingMode = mode;
                LogUtils.debug(TAG, "onDrawingWorkModeChange = " + mode);
            }

            @Override
            public void onFormatFlashResponse(int priority) {

            }

            @Override
            public void onGetBatteryInfoResponse(int priority, int percent, int isCharge) {
                BatteryEvent batteryEvent = new BatteryEvent();
                batteryEvent.priority = priority;
                batteryEvent.level = percent;
                // isCharge becomes a boolean that is true only for the value 1.
                batteryEvent.charging = isCharge == 1;

                LegacyRxBus.getInstance().post(batteryEvent);
            }

            @Override
            public void onGetDataTransTypeResponse(int priority, int type) {

            }

            @Override
            public void onGetDeviceNameResponse(int priority, String name) {

            }

            @Override
            public void onGetDeviceVersionResponse(int priority, String deviceId, String deviceVersion, int deviceType, int hardwareRevision) {
                DeviceInfoEvent deviceInfoEvent = new DeviceInfoEvent();
                deviceInfoEvent.priority = priority;
                // The device id is cut to its first 13 characters; null, empty or shorter ids pass
                // through unchanged.
                deviceInfoEvent.deviceName = (!TextUtils.isEmpty(deviceId) && deviceId.length() > 13)
                        ? deviceId.substring(0, 13) : deviceId;
                deviceInfoEvent.version = deviceVersion;
                // "1.2.3" as 0x010203, the firmware version code the update check compares.
                deviceInfoEvent.firmwareVersionCode = CommonUtils.versionToCode(deviceVersion);
                deviceInfoEvent.hardwareVersion = deviceType;
                deviceInfoEvent.protocolVersion = hardwareRevision;

                LegacyRxBus.getInstance().post(deviceInfoEvent);
            }

            @Override
            public void onGetDeviceWorkingModeResponse(int priority, int mode) {
                workingMode = mode;
                LogUtils.debug(TAG, "onGetDeviceWorkingModeResponse = " + mode);
            }

            // Each reply carries one page, and priority 0 is the path that saves it. For pageCount
            // 3, index 0 and index 1 each save a note and request the next index. Index 2 saves
            // the last note, resets progress, clears the board and calls onSyncFinished.
            @Override
            public void onGetPageDataResponse(int priority, byte[] bytes, int i, int pageTotalSize) {
                if (AppConfig.isDebugMode()) {
                    LogUtils.error("onGetPageDataResponse", "pageIndex = " + i);
                }
                // Replies that arrive with no active sync, for example after destroy or a
                // disconnect reset, are dropped, and no further page is requested.
                if (syncListener == null) {
                    return;
                }
                syncListener.onPageProgress(i, pageCount);
                if (priority == 0) {
                    // Importance is read from the library for this index before the note is saved,
                    // and it is passed to NoteManager with the page bytes.
                    boolean important = drawingManager.isPageImportant(i);
                    LogUtils.info(TAG, "index = " + i + ", important = " + important);
                    if (i < pageCount - 1) { //继续同步
                        NoteManager.getInstance().createNote(bytes, important);
                        drawingManager.syncPageData(i + 1, progressListener);
                    } else {
                        NoteManager.getInstance().createNote(bytes, important);
                        // Counters are reset before onSyncFinished on this path, so the listener
                        // already sees pageCount as 0.
                        resetSyncProgress();
                        //同步完成
                        if (AppConfig.isDebugMode()) {
                            if (AppConfig.isDataAgreementAccepted()) {
                                drawingManager.removeAllPage();
                            }
                        } else {
                            drawingManager.removeAllPage();
                        }
                        BleManager.this.syncListener.onSyncFinished();
                    }
                } else {
                    // Non-zero priority: no note is made for this page and the chain goes on with
                    // the next index. onPageError fires only for pages before the last one.
                    if (i < pageCount - 1) { //继续同步
                        syncListener.onPageError(i, pageCount, totalSize);
                        drawingManager.syncPageData(i + 1, progressListener);
                    } else {
                        //同步完成
                        BleManager.this.syncListener.onSyncFinished();
                        // Here counters are reset after onSyncFinished, the reverse of the success
                        // path. A failed last page does not call onPageError, and the board pages
                        // are still removed.
                        resetSyncProgress();
                        if (AppConfig.isDebugMode()) {
                            if (AppConfig.isDataAgreementAccepted()) {
                                drawingManager.removeAllPage();
                            }
                        } else {
                            drawingManager.removeAllPage();
                        }
                    }
                }
            }

            @Override
            public void onGetPageSizeResponse(int priority, int index, int pageCount) {
                // Any priority other than 10000 stores 0, so the next StorageInfoEvent reports no
                // pages.
                storedPageCount = priority == 10000 ? pageCount : 0;
            }

            @Override
            public void onGetStorageInfoResponse(int priority, int space, int freeSpace, int usedSpace) {
                StorageInfoEvent storageInfoEvent = new StorageInfoEvent();
                storageInfoEvent.priority = priority;
                storageInfoEvent.totalSpace = space;
                storageInfoEvent.freeSpace = freeSpace;
                storageInfoEvent.usedSpace = usedSpace;
                // Uses whatever the last page-count reply stored; before any such reply this is 0.
                storageInfoEvent.pageCount = storedPageCount;

                LegacyRxBus.getInstance().post(storageInfoEvent);
            }

            @Override
            public void onRemoveAllPageResponse(int priority) {
                ClearSuccessEvent clearSuccessEvent = new ClearSuccessEvent();
                clearSuccessEvent.priority = priority;
                clearSuccessEvent.type = 1;

                LegacyRxBus.getInstance().post(clearSuccessEvent);
            }

            @Override
            public void onRemovePageResponse(int priority, int status) {

            }

            @Override
            public void onSetDeviceNameResponse(int priority, String name) {

            }

            @Override
            public void onSwitchDFUModeResponse(int priority) {

            }
        });

        drawingManager.setPushEventListener(new BlePushEventListener(this));
        // Security replies become BleEvent posts on LegacyRxBus, with one type number for each
        // request. Most of them also update the connected BleDevice's connection mode and the
        // saved bound address. A reply counts as success only when priority is 10000 and result is
        // 0.
        drawingManager.setSecurityConnListener(new ISecurityConnListener() {
            @Override
            public void onAcknowledgeModifyPwdResponse(int priority, int result) {
                BleEvent event = new BleEvent(10);
                event.priority = priority;
                event.primaryValue = result;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestBindDeviceResponse(int priority, int result) {
                BleEvent event = new BleEvent(1);
                event.priority = priority;
                BleDevice device = getInstance().getConnectedBleDevice();
                if (device != null) {
                    // Success sets connection mode 0 and anything else sets 2. The address is
                    // saved whichever mode results.
                    int connMode = priority == 10000 && result == 0 ? 0 : 2;
                    setDeviceConnMode(device, connMode);
                    saveBoundDeviceAddress(device.getAddress());
                }
                event.primaryValue = result;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestBindPwdResponse(int priority, int result) {
                BleEvent event = new BleEvent(3);
                event.priority = priority;
                event.primaryValue = result;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestBindUidResponse(int priority, int result) {
                BleEvent event = new BleEvent(2);
                event.priority = priority;
                event.primaryValue = result;

                BleDevice device = getInstance().getConnectedBleDevice();
                // Success sets mode 0 and saves the address. Failure sets mode 2 and saves an
                // empty string, which clears the bound device, unlike the bind-device reply.
                boolean success = priority == 10000 && result == 0;
                if (device != null) {
                    int connMode = success ? 0 : 2;
                    setDeviceConnMode(device, connMode);
                    saveBoundDeviceAddress(success ? device.getAddress() : "");
                }
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestModifyPwdResponse(int priority, int result) {
                BleEvent event = new BleEvent(9);
                event.priority = priority;
                event.primaryValue = result;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestSecurityStateResponse(int priority, int result) {
                BleEvent event = new BleEvent(0);
                event.priority = priority;
                event.primaryValue = result;
                BleDevice device = getInstance().getConnectedBleDevice();
                if (device != null) {
                    // Only priority 10000 with result 0xFF changes the mode, to 2. Any other reply
                    // keeps the current mode but still saves the address.
                    if (priority == 10000 && result == 0xFF) {
                        setDeviceConnMode(device, 2);
                    }
                    saveBoundDeviceAddress(device.getAddress());
                }
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestSetNicknameResponse(int priority, int result) {
                BleEvent event = new BleEvent(7);
                event.priority = priority;
                event.primaryValue = result;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestTimeoutDisconnectResponse(int priority, int result) {
                BleEvent event = new BleEvent(8);
                event.priority = priority;
                event.primaryValue = result;
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestUnbindDeviceResponse(int priority, int result) {
                BleEvent event = new BleEvent(6);
                event.priority = priority;
                event.primaryValue = result;

                // The mapping is the reverse of binding: success sets mode 2 and failure sets 0.
                // The saved address is not touched.
                boolean success = priority == 10000 && result == 0;
                BleDevice device = getInstance().getConnectedBleDevice();
                if (device != null) {
                    int connMode = success ? 2 : 0;
                    setDeviceConnMode(device, connMode);
                }
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestVerifyPwdResponse(int priority, int result) {
                LogUtils.info(TAG, "onRequestVerifyPwdResponse " + priority + ", " + result);
                BleEvent event = new BleEvent(5);
                event.priority = priority;
                event.primaryValue = result;
                BleDevice device = getInstance().getConnectedBleDevice();
                if (device != null) {
                    // Success sets mode 1 and failure sets -1. This reply never changes the bound
                    // address.
                    int connMode = priority == 10000 && result == 0
                            //连接（tab）校验密码成功
                            ? 1
                            //连接（tab）校验密码失败
                            : -1;
                    setDeviceConnMode(device, connMode);
                }
                LegacyRxBus.getInstance().post(event);
            }

            @Override
            public void onRequestVerifyUidResponse(int priority, int result) {
                BleEvent event = new BleEvent(4);
                event.priority = priority;
                event.primaryValue = result;
                BleDevice device = getInstance().getConnectedBleDevice();
                // Success sets mode 0 and saves the address. Failure sets -1 and saves an empty
                // string, which clears the bound device.
                boolean success = priority == 10000 && result == 0;
                if (device != null) {
                    int connMode = success
                            //连接（tab）校验生物码成功
                            ? 0
                            //连接（tab）校验生物码失败
                            : -1;
                    setDeviceConnMode(device, connMode);
                    // 保存已绑定设备地址
                    saveBoundDeviceAddress(success ? device.getAddress() : "");
                }
                LegacyRxBus.getInstance().post(event);
            }
        });
    }

    /**
     * Returns true only when a scan was running and a stop was requested; otherwise it changes
     * nothing.
     */
    public boolean stopScan() {
        if (getDrawingManager().isLeScanning()) {
            getDrawingManager().stopLeScan();
            return true;
        }
        return false;
    }

    /**
     * A non-positive total or a null listener returns false and changes nothing. Otherwise the
     * fields are set before onSyncStarted and page 0 is requested. Later pages are requested from
     * onGetPageDataResponse. receivedSize keeps its current value, which resetSyncProgress sets to
     * 0 at the end of each sync and on disconnect.
     */
    public boolean startPageSync(int total, int size, SyncListener listener) {
        if (total <= 0 || listener == null) {
            return false;
        }
        this.syncListener = listener;
        this.pageCount = total;
        this.totalSize = size;
        listener.onSyncStarted();
        drawingManager.syncPageData(0, progressListener);
        return true;
    }

    public RyDrawingManager getDrawingManager() {
        return drawingManager;
    }

    /**
     * Clearing syncListener turns any page reply that arrives later into a no-op.
     */
    public void destroy() {
        if (drawingManager != null) {
            drawingManager.destroy();
        }
        syncListener = null;
    }

    /**
     * Leaves syncListener in place, so callbacks can still run; resetState also clears the
     * listener when that must stop.
     */
    public void resetSyncProgress() {
        pageCount = 0;
        syncedPages = 0;
        totalSize = 0;
        receivedSize = 0;
    }

    /**
     * 给<code>device</code>设置连接模式
     *
     * @param device   蓝牙设备
     * @param connMode 连接模式
     */
    private void setDeviceConnMode(BleDevice device, int connMode) {
        if (device != null) {
            device.setConnMode(connMode);
        }
    }

    public static void showConnectedToast(Context context) {
        Analytics.getInstance().logEvent("App_connect_rowrite_successful");
        ToastUtil.makeToastFromResource(context, R.string.write_board_state_did_connect, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the address under key b_d. An empty string is how clearBoundDevice and failed UID
     * replies unset it. has_bind_device is only ever set to true here, even when the empty string
     * is stored.
     */
    private void saveBoundDeviceAddress(String address) {
        PreferenceHelper.getDefaultSharedPreferences().edit().putString("b_d", address)
                .apply();
        if (!PreferenceHelper.getDefault().getBooleanOrDefault("has_bind_device", false)) {
            PreferenceHelper.getDefault().putBoolean("has_bind_device", true);
        }
    }

    /**
     * Replaces any open sync dialog. A new one is built only when there is a current activity that
     * is not finishing. It cannot be cancelled by the user; cancelSync and the sync callbacks
     * close it.
     */
    void showSyncDialog(int count) {
        if (isSyncDialogShowing()) {
            dismissSyncDialog();
        }
        Activity activity = AppGlobals.getApplication().getCurrentActivity();
        if (activity != null && !activity.isFinishing()) {
            syncDialog = new CommonDialog.CustomProgressDialog(activity);
            syncDialog.setOwnerActivity(activity);
            syncDialog.setCancelable(false);
            syncDialog.setMessage(AppGlobals.getAppContext().getResources().getString(R.string.write_board_state_sync_alert_syncing) + "(0/" + count + ")");
            syncDialog.show();
        }
    }

    /**
     * When the owner activity is missing, finishing or destroyed, the dialog is neither dismissed
     * nor released, so syncDialog still points to it.
     */
    private void dismissSyncDialog() {
        if (syncDialog != null) {
            Activity activity = syncDialog.getOwnerActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            syncDialog.dismiss();
            syncDialog = null;
        }
    }

    public void clearBoundDevice() {
        saveBoundDeviceAddress("");
    }

    /**
     * startPageSync takes the page count first, so the two arguments change places here. The
     * listener below links the chain to the dialog, the toasts and syncStateListener.
     */
    public void syncPages(int totalSize, int count) {
        startPageSync(count, totalSize, new SyncListener() {
            @Override
            public void onSyncStarted() {
                showSyncDialog(count);
                if (syncStateListener != null) {
                    syncStateListener.onSyncStart();
                }
            }

            @Override
            public void onSyncFinished() {
                // 同步完成, 更新进度
                if (syncDialog != null) {
                    // The done callback, dismissal and toast run only when a dialog exists;
                    // without one, onSyncDone is never sent. The 300 ms delay leaves the full
                    // count, such as (5/5), on screen before the dialog closes.
                    syncDialog.setMessage(AppGlobals.getAppContext().getResources().getString(R.string.write_board_state_sync_alert_syncing) + "(" + count + "/" + count + ")");
                    DrawingApplication.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (syncStateListener != null) {
                                syncStateListener.onSyncDone();
                            }
                            if (isSyncDialogShowing()) {
                                dismissSyncDialog();
                            }
                            // 提示
                            ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                                    R.string.write_board_state_sync_default_notebook, Toast.LENGTH_LONG).show();
                        }
                    }, 300);
                }
            }

            @Override
            public void onDataProgress(long receivedSize, long totalLength) {
                if (AppConfig.isDebugMode()) {
                    Log.d(TAG, "onProgressChange: receivedSize : " +
                            receivedSize + ", pageTotalSize : " + totalLength);
                }
                // A zero total skips the update, and both long values are cast to int for the
                // dialog.
                if (totalLength != 0) {
                    if (syncDialog != null) {
                        syncDialog.setProgress((int) receivedSize, (int) totalLength);
                    }
                }
            }

            @Override
            public void onPageProgress(int index, int total) {
                // The index is zero-based, so page 0 of 5 shows as (1/5).
                if (syncDialog != null && total > 0) {
                    syncDialog.setMessage(AppGlobals.getAppContext().getResources().getString(R.string.write_board_state_sync_alert_syncing) + "(" + (index + 1) + "/" + total + ")");
                }
            }

            @Override
            public void onPageError(int pageIndex, int pageTotal, int pageTotalSize) {
                // Closes the dialog, reports onSyncError and shows a toast with the page number
                // plus one. The alert appears only in debug builds. The chain in
                // onGetPageDataResponse keeps requesting the following pages after this call.
                Activity current = AppGlobals.getApplication().getCurrentActivity();
                if (AppConfig.isDebugMode() && current != null && !current.isFinishing()) {
                    new CommonDialog.Builder(current)
                            .setTitle("警告")
                            .setMessage("第" + pageIndex + "页数据出错！！！")
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                if (isSyncDialogShowing()) {
                    dismissSyncDialog();
                }
                if (syncStateListener != null) {
                    syncStateListener.onSyncError();
                }
                ToastUtil.makeToastFromText(AppGlobals.getAppContext(), String.format(AppGlobals.getAppContext().getResources().getString(R.string.write_board_state_sync_error_android), String.valueOf(pageIndex + 1)), Toast.LENGTH_SHORT).show();

            }
        });
    }

    public boolean isSyncDialogShowing() {
        return syncDialog != null && syncDialog.isShowing();
    }

    public void setSyncStateListener(SyncStateListener listener) {
        this.syncStateListener = listener;
    }

    public void setSyncListener(SyncListener listener) {
        syncListener = listener;
    }

    public void clearSyncListener() {
        syncListener = null;
    }

    /**
     * Acts only while the dialog is showing. It handles the dialog, the counters and the cancelled
     * callback; nothing is sent to the library, and syncListener is not cleared.
     */
    public void cancelSync() {
        if (isSyncDialogShowing()) {
            dismissSyncDialog();
            resetSyncProgress();
            if (syncStateListener != null) {
                syncStateListener.onSyncCancelled();
            }
        }
    }

    public BleDevice getBleDevice(BluetoothDevice device) {
        return getDrawingManager().getBleDevice(device);
    }

    /**
     * @return 成功时返回当前正在连接的蓝牙设备
     * <p>
     * 失败时返回{@code null}
     */
    public BleDevice getConnectedBleDevice() {
        return getDrawingManager().getConnectedBleDevice();
    }


    /**
     * The library state 2 counts as connected here, and state 1 counts as connecting in
     * isConnecting.
     */
    public boolean isConnected() {
        return drawingManager.getRyConnectionState() == 2;
    }

    public boolean isConnecting() {
        return drawingManager.getRyConnectionState() == 1;
    }

    public boolean isOfflineMode() {
        return workingMode == 0;
    }

    public void connectDevice(BluetoothDevice device) {
        LogUtils.info(TAG, "connectDeviceByName: devName = " + device.getName());
        getDrawingManager().connectDevice(device);
    }

    public void connectDeviceByName(String deviceName, int scanTimeout) {
        LogUtils.info(TAG, "connectDeviceByName: devName = " + deviceName);
        getDrawingManager().connectDeviceByName(deviceName, scanTimeout);
    }

    /**
     * Runs on disconnect and on the error type: restores the default working mode and drops all
     * sync and warning state, including the listener, so late page replies are ignored.
     */
    private void resetState() {
        workingMode = 1;
        resetLastNoticeTimes();
        resetSyncProgress();
        clearSyncListener();
    }

    /**
     * Zero makes the 30-minute checks in BlePushEventListener pass for the next warning.
     */
    private void resetLastNoticeTimes() {
        lastLowPowerTime = 0;
        lastOutOfDiskTime = 0;
        lastDiskFullTime = 0;
    }

    /**
     * Does nothing when not connected. For boards with security connection the argument becomes
     * wasConnected, so passing false suppresses the disconnect toast. For other boards
     * wasConnected keeps the value set when the board connected.
     */
    public void disconnectDevice(boolean connected) {
        if (isConnected()) {
            if (getDrawingManager().doesSupportSecurityConnection()) {
                wasConnected = connected;
            }
            LogUtils.info(TAG, "disconnectDevice: by user");
            getDrawingManager().disconnectDevice();
        }
    }

    /**
     * From the state callback only type 0 arrives. States other than 2 and 0 fall through with no
     * action.
     */
    private void handleConnectionStateChange(DeviceStateEvent event) {
        switch (event.type) {
            // connection state change
            case 0:
                switch (event.state) {
                    // connected
                    case 2:
                        LogUtils.info(TAG, "STATE_CONNECTED: ");
                        wasConnected = true;
                        // Boards with security connection get no connected toast here.
                        if (!getDrawingManager().doesSupportSecurityConnection()) {
                            showConnectedToast(AppGlobals.getAppContext());
                        }

                        // update dfuInfo
                        DfuUpdateManager.getInstance().setUpdateInfo(null);

                        break;
                    // disconnected
                    case 0:
                        LogUtils.info(TAG, "STATE_DISCONNECTED: " + wasConnected);
                        if (wasConnected) {
                            ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.write_board_state_did_disconnect,
                                    Toast.LENGTH_SHORT).show();
                        }
                        DfuUpdateManager.getInstance().setUpdateInfo(null);
                        // cancelSync closes the dialog and sends onSyncCancelled only if the
                        // dialog is showing. resetState then clears the sync state whether or not
                        // a dialog was open.
                        cancelSync();
                        resetState();
                        break;
                }
                break;
            // connection error
            case 1:
                LogUtils.info(TAG, "TYPE_ERROR: ");
                DfuUpdateManager.getInstance().setUpdateInfo(null);
                resetState();
                break;
        }
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setDrawingDataListener(IDrawingDataListener listener) {
        drawingManager.setDrawingDataListener(listener);
    }

    /**
     * Returns null if no address was ever saved, and an empty string after the bound device was
     * cleared.
     */
    public String getBoundDeviceAddress() {
        return PreferenceHelper.getDefaultSharedPreferences().getString("b_d", null);
    }

    /**
     * Turns auto-connect back on and, when a device is connected, saves it as bound; with no
     * connection only the flag changes.
     */
    public void rebindConnectedDevice() {
        setAutoConnect(true);
        BleDevice connectedBleDevice = getConnectedBleDevice();
        if (connectedBleDevice != null) {
            saveBoundDeviceAddress(connectedBleDevice.getAddress());
        }
    }
}
