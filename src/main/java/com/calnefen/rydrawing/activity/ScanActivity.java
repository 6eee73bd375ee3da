/*
 * Scans a QR code with the camera, connects to the Bluetooth drawing device named by that code,
 * and finishes the connection handshake before moving on. A scanned string triggers a disconnect
 * and then a connect-by-name. Connection state arrives over RxBus as DeviceStateEvent, and
 * handshake answers arrive over LegacyRxBus as BleEvent. Devices that support a secure connection
 * go through a security-state query and, when asked, a UID check. The outcome is either opening
 * GalleryActivity or returning a dev_type result to the caller, and scanning only starts once
 * camera permission is held.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.NonNull;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.scan.core.AbstractQRCodeView;
import com.calnefen.rydrawing.scan.decode.ScanDecoder;
import com.calnefen.rydrawing.scan.zxing.ZXingView;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PermissionUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;

import io.reactivex.Observable;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;
import app.data.model.RxBus;

public class ScanActivity extends BleBaseActivity implements View.OnClickListener, AbstractQRCodeView.Delegate {
    private static final String TAG = "ScanActivity";

    private static final long VIBRATE_DURATION_MS = 200L;
    /**
     * MSG_RESCAN is posted to the inherited handler after each accepted scan. While it is still
     * pending, for RESCAN_DELAY_MS, further scanned codes are not acted on, so a code that stays
     * in view does not restart the connection on every frame.
     */
    private static final int MSG_RESCAN = 200;
    private static final int RESCAN_DELAY_MS = 4000;

    private static final int REQUEST_CAMERA_PERMISSION = 0x64;//100

    private ImageView backButton;
    private ZXingView zxingView;
    private ScanDecoder decoder;

    /**
     * Set once scanning has started, which happens only after camera permission is confirmed. It
     * gates both the vibration on a scan and reopening the camera in onRestart.
     */
    private boolean vibrateEnabled;

    private RyDrawingManager drawingManager;

    private Observable<DeviceStateEvent> connectionStateEvents;
    /**
     * Kept in a field because onResumeExtra and onResumeCheck hand this same observable back to
     * LegacyRxBus.
     */
    private Observable<BleEvent> eventObserver;

    /**
     * CLEAR_TOP with SINGLE_TOP brings a GalleryActivity already in the task to the front and
     * removes the screens above it, instead of stacking a new one. The broadcast then asks the
     * connection page to close, and this screen finishes.
     */
    private void navigateToGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("n_s", false);
        intent.putExtra("n_s_d", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        sendBroadcast(new Intent("com.calnefen.close.connectionpage"));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_camera);
        zxingView = findViewById(R.id.zxing_view);
        zxingView.setDelegate(this);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        decoder = new ScanDecoder(this);

        // Both subscriptions exist before any scan can start a connection, so the events that scan
        // produces have a handler.
        subscribeEvents();

        BleManager.enableBluetooth();

        // Scanning starts right away when the permission is already held; otherwise it starts from
        // onRequestPermissionsResult.
        requestCameraPermission();

    }

    @Override
    protected void onResumeExtra() {
        // Adds eventObserver back to LegacyRxBus for BleEvent so the handshake handler is fed
        // again; onResumeCheck removes it.
        LegacyRxBus.getInstance().addSubject(BleEvent.class, eventObserver);
    }

    @Override
    protected void onResumeCheck() {
        LegacyRxBus.getInstance().unregister(BleEvent.class, eventObserver);
    }

    /** The camera is given back while another screen or app is in front. */
    @Override
    protected void onStop() {
        zxingView.stopCamera();
        super.onStop();
    }

    /** Opens the camera again if startScanning had opened it; scanning goes on as it was. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (vibrateEnabled) {
            zxingView.startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        decoder.shutdown();
        zxingView.destroy();
        // Drops a pending rescan message so it is not delivered after the screen is gone.
        handler.removeMessages(MSG_RESCAN);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // The grant is checked again through PermissionUtils rather than read from
                // grantResults.
                if (PermissionUtils.hasPermissions(this, PermissionUtils.cameraPermissions)) {
                    Analytics.getInstance().trackCameraPermissionGranted();
                    startScanning();
                } else {
                    Analytics.getInstance().trackCameraPermissionDenied();
                    ToastUtil.makeToastFromResource(this,
                            R.string.board_settings_scan_device_camera_permission_tips, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void subscribeEvents() {
        // Taken once here; both handlers below use it for the security-state and UID requests.
        drawingManager = BleManager.getInstance().getDrawingManager();

        connectionStateEvents = RxBus.getInstance().toObservable(DeviceStateEvent.class);
        // bindUntilEvent(DESTROY) ends the subscription when the activity is destroyed. Observing
        // on the main thread lets the handler show toasts and start activities.
        connectionStateEvents.compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceStateEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull DeviceStateEvent deviceStateEvent) throws Exception {
                        // Connection events that arrive while another screen is in front are
                        // dropped, so a connection made in the background does not open the
                        // gallery from here.
                        if (!isResumed()) return;

                        // type 0: connection state change, type 1: error
                        switch(deviceStateEvent.type) {
                            case 0:
                                // state 0: disconnected, state 2: connected
                                switch (deviceStateEvent.state) {
                                    case 0:
                                        if (AppConfig.isDebugMode()) {
                                            // 连接断开
                                            Toast.makeText(ScanActivity.this, "Drawing service disconnected!", Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case 2:
                                        // A device with a secure connection is not treated as
                                        // ready yet. After 500 ms its security state is requested,
                                        // and the answer comes back as BleEvent type 0 below. Any
                                        // other device goes straight to the gallery.
                                        if (drawingManager.doesSupportSecurityConnection()) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    drawingManager.requestSecurityState();
                                                }
                                            }, 500);
                                        } else {
                                            if (AppConfig.isDebugMode()) {
                                                // 连接建立
                                                Toast.makeText(ScanActivity.this, "Drawing service connected!", Toast.LENGTH_SHORT).show();
                                            }
                                            BleManager.getInstance().rebindConnectedDevice();
                                            navigateToGallery();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                if (AppConfig.isDebugMode()) {
                                    // 扫描出错
                                    Toast.makeText(ScanActivity.this, "Drawing service error!", Toast.LENGTH_SHORT).show();
                                }
                                // After an error the scanner is restarted so another code can be
                                // read; the MSG_RESCAN wait still applies to it.
                                zxingView.startScan();
                                ToastUtil.makeToastFromResource(ScanActivity.this, R.string.board_settings_scan_device_scan_error, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Unlike the RxBus stream, this handler has no isResumed check; whether it is fed depends
        // on onResumeExtra and onResumeCheck.
        eventObserver = LegacyRxBus.getInstance().register(BleEvent.class);
        eventObserver.compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent event) throws Exception {
                        switch (event.getType()) {
                            case 0: // EVENT_CALLBACK_SECURITY_STATE
                                // Only answers carrying DEFAULT_PRIORITY are acted on; any other
                                // priority is just logged.
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    Integer param = (Integer) event.primaryValue;
                                    // event.primaryValue must be an Integer, because a null throws
                                    // here on unboxing. 0 leads to a UID check answered as type 4,
                                    // 0xff finishes the connection, and any other value is ignored.
                                    if (param == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    } else if (param == 0x000000ff) {
                                        // After the security state passes, a device reported as
                                        // new returns dev_type 1 to the caller instead of opening
                                        // the gallery. When no connected device is known, the code
                                        // logs the fact and still goes on to the gallery as it
                                        // would for an existing device.
                                        BleDevice connectedBleDevice = BleManager.getInstance().getConnectedBleDevice();
                                        if (connectedBleDevice != null) {
                                            if (connectedBleDevice.isNewDevice()) {
                                                finishWithDeviceType(1);
                                            } else {
                                                BleManager.showConnectedToast(ScanActivity.this);
                                                BleManager.getInstance().rebindConnectedDevice();
                                                navigateToGallery();
                                            }
                                        } else {
                                            LogUtils.error(TAG, "EVENT_CALLBACK_SECURITY_STATE bleDevice is null!");
                                            BleManager.showConnectedToast(ScanActivity.this);
                                            BleManager.getInstance().rebindConnectedDevice();
                                            navigateToGallery();
                                        }
                                    }
                                } else {
                                    LogUtils.error(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + event.priority);
                                }
                                break;
                            case 4: // EVENT_CALLBACK_VERIFY_UID
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    // As with the security state, a null here throws on unboxing.
                                    // A value of 0 means the UID check passed and the gallery
                                    // opens; 1 returns dev_type 2 to the caller; any other value
                                    // is ignored and the screen stays open.
                                    Integer param = (Integer) event.primaryValue;
                                    if (param == 0) {
                                        BleManager.showConnectedToast(ScanActivity.this);
                                        BleManager.getInstance().rebindConnectedDevice();
                                        navigateToGallery();
                                    } else if (param == 1) {
                                        finishWithDeviceType(2);
                                    }
                                } else {
                                    LogUtils.error(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + event.priority);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        }
    }

    /**
     * The flag is set only after the camera and scanner have been started.
     */
    private void startScanning() {
        zxingView.startCameraAndScan();
        vibrateEnabled = true;
    }

    private void vibrateOnScan() {
        if (vibrateEnabled) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION_MS);
        }
    }

    /**
     * The runtime request exists only from API 23 on, so below that nothing is requested and
     * scanning does not start here.
     */
    private void requestCameraPermission() {
        String[] cameraPermissions = PermissionUtils.cameraPermissions;
        if (checkPermissions(this, cameraPermissions)) {
            startScanning();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(cameraPermissions,
                        REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    /**
     * Returns RESULT_OK with a "dev_type" extra, so the caller can tell which handshake step ended
     * the scan: 1 comes from the security state and 2 from the UID check.
     */
    private void finishWithDeviceType(int deviceType) {
        Intent intent = new Intent();
        intent.putExtra("dev_type", deviceType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // The error is only logged; the screen stays open without a working camera.
        LogUtils.error(TAG, "error opening camera");
    }

    @Override
    public void onScanQRCodeSuccess(String s) {
        // The decoder is told about every result, including empty ones and ones skipped during the
        // rescan wait.
        decoder.onScanned();
        if (TextUtils.isEmpty(s)) {
            ToastUtil.makeToastFromResource(this, R.string.board_settings_scan_device_scan_error, Toast.LENGTH_SHORT).show();
        } else if (!handler.hasMessages(MSG_RESCAN)) {
            vibrateOnScan();
            // Any current device is dropped before the scanned name is connected; 1000 is passed
            // unchanged to connectDeviceByName.
            BleManager.getInstance().disconnectDevice(true);
            BleManager.getInstance().connectDeviceByName(s, 1000);
            LogUtils.info(TAG, "scan and success on zxing code:  " + s);
            handler.sendEmptyMessageDelayed(MSG_RESCAN, RESCAN_DELAY_MS);
        }
        // Scanning is restarted after every result, so the camera keeps reading codes whatever the
        // outcome.
        zxingView.startScan();
    }

    @Override
    public void onAmbientBrightnessChanged(boolean b) {

    }
}
