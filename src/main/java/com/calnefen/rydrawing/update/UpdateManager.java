/*
 * Asks a server whether a newer app version exists, can prompt the user, downloads the APK with a
 * progress notification and then starts the system installer. initialize() builds one process-wide
 * instance on the application context, registers a connectivity receiver and reads the last known
 * newest version code from shared preferences; getInstance() throws until initialize() has run.
 * doUpdate stores the server reply in the shared updateInfo field, saves newVersion and may show a
 * forced or optional dialog. Accepting a dialog goes through the storage permission and network
 * checks and then reaches downloadApk. downloadApk is guarded by the static isDownloading flag and
 * reports to one UpdateEventListener and a notification; cancelUpdate and resetUpdateFlags clear
 * that download state.
 */
package com.calnefen.rydrawing.update;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.activity.UpdateActivity;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.base.VersionInfo;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.dialog.ForceUpdateDialog;
import com.calnefen.rydrawing.update.dialog.UpdateDialog;
import com.calnefen.rydrawing.update.download.DownloadHttpClient;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.UrlUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 检查及更新工具类
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";

    // 上次发起检查的时间
    private static final String LAST_CHECK_TIME = "last_check_time";

    /**
     * Preference key for the newest version code from the last completed check; the constructor
     * reads it and each completed check rewrites it.
     */
    private static final String NEW_VERSION_CODE_FLAG = "n_v_f";

    /**
     * A fixed id, so each progress update replaces the same notification and
     * cancel(NOTIFICATION_ID) removes it.
     */
    private static final int NOTIFICATION_ID = 3;

    // 1天
    private static final long CHECK_DELAY = 24 * 60 * 60 * 1000;

    /**
     * Receives the lifecycle of one APK download; the single registered listener is called from
     * the download observer and from cancelUpdate.
     */
    public interface UpdateEventListener {

        /**
         * Called from the download observer's onSubscribe, before any progress is reported.
         */
        void onStart();

        /**
         * Gets the bytes read so far, the total content length and whether the transfer has
         * finished, as passed on by the DownloadProgressListener.
         */
        void onProgress(long progress, long max, boolean done);

        void onError(Throwable t);

        void onComplete();

        /**
         * Called by cancelUpdate, which then drops the listener, so it must be set again for the
         * next download.
         */
        void onCancel();

    }

    /**
     * Receives the result of checkUpdate(listener); it is held only weakly, so a listener that is
     * garbage-collected before the reply gets no callback.
     */
    public interface OnCheckUpdateListener {

        /**
         * Receives the current updateInfo field, which stays null if no reply has ever been
         * stored.
         */
        void onCheckComplete(UpdateInfo updateInfo);

        void onError();
    }

    /**
     * volatile so that the double-checked locking in initialize() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile UpdateManager sInstance;

    /**
     * Holds the application context, so the singleton does not keep an activity in memory.
     */
    private Context mContext;

    private BroadcastReceiver networkReceiver;

    /**
     * Handle of the running download, set in the download observer's onSubscribe and used by
     * cancelUpdate to stop it.
     */
    private Disposable currentDisposable;

    /**
     * Last UpdateInfo from the server; the check callbacks, the dialogs, doDownload and the
     * network receiver all read it.
     */
    private UpdateInfo updateInfo;

    private NotificationManager notificationManager;

    /**
     * Built only when a download asks for a notification; progress updates skip the notification
     * while this or notificationManager is null.
     */
    private NotificationCompat.Builder builder;

    private UpdateEventListener updateEventListener;

    /**
     * Static; downloadApk sets it to true and resetUpdateFlags clears it, and while it is true a
     * second download is refused.
     */
    private static boolean isDownloading = false;

    // 最新的版本,检查升级获得
    private int newVersion;

    /**
     * Runs once, through initialize(); the receiver registered here stays registered until
     * destroy().
     */
    private UpdateManager(Context context) {
        mContext = context.getApplicationContext();
        networkReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(networkReceiver, filter);
        // Defaults to the installed version code, so getLastCheckHasNewVersion() is false until a
        // check has stored a higher one.
        newVersion = PreferenceHelper.getDefaultSharedPreferences()
                .getInt(NEW_VERSION_CODE_FLAG, AppGlobals.VERSION.getVersionCode());
    }


    private UpdateService getUpdateService() {
        return RyHttpClient.getInstance().getService(UpdateService.class);
    }

    /**
     * Double-checked locking: only the first call builds the instance, so the context passed by
     * any later call is ignored.
     */
    public static UpdateManager initialize(Context context) {
        if (sInstance == null) {
            synchronized (UpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new UpdateManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取实例对象
     */
    public static UpdateManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return sInstance;
    }


    /**
     * 升级操作
     *
     * @param showUpdateInfo 是否显示更新信息，通知栏和Dialog提示给用户
     */
    private void doUpdate(final OnCheckUpdateListener listener, final boolean showUpdateInfo) {
        LogUtils.debug("updatemanager packagename", mContext.getPackageName());

        VersionInfo versionInfo = AppGlobals.VERSION;
        LogUtils.debug("updatemanager version", versionInfo.getVersionCode() + "");
        // A weak reference keeps a pending request from holding the caller, for example an
        // activity, in memory.
        WeakReference<OnCheckUpdateListener> mWeakReference = listener == null ? null : new WeakReference<>(listener);
        // The request runs on the IO scheduler and the callbacks below run on the Android main
        // thread, so dialogs can be shown from them directly.
        getUpdateService().checkUpdate(mContext.getPackageName(), versionInfo.getVersionCode())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UpdateInfo>() {
                    Disposable disposable;

                    @Override
                    public void onComplete() {
                        // Falls back to the installed version code when no app entry arrived.
                        // Example: installed 10 and server reports 12 gives newVersion 12, so
                        // getLastCheckHasNewVersion() returns true.
                        newVersion = updateInfo == null || updateInfo.app == null ? AppGlobals.VERSION.getVersionCode() : updateInfo.app.versionCode;
                        PreferenceHelper.getDefaultSharedPreferences()
                                .edit()
                                .putInt(NEW_VERSION_CODE_FLAG, newVersion)
                                .apply();
                        if (mWeakReference != null) {
                            final OnCheckUpdateListener listener = mWeakReference.get();
                            if (listener != null) {
                                listener.onCheckComplete(updateInfo);
                            }
                        }
                        // The dialog is shown only when asked for and when the reply has a
                        // download URL, because doDownload reads updateInfo.app.apkUrl.
                        if (showUpdateInfo)
                            if (updateInfo != null && updateInfo.app != null
                                    && updateInfo.app.apkUrl != null) {
                                showUpdateInfoDialog();
                            }
                        //检查更新完毕, 移除订阅. 完成使命
                        disposable.dispose();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // On failure newVersion and its saved preference keep their previous
                        // values.
                        LogUtils.error(TAG, "onError: " + e.getMessage());
                        if (mWeakReference != null) {
                            final OnCheckUpdateListener listener = mWeakReference.get();
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                        //检查更新完毕, 移除订阅. 完成使命
                        disposable.dispose();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull UpdateInfo updateInfo) {
                        if (updateInfo == null) {
                            return;
                        }
                        LogUtils.debug(TAG, updateInfo.toString());
                        // Stores the reply in the shared field that onComplete, the dialogs and
                        // doDownload read afterwards.
                        setUpdateInfo(updateInfo);
                    }
                });


    }

    /**
     * 权限已授予，关闭弹框并开始下载前的检查
     */
    private void permissionGranted(final DialogInterface dialog) {
        // The update dialog is dismissed first, so it does not stay on screen under the Wi-Fi
        // prompt.
        dialog.dismiss();
        preCheckDownload();
    }

    /**
     * Three cases: with no network a toast is shown, on a non-Wi-Fi connection the user must
     * confirm first, and on Wi-Fi the download starts at once.
     */
    private void preCheckDownload() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtil.makeToastFromResource(mContext, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
        } else if (!NetworkUtils.isWifiConnected(mContext)) {
            BaseActivity activity = AppGlobals.getApplication().getCurrentActivity();
            // If there is no current activity that is resumed and not finishing, no confirmation
            // is shown and nothing is downloaded.
            if (activity != null && !activity.isFinishing() && activity.isResumed()) {
                final Dialog isNotepWifiDialog = new CommonDialog.Builder(activity)
                        .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                        .setMessage(R.string.board_settings_dfu_view_not_wifi_tip_message)
                        .setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.common_ok, (dialog, which) -> {
                            dialog.dismiss();
                            doDownload();
                        }).create();

                // Checked again just before show(), so the dialog is only attached to an activity
                // that is still in the foreground.
                if (!activity.isFinishing() && activity.isResumed()) {
                    isNotepWifiDialog.show();
                }
            }
        } else {
            doDownload();
        }
    }

    private void doDownload() {
        if (isDownloading) {
            return;
        }
        // Needs updateInfo with a non-null app. It downloads with a notification to the cache path
        // that installNewApk reads later.
        downloadApk(updateInfo.app.apkUrl, getDownloadApkPath(), true);
    }

    /**
     * Unregisters the connectivity receiver and stops any running download.
     */
    public void destroy() {
        if (networkReceiver != null)
            mContext.unregisterReceiver(networkReceiver);
        cancelUpdate();
    }


    /**
     * Clears all per-download state so that a new downloadApk call can start; the event listener
     * is kept.
     */
    private void resetUpdateFlags() {
        isDownloading = false;
        currentDisposable = null;
        notificationManager = null;
        builder = null;
    }


    /**
     * Stops the running download, removes its notification, tells the listener once and then
     * resets the download flags.
     */
    public void cancelUpdate() {
        if (currentDisposable != null && !currentDisposable.isDisposed()) {
            currentDisposable.dispose();
        }
        // builder is non-null only if this download created a notification.
        if (builder != null && notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        if (updateEventListener != null) {
            updateEventListener.onCancel();
            updateEventListener = null;
        }
        if (isDownloading) {
            if (updateEventListener != null) {
                updateEventListener.onCancel();
                updateEventListener = null;
            }
        }
        resetUpdateFlags();
    }

    /**
     * 网络改变重新检查更新
     */
    public class NetBroadcastReceiver extends BroadcastReceiver {

        /**
         * On a change to an available network, and only when an earlier check has stored
         * updateInfo, it calls the no-argument checkUpdate().
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                if (updateInfo != null) {
                    checkUpdate();
                }
            }
        }
    }


    /**
     * 网络恢复时调用，目前不执行任何检查
     */
    public void checkUpdate() {
    }

    /**
     * 检查是否需要升级
     */
    public void checkUpdate(OnCheckUpdateListener listener) {
        // Passes false, so this path only reports to the listener and shows no update dialog.
        doUpdate(listener, false);
    }


    /**
     * synchronized so that two callers cannot both pass the isDownloading check before the flag is
     * set to true.
     */
    public synchronized void downloadApk(String downloadUrl, String path, final boolean needNotification) {
        LogUtils.info(TAG, "downloadApk: url = " + downloadUrl);
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtil.makeToastFromResource(mContext, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Calls made while a download is running return without a message; the first download
        // keeps its listener and notification.
        if (isDownloading) {
            return;
        }
        if (needNotification) {
            ToastUtil.makeToastFromResource(mContext, R.string.update_dialog_start_tips_android, Toast.LENGTH_SHORT).show();
        }
        isDownloading = true;
        // The HTTP client gets a base URL that UrlUtils.trimToHostRoot builds from the download
        // URL, while download() below gets the full URL.
        String baseUrl = UrlUtils.trimToHostRoot(downloadUrl);
        DownloadHttpClient downloadHttpClient = new DownloadHttpClient(baseUrl, new DownloadProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                LogUtils.debug(TAG, "bytesRead = " + bytesRead + " /" + contentLength);
                if (updateEventListener != null) {
                    updateEventListener.onProgress(bytesRead, contentLength, done);
                }
                // The notification is only updated after onSubscribe has created builder and
                // notificationManager.
                if (needNotification && builder != null && notificationManager != null) {
                    // Adding 0.0f forces floating-point division: 512 of 2048 bytes gives 0.25 ×
                    // 100 = 25, where integer division would stay 0 until the end.
                    int progress = (int) (bytesRead / (contentLength + 0.0f) * 100);
                    builder.setProgress(100, progress, false);
                    builder.setContentText(mContext.getString(R.string.update_dialog_downloaded_android)
                            + progress + "%");
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }
        });

        // onSubscribe prepares the listener and the notification, onError and onComplete clean up,
        // and only a completed download is installed.
        downloadHttpClient.download(mContext, downloadUrl, path, new Observer() {

            boolean error;

            @Override
            public void onSubscribe(@NonNull Disposable d) {
                // Kept so that cancelUpdate can dispose the running download.
                currentDisposable = d;
                if (updateEventListener != null) {
                    updateEventListener.onStart();
                }
                notificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (needNotification) {
                    // API 26 and above need a notification channel; its lights, vibration, sound
                    // and badge are turned off so that frequent progress updates stay quiet.
                    if (Build.VERSION.SDK_INT >= 26) {
                        NotificationChannel notificationChannel =
                                new NotificationChannel("1",
                                        mContext.getResources().getString(R.string.update_dialog_find_new_version_downloading), NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.enableLights(false);
                        notificationChannel.setShowBadge(false);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setSound(null, null);
                        notificationManager.createNotificationChannel(notificationChannel);
                        builder =
                                new NotificationCompat.Builder(mContext, "1");
                    } else {
                        builder =
                                new NotificationCompat.Builder(mContext);
                    }
                    builder.setSmallIcon(R.drawable.icon)
                            .setContentInfo(mContext.getString(R.string.update_dialog_going_android))
                            .setContentTitle(mContext.getString(R.string.update_dialog_find_new_version_downloading));
                    // Tapping the notification opens UpdateActivity with the mode extra set to 2.
                    Intent intentUpdate = new Intent(mContext, UpdateActivity.class);
                    intentUpdate.putExtra("mode", 2);
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
                    // so a tap uses this intent.
                    PendingIntent pendingIntent = PendingIntent.getActivities(mContext, 0, new Intent[]{intentUpdate},
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentIntent(pendingIntent);
                }
            }

            @Override
            public void onNext(@NonNull Object o) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (updateEventListener != null) {
                    updateEventListener.onError(e);
                }
                if (needNotification && notificationManager != null) {
                    // On API 26 and above, deleting the channel also removes its notification;
                    // older versions cancel the notification by its id.
                    if (Build.VERSION.SDK_INT >= 26) {
                        notificationManager.deleteNotificationChannel("1");
                    } else {
                        notificationManager.cancel(UpdateManager.NOTIFICATION_ID);
                    }
                }
                // Clears isDownloading so that the user can try again.
                resetUpdateFlags();
                error = true;
            }

            @Override
            public void onComplete() {
                if (updateEventListener != null) {
                    updateEventListener.onComplete();
                }
                if (needNotification && notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        notificationManager.deleteNotificationChannel("1");
                    } else {
                        notificationManager.cancel(UpdateManager.NOTIFICATION_ID);
                    }
                }
                // Installs only if onError has not run on this observer.
                if (!error) {
                    installNewApk();
                }
                resetUpdateFlags();
            }
        });
    }

    /**
     * 显示版本信息，让用户选择是否更新
     */
    private void showUpdateInfoDialog() {
        // The prompt needs a foreground BleBaseActivity that is resumed and not finishing;
        // otherwise it is skipped without any message.
        BaseActivity activity = AppGlobals.getApplication().getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof BleBaseActivity)) {
            return;
        }
        final BleBaseActivity frontActivity = (BleBaseActivity) activity;
        if (frontActivity.isFinishing() || !frontActivity.isResumed()) {
            return;
        }

        UpdateInfo updateInfo = UpdateManager.getInstance().getUpdateInfo();
        if (updateInfo == null) {
            return;
        }
        // A forceUpdateFlag of 1 selects the forced dialog, which has no time limit; any other
        // value gets the optional dialog, shown at most once per CHECK_DELAY.
        if (this.updateInfo.app.forceUpdateFlag == 1) { //强制更新
            //强制升级
            UpdateDialog dialog = new ForceUpdateDialog(frontActivity,
                    (DialogInterface dialogInterface, int which) -> {
                        // Storage permission is needed before UpdateActivity takes over the forced
                        // update; if it is denied, only the analytics event is logged.
                        if (AndPermission.hasPermissions(frontActivity, CommonUtils.getStoragePermissions())) {
                            UpdateActivity.startForForceUpdate(frontActivity);
                        } else {
                            AndPermission.with(frontActivity).runtime().permission(CommonUtils.getStoragePermissions())
                                    .onGranted(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> data) {
                                            Analytics.getInstance().logPermissionGranted();
                                            UpdateActivity.startForForceUpdate(frontActivity);
                                        }
                                    })
                                    .onDenied(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> data) {
                                            Analytics.getInstance().logPermissionDenied();
                                        }
                                    })
                                    .start();
                        }
                    });
            dialog.setVersion(this.updateInfo.app.versionName);
            // Uses the updateInfo text when CommonUtils.isChinese() is true and englishUpdate
            // otherwise.
            dialog.setUpdateInfo(CommonUtils.isChinese() ? updateInfo.app.updateInfo : updateInfo.app.englishUpdate);
            dialog.showDialog();
        } else {
            long lastTime = PreferenceHelper.getDefaultSharedPreferences().getLong(LAST_CHECK_TIME, 0);
            // CHECK_DELAY is 24 × 60 × 60 × 1000 = 86,400,000 ms; if the user answered 10 hours
            // ago, the dialog is skipped. The default of 0 lets the first check through.
            if (System.currentTimeMillis() - lastTime < CHECK_DELAY) {
                return;
            }
            //不强制升级
            UpdateDialog dialog = new UpdateDialog(frontActivity,
                    (DialogInterface dialog1, int which) -> {
                        // The time is saved on any button press, so declining also hides the
                        // dialog for the next 24 hours.
                        PreferenceHelper.getDefaultSharedPreferences()
                                .edit()
                                .putLong(LAST_CHECK_TIME, System.currentTimeMillis())
                                .apply();
                        // Only the positive button starts the permission and download steps.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (AndPermission.hasPermissions(frontActivity, CommonUtils.getStoragePermissions())) {
                                permissionGranted(dialog1);
                            } else {
                                AndPermission.with(frontActivity).runtime().permission(CommonUtils.getStoragePermissions())
                                        .onGranted(new Action<List<String>>() {
                                            @Override
                                            public void onAction(List<String> data) {
                                                Analytics.getInstance().logPermissionGranted();
                                                permissionGranted(dialog1);
                                            }
                                        })
                                        .onDenied(new Action<List<String>>() {
                                            @Override
                                            public void onAction(List<String> data) {
                                                Analytics.getInstance().logPermissionDenied();
                                            }
                                        })
                                        .start();
                            }
                        }
                    });
            dialog.setVersion(this.updateInfo.app.versionName);
            dialog.setUpdateInfo(CommonUtils.isChinese() ? updateInfo.app.updateInfo : updateInfo.app.englishUpdate);
            dialog.showDialog();
        }

    }

    /**
     * 安装新版本
     */
    public void installNewApk() {
        // The intent is started from the application context, so FLAG_ACTIVITY_NEW_TASK is needed;
        // the read grant lets the installer open the content URI.
        Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
        installApkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same fixed path that doDownload writes to; an APK that downloadApk saved to another
        // path is not found here.
        File downloadApkFile = new File(getDownloadApkPath());
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(mContext, "com.calnefen.rydrawing.fileprovider", downloadApkFile);
        } else {
            uri = Uri.fromFile(downloadApkFile);

        }
        installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The package-archive MIME type sends the intent to the system package installer.
        installApkIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(installApkIntent);
    }


    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    /**
     * 是否正在下载更新
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * A fixed name in the cache directory, so each download replaces the previous file.
     */
    public String getDownloadApkPath() {
        return mContext.getCacheDir()+ File.separator+"update.apk";
    }

    /**
     * Only one listener is kept: setting another replaces it, and cancelUpdate clears it.
     */
    public void setUpdateEventListener(UpdateEventListener l) {
        updateEventListener = l;
    }

    /**
     * 在上次检查更新获知,是否有新版本
     * @return boolean
     */
    public boolean getLastCheckHasNewVersion() {
        // True only when the saved newest version code is greater than the installed one; an equal
        // or lower value gives false.
        return newVersion > AppGlobals.VERSION.getVersionCode();
    }


}
