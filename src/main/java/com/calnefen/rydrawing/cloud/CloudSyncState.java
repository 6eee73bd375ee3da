/*
 * Tracks whether a sync is running and starts, stops and schedules runs of a CloudAutoMachine. The
 * state becomes SYNCING when a run starts and returns to IDLE on stop, or when a bus event with
 * state 2 arrives; that event also schedules the next run after SYNC_INTERVAL_MS if shouldSync
 * allows it. Scheduling uses message 0 on a main-looper handler whose delivery calls
 * startCloudSync, and each scheduling call first removes any pending message.
 */
package com.calnefen.rydrawing.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.cloud.automachine.CloudAutoMachine;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import app.data.model.LegacyRxBus;
import io.reactivex.functions.Consumer;

/**
 * Cloud sync process control and scheduling.
 */
public class CloudSyncState {
    private ServletManager app;
    /**
     * volatile so that getState, which is not synchronized, sees writes made by the synchronized
     * methods and by the bus consumer.
     */
    private volatile CloudSyncStatus state;

    private CloudAutoMachine machine;

    private Observable<CloudSyncEvent> eventSource;
    private Disposable eventSubscription;

    /**
     * Every delivered message leads to startCloudSync, which checks the settings again before
     * starting.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            startCloudSync();
        }
    };

    public CloudSyncState(ServletManager app) {
        this.app = app;
        this.state  = CloudSyncStatus.STATE_IDLE;
        machine = new CloudAutoMachine();
        eventSource = LegacyRxBus.getInstance().register(CloudSyncEvent.class);
        eventSubscription = eventSource.subscribe(new Consumer<CloudSyncEvent>() {
            @Override
            public void accept(CloudSyncEvent event) throws Exception {
                // sync finished: back to idle and schedule the next run
                if (event.state == 2) {
                    state = CloudSyncStatus.STATE_IDLE;

                    if (shouldSync()) {
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, SyncSettings.SYNC_INTERVAL_MS);
                    }
                }
            }
        });
    }

    /**
     * A running machine is cancelled rather than aborted. The bus subscription is disposed and not
     * re-created here, so after this a finished sync no longer schedules the next run.
     */
    public void release() {
        if (state == CloudSyncStatus.STATE_SYNCING) {
            stopSync(false);
        }

        LegacyRxBus.getInstance().unregister(CloudSyncEvent.class, eventSource);
        eventSubscription.dispose();
        handler.removeMessages(0); // stop the scheduler.
    }

    public CloudSyncStatus getState() {
        return state;
    }

    /**
     * Bypasses shouldSync, so it starts even with auto sync off; without a network it returns
     * STATE_ERROR and leaves the state unchanged.
     */
    public synchronized CloudSyncStatus startSyncNow() {
        if (state == CloudSyncStatus.STATE_SYNCING) {
            return CloudSyncStatus.STATE_SYNCING;
        }

        if (!NetworkUtils.isNetworkAvailable(app.getContext())) {
            return CloudSyncStatus.STATE_ERROR;
        }

        state = CloudSyncStatus.STATE_SYNCING;
        machine.start();
        return CloudSyncStatus.STATE_START_SUCCESS;
    }

    public void scheduleSync() {
        scheduleSyncDelayed(SyncSettings.SYNC_INTERVAL_MS);
    }

    public void scheduleSyncDelayed(long delay) {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * False when the settings are not loaded (null after CloudManager.release), when auto sync is
     * off, or when wifi-only is set and wifi is not connected.
     */
    boolean shouldSync() {
        SyncSettings settings = CloudManager.getInstance().getSyncSettings();
        if (settings == null) {
            return false;
        }
        if (!settings.autoSync) {
            return false;
        }
        // wifi-only
        if (settings.wifiOnly && !NetworkUtils.isWifiConnected(app.getContext())) {
            return false;
        }

        return true;
    }

    public synchronized CloudSyncStatus getOrStartSync() {
        if (state == CloudSyncStatus.STATE_IDLE) {
            return startCloudSync();
        } else {
            return state;
        }
    }

    /**
     * Settings are checked before the running state, so with auto sync off this returns IDLE even
     * while a forced sync is running.
     */
    public synchronized CloudSyncStatus startCloudSync() {
        LogUtils.debug("CloudSyncState", "startCloudSync");
        if (!shouldSync()) {
            return CloudSyncStatus.STATE_IDLE;
        }

        if (state == CloudSyncStatus.STATE_SYNCING) {
            return CloudSyncStatus.STATE_SYNCING;
        }

        state = CloudSyncStatus.STATE_SYNCING;
        machine.start();
        return CloudSyncStatus.STATE_START_SUCCESS;
    }

    public void cancelSync() {
        handler.removeMessages(0);
    }

    /**
     * dismiss true aborts the machine and false cancels it; either way the state returns to IDLE
     * at once without waiting for a finish event.
     */
    protected synchronized CloudSyncStatus stopSync(boolean dismiss) {
        if (dismiss) {
            machine.abort();
        } else {
            machine.cancel();
        }
        state = CloudSyncStatus.STATE_IDLE;
        return state;
    }

    protected synchronized void resetState() {
        state = CloudSyncStatus.STATE_IDLE;
    }
}
