/*
 * Turns push events from the board into DeviceSyncEvent posts on LegacyRxBus and into toasts.
 * Storage-full, storage-low and low-power warnings are each limited to one per 30 minutes by
 * timestamps kept on BleManager, which sets them to zero on connection changes. Button B and the
 * new-page push share pendingNewPageFlag so that a single press gives only one new-page toast.
 */
package com.calnefen.rydrawing.ble;

import android.widget.Toast;

import com.calnefen.drawinglib.adapter.PushEventListenerAdapter;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.ToastUtil;

import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;

import app.data.model.LegacyRxBus;

class BlePushEventListener extends PushEventListenerAdapter {
    /**
     * Set by onCreateNewPageEvent. The delayed check after button B clears it, and if it was set,
     * shows nothing.
     */
    boolean pendingNewPageFlag;
    /**
     * Time of the last new-page toast, used for a one-second debounce.
     */
    long lastNewPageTime;

    final BleManager bleManager;

    BlePushEventListener(BleManager manager) {
        bleManager = manager;
    }

    @Override
    public void onButtonAClick() {
        LogUtils.info(BleManager.TAG, "onButtonAClick:");
        // Button A posts sync event type 1.
        DeviceSyncEvent syncEvent = new DeviceSyncEvent();
        syncEvent.type = 1;
        LegacyRxBus.getInstance().post(syncEvent);
    }

    @Override
    public void onButtonBClick() {
        LogUtils.info(BleManager.TAG, "onButtonBClick:");
        DeviceSyncEvent newPageEvent = new DeviceSyncEvent();
        newPageEvent.type = 2;
        LegacyRxBus.getInstance().post(newPageEvent);
        // Waits 300 ms after posting type 2. If the board reported a new page in that time, the
        // flag is cleared and nothing shows. Otherwise the already-new-page toast shows, but only
        // while connected and not offline.
        DrawingApplication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingNewPageFlag) {
                    pendingNewPageFlag = false;
                    return;
                }
                if (BleManager.getInstance().isConnected()
                        // 只提示连接模式
                        && !BleManager.getInstance().isOfflineMode()) {
                    ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.write_board_state_already_new_page_in_device,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, 300);
    }

    @Override
    public void onFormatFlashDone() {
    }

    @Override
    public void onSavePageEvent(int index, int count) {
        //not impl
    }

    @Override
    public void onClearPageEvent(int index) {
        //not impl
    }

    @Override
    public void onStorageFullEvent() {
        long now = System.currentTimeMillis();
        // 1800000 ms is 30 minutes. With lastDiskFullTime at 0 the first event shows. Another
        // event 10 minutes later is dropped, and one 31 minutes later shows and starts a new
        // window.
        if (now - bleManager.lastDiskFullTime < 1800000L) {
            return;
        }
        bleManager.lastDiskFullTime = now;
        ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.write_board_state_disk_full,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStorageLowEvent(int type, int level, int size) {
        long now = System.currentTimeMillis();
        // Same 30-minute limit, on its own timestamp, so it does not block the storage-full or
        // low-power toasts.
        if (now - bleManager.lastOutOfDiskTime < 1800000L) {
            return;
        }
        bleManager.lastOutOfDiskTime = now;
        ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.write_board_state_out_of_disk,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLowPowerEvent(int level) {
        long now = System.currentTimeMillis();
        // Same 30-minute limit, on the low-power timestamp.
        if (now - bleManager.lastLowPowerTime < 1800000L) {
            return;
        }
        bleManager.lastLowPowerTime = now;
        ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.write_board_state_low_power,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateNewPageEvent(int index, int count) {
        // The flag is set before the debounce, so even an event dropped by the one-second check
        // still silences the button B toast.
        pendingNewPageFlag = true;
        // 防止重复提示
        long now = System.currentTimeMillis();
        // Two events 500 ms apart give one toast, because the second finds less than 1000 ms since
        // the first.
        if (now - lastNewPageTime < 1000) {
            return;
        }
        lastNewPageTime = now;
        if (BleManager.getInstance().isConnected()
                // 只提示连接模式
                && !BleManager.getInstance().isOfflineMode()) {
            ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.write_board_state_new_page_success_in_device,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNoteInfoPushEvent(int i, int i1, Object o) {
        LogUtils.info(BleManager.TAG, "onNoteInfoPushEvent:");
        // Only a second argument of 1 posts type 6; other values are just logged.
        if (i1 == 1) {
            DeviceSyncEvent clearSyncEvent = new DeviceSyncEvent();
            clearSyncEvent.type = 6;
            LegacyRxBus.getInstance().post(clearSyncEvent);
        }
    }

    @Override
    public void onTimeOutDisconnected() {
        DeviceSyncEvent timeOutEvent = new DeviceSyncEvent();
        timeOutEvent.type = 4;
        // Type 4 is posted in all builds; the extra toast and log appear only in debug builds.
        if (AppConfig.isDebugMode()) {
            Toast.makeText(AppGlobals.getAppContext(), "访客校验超时断开", Toast.LENGTH_SHORT).show();
            LogUtils.info(BleManager.TAG, "onTimeOutDisconnected");
        }
        LegacyRxBus.getInstance().post(timeOutEvent);
    }
}
