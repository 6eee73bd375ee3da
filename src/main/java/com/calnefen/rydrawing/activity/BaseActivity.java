/*
 * Sets up every screen built on it: full-screen window, an account-event subscription, the BLE
 * drawing mode and runtime permission requests. onCreate registers the activity with the
 * application's activity manager, creates the disposable container and subscribes to LoginEvent;
 * onDestroy undoes each of these. onStart and onResume ask the connected BLE device to switch to
 * the mode that getDeviceMode returns. Subclasses override the empty hooks and getDeviceMode.
 * requestPermissionsIfNeeded and onRequestPermissionsResult share permissionCallback across the
 * system permission dialog.
 */
package com.calnefen.rydrawing.activity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;

import com.calnefen.rydrawing.ActivityPresenter;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.login.api.LoginEvent;
import app.data.model.LegacyRxBus;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.callback.PermissionCallback;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.update.DfuUpdateManager;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends com.calnefen.framework.BaseActivity<ActivityPresenter> {
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so results from
     * requests made with other codes are ignored here.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * The three mode constants are returned by getDeviceMode and matched in syncDeviceMode.
     */
    public static final int DEVICE_MODE_FILE        = 2;
    public static final int DEVICE_MODE_REALTIME    = 3;
    public static final int DEVICE_MODE_NONE        = 4;

    private CompositeDisposable disposables;

    /**
     * Created once per instance, so the same observable is subscribed, registered and later
     * unregistered.
     */
    private Observable<LoginEvent> accountEvents = LegacyRxBus.getInstance().observe(LoginEvent.class);

    /**
     * True between onStart and onStop.
     */
    public boolean started;

    /**
     * Holds only the latest callback; a second request made before the first result arrives
     * replaces it.
     */
    private PermissionCallback permissionCallback;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DrawingApplication.activityManager.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must exist before subscribeAccountEvents runs, because addDisposable adds to it.
        disposables = new CompositeDisposable();

        subscribeAccountEvents();
    }

    private void subscribeAccountEvents() {
        // The subscription goes into disposables so that onDestroy releases it together with any
        // subclass subscriptions.
        addDisposable(accountEvents
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LoginEvent>() {
                    @Override public void accept(@io.reactivex.annotations.NonNull LoginEvent accountEvent) throws Exception {
                        handleAccountEvent(accountEvent);
                    }

                    private void handleAccountEvent(@io.reactivex.annotations.NonNull LoginEvent accountEvent) throws Exception {
                        // Code 100 calls onAccountUpdated, 101 finishes the activity and 102
                        // passes the event's status on; any other code is ignored.
                        switch (accountEvent.code) {
                            case 100:
                                onAccountUpdated();
                                break;
                            case 101:
                                finishIfNotFinishing();
                                break;
                            case 102:
                                onAccountStatusChanged(accountEvent.status);
                                break;
                            default:
                        }
                    }
                }));
        // Registers the same observable instance that onDestroy unregisters.
        LegacyRxBus.getInstance().register(LoginEvent.class, accountEvents);
    }

    protected void addDisposable(Disposable disposable) {
        disposables.a(disposable);
    }

    /**
     * Empty hook for subclasses, called on account event code 100.
     */
    protected void onAccountUpdated() {

    }

    /**
     * The isFinishing check avoids a second finish when the event arrives while the activity is
     * already closing.
     */
    protected void finishIfNotFinishing() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Empty hook for subclasses, given the status carried by account event code 102.
     */
    protected void onAccountStatusChanged(int status) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Runs here and again in onResume, so a normal start reaches syncDeviceMode twice.
        syncDeviceMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume makes this activity the application's current one.
        DrawingApplication.currentActivity = this;
        com.umeng.analytics.MobclickAgent.b(this);
        onVisibilityChanged();
        onDeviceReady();
        syncDeviceMode();
    }

    /**
     * Empty hook, called from both onResume and onPause.
     */
    protected void onVisibilityChanged() {

    }

    protected void onDeviceReady() {

    }

    /**
     * Does nothing unless the BLE device is connected. For FILE it switches to file sync only
     * while the device reports offline mode; for REALTIME it switches only while it does not. NONE
     * only logs.
     */
    private void syncDeviceMode() {
        if (BleManager.getInstance().isConnected()) {
            switch (getDeviceMode()) {
                case DEVICE_MODE_FILE:
                    if (BleManager.getInstance().isOfflineMode()) {
                        BleManager.getInstance().getDrawingManager().switchToFilesSyncMode();
                        LogUtils.debug("handleDeviceMode", "DEVICE_MODE_FILE");
                    }
                    break;
                case DEVICE_MODE_REALTIME:
                    if (!BleManager.getInstance().isOfflineMode()) {
                        BleManager.getInstance().getDrawingManager().switchToRealTimeMode();
                        LogUtils.debug("handleDeviceMode", "DEVICE_MODE_REALTIME");
                    }
                    break;
                case DEVICE_MODE_NONE:
                    LogUtils.debug("handleDeviceMode", "DEVICE_MODE_NONE");
                    break;
                default:
            }
        }
    }

    /**
     * Defaults to file mode; subclasses return REALTIME or NONE to change what syncDeviceMode
     * requests.
     */
    protected int getDeviceMode() {
        return DEVICE_MODE_FILE;
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.a(this);
        onVisibilityChanged();
    }

    @Override protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuUpdateManager.getInstance().clearCheckUpdateListener();
        // Matches the addActivity call in onCreate.
        DrawingApplication.activityManager.removeActivity((Activity) this);
        disposables.a();
        // Uses the same observable as the register call in subscribeAccountEvents.
        LegacyRxBus.getInstance().unregister(LoginEvent.class, accountEvents);
    }

    /**
     * Requests only the permissions not yet granted. For example, with [A, B] where A is already
     * granted, only B is requested. When all are granted, onGranted runs at once with no dialog.
     */
    protected void requestPermissionsIfNeeded(String[] permissions, PermissionCallback callback) {
        permissionCallback = callback;
        List<String> needToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                needToRequest.add(permission);
            }
        }
        if (needToRequest.isEmpty()) {
            callback.onGranted();
        } else {
            ActivityCompat.requestPermissions(this,
                    needToRequest.toArray(new String[needToRequest.size()]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            ArrayList<String> deniedPermissions = new ArrayList<>();
            // An empty result array, as when the dialog is dismissed, calls neither onGranted nor
            // onDenied.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // Permission names and grant results share the same index, so each denied
                        // name is collected by position.
                        deniedPermissions.add(permissions[i]);
                    }
                }
                if (deniedPermissions.isEmpty()) {
                    if (permissionCallback != null) {
                        permissionCallback.onGranted();
                    }
                } else {
                    if (permissionCallback != null) {
                        permissionCallback.onDenied(deniedPermissions);
                    }
                }

            }
        }
    }
}
