package com.calnefen.rydrawing.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PermissionUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the screens that live beside the writing board. On top of BaseActivity it keeps the
 * board in the work mode the screen needs while the screen is in front (getDeviceMode: files sync
 * by default, so what is written on the board is kept as pages; real time for the drawing
 * screen), gives the screen a main-thread handler whose messages go to onMessage and die with the
 * screen, disposes what addDisposable collects when the screen is destroyed, and calls the hooks
 * the screens use to take their bus subscriptions in and out: onResumeExtra / onResumeCheck on
 * resume and pause, registerEvents / unregisterEvents on start and stop.
 *
 * @param <P> the screen's presenter; leave it out for a screen without one
 */
public class BleBaseActivity<P extends BaseViewModel> extends BaseActivity<P> {

    /** The board keeps what is written as pages, which the app syncs. */
    public static final int DEVICE_MODE_FILE = 2;
    /** The board sends the pen's points to the app as they come. */
    public static final int DEVICE_MODE_REALTIME = 3;
    /** The board stays in whatever mode it is in. */
    public static final int DEVICE_MODE_NONE = 4;

    /**
     * The application, which can close all screens (exitApp).
     */
    protected DrawingApplication appManager;

    /**
     * Main-thread handler of this screen: its messages go to onMessage, and whatever is still
     * pending when the screen is destroyed is dropped.
     */
    protected LifecycleHandler handler;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private boolean foreground;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = app;
        handler = new LifecycleHandler(this) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                onMessage(msg);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        onResumeExtra();
        syncDeviceMode();
    }

    @Override
    protected void onPause() {
        foreground = false;
        onResumeCheck();
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterEvents();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Messages sent through handler.
     */
    protected void onMessage(Message msg) {
    }

    /**
     * Called on every resume: a screen puts its bus subscriptions back here.
     */
    protected void onResumeExtra() {
    }

    /**
     * Called on every pause: a screen takes out what onResumeExtra put in, so it hears no board
     * events while another screen is in front.
     */
    protected void onResumeCheck() {
    }

    /**
     * Called on every start; the counterpart of unregisterEvents.
     */
    protected void registerEvents() {
    }

    /**
     * Called on every stop.
     */
    protected void unregisterEvents() {
    }

    /**
     * Disposed when the screen is destroyed.
     */
    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public boolean hasPermissions(Context context, String[] permissions) {
        return PermissionUtils.hasPermissions(context, permissions);
    }

    public boolean checkPermissions(Activity activity, String[] permissions) {
        return hasPermissions(activity, permissions);
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isForeground() {
        return foreground;
    }

    public void postDelayedOnUi(Runnable action, long delayMillis) {
        handler.postDelayed(action, delayMillis);
    }

    /**
     * The board's work mode this screen needs: DEVICE_MODE_FILE, DEVICE_MODE_REALTIME or
     * DEVICE_MODE_NONE.
     */
    protected int getDeviceMode() {
        return DEVICE_MODE_FILE;
    }

    /**
     * Switches a connected board into this screen's mode when it is in the other one. The board's
     * real-time mode is what BleManager calls offline mode (nothing is kept on the board).
     */
    private void syncDeviceMode() {
        BleManager bleManager = BleManager.getInstance();
        if (!bleManager.isConnected()) {
            return;
        }
        switch (getDeviceMode()) {
            case DEVICE_MODE_FILE:
                if (bleManager.isOfflineMode()) {
                    bleManager.getDrawingManager().switchToFilesSyncMode();
                    LogUtils.debug("handleDeviceMode", "DEVICE_MODE_FILE");
                }
                break;
            case DEVICE_MODE_REALTIME:
                if (!bleManager.isOfflineMode()) {
                    bleManager.getDrawingManager().switchToRealTimeMode();
                    LogUtils.debug("handleDeviceMode", "DEVICE_MODE_REALTIME");
                }
                break;
            default:
                break;
        }
    }
}
