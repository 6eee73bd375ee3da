/*
 * Singleton that coordinates cloud sync for the signed-in user: it owns the sync settings, the
 * capacity cache, a CloudSyncState that runs the sync, and a connectivity receiver. Fragments call
 * syncWithLocalData or syncWithCloudData; SyncStatus events arrive on the main thread and, while
 * auto sync is off, may show one prompt per uid per process. Confirming a prompt turns auto sync
 * on, persists it and starts a sync if the network is up, and the dismiss listener reports back to
 * the caller. init runs release first, so calling it again resets all of this state.
 */
package com.calnefen.rydrawing.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.Set;

/**
 * Controls the cloud sync, its settings and the sync prompt dialogs.
 */
public class CloudManager {
    public static final String TAG = "CloudManager";
    /**
     * Pending-change count above which the local prompt uses SyncTipDialog; for example 25 pending
     * changes get that dialog, while 1 to 20 get the plain CloudDialog.
     */
    private static final int SYNC_THRESHOLD = 20;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile CloudManager instance;
    private SyncSettings syncSettings;
    private CloudSyncState syncState;
    /**
     * Field initialisers run before the constructor body, so app and context are already set when
     * init builds CloudSyncState and registers the receiver.
     */
    private ServletManager app = ServletManager.getInstance();
    private CompositeDisposable disposables;
    private CloudDialog dialog;
    private Context context = app.getContext();
    private volatile CapacityCache capacityCache;
    /**
     * Uids already prompted in this process; it lives only in memory and release does not clear
     * it.
     */
    private Set<String> shownUids = new HashSet<>(5);
    private android.content.BroadcastReceiver netReceiver;

    // Whether a sync was started from the positive button of the prompt dialog.
    private boolean syncStarted;

    private CloudManager() {
        init();
    }

    public static CloudManager getInstance() {
        if (instance == null) {
            synchronized (CloudManager.class) {
                if (instance == null) {
                    instance = new CloudManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the analytics event name from the pressed button and the SyncStatus stored as the
     * dialog's tag; a kind other than 1 or 2 ends with an empty name.
     */
    private String getEventName(CloudDialog cloudDialog, int clickType) {
        CloudSyncObservables.SyncStatus data = null;
        Object tag = cloudDialog.getTag();
        if (tag != null && (tag instanceof CloudSyncObservables.SyncStatus)) {
            data = (CloudSyncObservables.SyncStatus) tag;
        }
        // kind 1: local changes, kind 2: cloud changes
        switch (clickType) {
            case DialogInterface.BUTTON_NEGATIVE:
                switch (data.kind) {
                    case 2:
                        return "tap_cloud_not_sync";
                    case 1:
                        return "tap_local_not_sync";
                }
            case DialogInterface.BUTTON_POSITIVE:
                switch (data.kind) {
                    case 2:
                        return "tap_cloud_sync";
                    case 1:
                        return "tap_local_sync";
                }
        }
        return "";

    }

    private void registerNetReceiver() {
        netReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        app.getContext().registerReceiver(netReceiver, filter);
    }

    private boolean hasShownTip() {
        return shownUids.contains(LoginHelper.getUid());
    }

    /**
     * Both buttons dismiss the dialog and log an event from the tag of this.dialog, which is why
     * that reference is cleared only after the event is logged.
     */
    private void handleDialogClick(DialogInterface dialog, int which, Context context, SyncCallback callback) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                SyncSettings settings = getSyncSettings();
                // Auto sync is switched on and persisted; syncStarted is set only when a callback
                // exists to receive the result, and the dismiss listener reads it so that it does
                // not report a second, null result.
                if (!settings.autoSync) {
                    settings.autoSync = true;
                    updateSettings(settings);
                    if (NetworkUtils.isNetworkAvailable(app.getContext())) {
                        // This can still return STATE_IDLE when wifi-only is set and wifi is not
                        // connected, and the callback receives that state.
                        CloudSyncStatus state = startSyncIfIdle();
                        if (callback != null) {
                            syncStarted = true;
                            callback.onSyncResult(state);
                        }
                    }
                }
                dialog.dismiss();
                MobclickAgent.onEvent(context, getEventName(this.dialog, DialogInterface.BUTTON_POSITIVE));
                this.dialog = null;
            }

            break;

            case DialogInterface.BUTTON_NEGATIVE: {
                dialog.dismiss();
                MobclickAgent.onEvent(context, getEventName(this.dialog, DialogInterface.BUTTON_NEGATIVE));
                this.dialog = null;
            }
            break;
        }
    }

    private void markTipShown() {
        shownUids.add(LoginHelper.getUid());
    }

    /**
     * Nothing is shown when auto sync is already on or when a dialog is still showing, so at most
     * one prompt is visible at a time.
     */
    private void showSyncPrompt(Context context, CloudManager.SyncCallback callback, CloudSyncObservables.SyncStatus data) {
        if (syncSettings.autoSync) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        switch (data.kind) {
            case 2:
                showCloudSyncDialog(context, callback, data);
                break;
            case 1:
                showLocalSyncDialog(context, callback, data);
                break;
        }

    }

    /**
     * Above the threshold, the tip dialog is shown unless never-remind is set or this uid was
     * already prompted. From 1 up to the threshold, the plain dialog is shown at most once per
     * uid, because markCloudTipShown persists. Zero pending shows nothing.
     */
    private void showLocalSyncDialog(Context context, SyncCallback callback, CloudSyncObservables.SyncStatus data) {
        if (data.pendingCount > CloudManager.SYNC_THRESHOLD) {
            if (SyncSettings.isNeverRemindLocal()) {
                return;
            }
            if (hasShownTip()) {
                return;
            }
            // The uid is marked before the dialog is built, so it is not prompted again in this
            // process even if the dialog is closed without a choice.
            markTipShown();

            dialog = new SyncTipDialog(context, new DialogClickListener(this, context, callback));

            dialog.setOnDismissListener(new DialogDismissListener(dialog, this, callback));
            dialog.setTag(data);
            dialog.setTitle(R.string.cloud_storage_sync_local_title);
            String str = context.getString(R.string.cloud_storage_sync_local_explanation_android, "" + data.pendingCount);
            dialog.setTipsText(str);
            dialog.setLoadingState(true);
            dialog.setRetryState(true);

            dialog.showPersistent();
        } else if (data.pendingCount > 0) {
            if (SyncSettings.isCloudTipShown()) {
                return;
            }
            if (hasShownTip()) {
                return;
            }
            markTipShown();
            SyncSettings.markCloudTipShown();

            dialog = new CloudDialog(context, new DialogClickListener(this, context, callback));

            dialog.setOnDismissListener(new DialogDismissListener(dialog, this, callback));
            dialog.setTag(data);
            dialog.showPersistent();
        }
    }

    /**
     * The persisted flag is checked before the count, so once the cloud prompt has been shown for
     * a uid it never shows again; a count of exactly 1 selects the singular text.
     */
    private void showCloudSyncDialog(Context context, SyncCallback callback, CloudSyncObservables.SyncStatus data) {
        if (SyncSettings.isServerNotSyncTipShown()) {
            return;
        }
        if (data.pendingCount > 0) {
            if (hasShownTip()) {
                return;
            }
            markTipShown();
            SyncSettings.markServerNotSyncTipShown();

            dialog = new SyncTipDialog(context, new DialogClickListener(this, context, callback));

            dialog.setOnDismissListener(new DialogDismissListener(dialog, this, callback));
            dialog.setTag(data);
            dialog.setTitle(R.string.cloud_storage_sync_cloud_title);
            String str = context.getString(data.pendingCount == 1 ? R.string.cloud_storage_sync_cloud_explanation
                            : R.string.cloud_storage_sync_cloud_explanation_android
                    , "" + data.pendingCount);
            dialog.setTipsText(str);
            dialog.setRightButtonText(R.string.cloud_storage_sync_cloud_button_sync);
            dialog.setLeftButtonText(R.string.cloud_storage_sync_cloud_button_sync_later);

            dialog.showPersistent();
        }
    }

    /**
     * Starts cloud synchronization if the state is idle, else returns the current state.
     *
     * @return the sync result
     */
    public CloudSyncStatus startSyncIfIdle() {
        return syncState.getOrStartSync();
    }

    /**
     * Cancel the delayed sync operation.
     */
    public void cancelDelayedSync() {
        syncState.cancelSync();

    }

    public CloudSyncStatus stopSync(boolean dismiss) {
        return syncState.stopSync(dismiss);
    }

    /**
     * Copies into the held settings object, which also persists them, instead of replacing it, so
     * later getSyncSettings callers see the change; when called with the held object itself, as
     * handleDialogClick does, it only persists it. Turning auto sync off clears syncStarted, so a
     * later dismissal without a started sync can report null again.
     */
    public void updateSettings(SyncSettings settings) {
        this.syncSettings.copyFrom(settings);
        if (!settings.autoSync) {
            syncStarted = false;
        }
    }

    /**
     * Subscribe the sync events and show a sync prompt for the emitted status.
     *
     * @param observable the local-data-observable or server-data-observable
     * @param fragment the UI host of the dialog
     * @param callback SyncCallback
     */
    public void subscribeSync(Observable<CloudSyncObservables.SyncStatus> observable, final BaseFragment fragment,
                              final SyncCallback callback) {
        // Returning early when signed out or when auto sync is on leaves any earlier subscription
        // in place; otherwise clear drops it, so only the newest observable can prompt.
        if (!LoginHelper.isLogin()) {
            return;
        }

        if (syncSettings.autoSync) {
            return;
        }

        disposables.clear();

        // The stream ends when the fragment is destroyed; work runs on the io scheduler and the
        // prompt is shown on the main thread.
        Disposable disposable = observable
                .compose(fragment.bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io()) //触发数据处理
                .observeOn(AndroidSchedulers.mainThread()) //指定主线程回调
                .subscribe(new Consumer<CloudSyncObservables.SyncStatus>() {
                    @Override
                    public void accept(CloudSyncObservables.SyncStatus data) throws Exception {
                        showSyncPrompt(fragment.getHostActivity(), callback, data);
                    }
                });
        disposables.add(disposable);
    }

    public void syncWithLocalData(BaseFragment fragment, SyncCallback callback) {
        subscribeSync(CloudSyncObservables.observeLocalChanges(), fragment, callback);
    }

    public void syncWithCloudData(BaseFragment fragment, SyncCallback callback) {
        subscribeSync(CloudSyncObservables.observeServerChanges(), fragment, callback);
    }

    /**
     * Also runs at the start of init, when most fields are still null; the checks on disposables
     * and syncState and the try around unregisterReceiver let that first call pass.
     */
    public void release() {
        dismissDialog();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        // With settings null, CloudSyncState.shouldSync returns false until init loads them again.
        syncSettings = null;
        capacityCache = null;
        if (syncState != null) {
            syncState.release();
        }
        try {
            app.getContext().unregisterReceiver(netReceiver);
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
        }
        SyncingNotes.clearAll();
    }

    public void openSettingsPage() {
        DataBridge bridge = new DataBridge();
        bridge.setRequestCode(40000);
        app.sendRequestAsync(CloudCapacityServlet.class, bridge);
    }
    public SyncSettings getSyncSettings() {
        return syncSettings;
    }



    public CloudSyncStatus getSyncState() {
        return syncState.getState();
    }


    /**
     * Builds the cache lazily; release nulls it, so the next call creates a fresh cache that
     * reloads from preferences for the current uid.
     */
    public UserCloudCapacity getCapacity() {
        if (capacityCache == null) {
            capacityCache = new CapacityCache();
        }

        return capacityCache.getCapacity();
    }

    public void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Order matters: release first tears down any earlier receiver, subscriptions and sync state,
     * then fresh ones are built; settings are loaded before anything reads them, and the capacity
     * is preloaded from preferences.
     */
    public void init() {
        release();
        disposables = new CompositeDisposable();
        syncState = new CloudSyncState(app);
        syncSettings = SyncSettings.load();
        getCapacity();
        registerNetReceiver();
    }

    /**
     * Unlike startSyncIfIdle, this ignores the auto-sync and wifi-only settings and needs only an
     * available network.
     */
    public CloudSyncStatus forceStartSync() {
        return syncState.startSyncNow();
    }



    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog != null) {
            dialog.adjustDimensions(newConfig);
        }
    }

    /**
     * Replaces any pending scheduled run with one after SyncSettings.SYNC_INTERVAL_MS.
     */
    public void scheduleDelayedSync() {
        syncState.scheduleSync();
    }

    public void setCapacity(UserCloudCapacity capacity) {
        if (capacityCache == null) {
            capacityCache = new CapacityCache();
        }
        capacityCache.setCapacity(capacity);
    }

    public interface SyncCallback {
        void onSyncResult(CloudSyncStatus state);
    }

    /**
     * Static, so it holds the manager explicitly; it forwards clicks with the context and callback
     * captured when the dialog was built.
     */
    private static class DialogClickListener implements DialogInterface.OnClickListener {

        private CloudManager manager;
        private SyncCallback callback;
        private Context context;

        public DialogClickListener(CloudManager manager, Context context, SyncCallback callback) {
            this.manager = manager;
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            manager.handleDialogClick(dialog, which, context, this.callback);
        }
    }

    private static class DialogDismissListener implements DialogInterface.OnDismissListener {
        private CloudDialog dialog;
        private CloudManager manager;
        private SyncCallback callback;

        public DialogDismissListener(CloudDialog dialog, CloudManager manager, SyncCallback callback) {
            this.dialog = dialog;
            this.manager = manager;
            this.callback = callback;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            SyncSettings settings = manager.getSyncSettings();
            if (settings.autoSync && !manager.syncStarted) {
                if (callback != null) {
                    callback.onSyncResult(null);
                }
            }

            Object object = this.dialog.getTag();
            if (object != null && (object instanceof CloudSyncObservables.SyncStatus)) {
                CloudSyncObservables.SyncStatus data = (CloudSyncObservables.SyncStatus) object;
                // kind 1: local changes
                if (data.kind == 1 && (this.dialog.isAutoDismiss())) {
                    SyncSettings.markNeverRemindLocal();
                }
            }
        }
    }

    public class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network, a pending delayed sync is cancelled and nothing is
            // started.
            if (activeNetInfo == null) {
                CloudManager.this.cancelDelayedSync();
                return;
            }
            if (!activeNetInfo.isAvailable()) {
                CloudManager.this.cancelDelayedSync();
            } else {
                // On an available network, a sync attempt is posted after five seconds;
                // startSyncIfIdle still applies the settings checks, and it starts a run only if
                // the state is idle.
                DrawingApplication.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CloudManager.this.startSyncIfIdle();
                    }
                }, 5000L);
            }
        }
    }
}
