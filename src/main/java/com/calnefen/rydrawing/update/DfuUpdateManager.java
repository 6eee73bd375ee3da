/*
 * Singleton that asks the firmware update server whether a newer version exists, and downloads
 * firmware files. initialize must run once before getInstance, which throws otherwise. checkUpdate
 * sends the request on an IO thread and stores the reply in updateInfo on the main thread. When
 * the stream completes, it passes the stored info to the listener it was given. Errors are only
 * logged, so the listener hears nothing on failure.
 */
package com.calnefen.rydrawing.update;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.net.DfuHttpClient;
import com.calnefen.rydrawing.update.download.DownloadHttpClient;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.UrlUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

/**
 * Used to check firmware update information.
 */
public class DfuUpdateManager {

    private static final String TAG = "DfuUpdateManager";
    /**
     * volatile so the double-checked locking in initialize publishes a fully built instance to
     * other threads.
     */
    private volatile static DfuUpdateManager sInstance;
    private Context mContext;

    // Check Update
    private DfuUpdateInfo updateInfo;
    private OnCheckUpdateListener mCheckUpdateListener;

    private DfuUpdateManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Activity or
        // Service it was created with.
        mContext = context.getApplicationContext();
    }

    public static DfuUpdateManager getInstance() {

        if (sInstance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }

        return sInstance;
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context.
     */
    public static DfuUpdateManager initialize(Context context) {
        if (sInstance == null) {
            synchronized (DfuUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new DfuUpdateManager(context);
                }
            }
        }
        return sInstance;
    }

    public DfuUpdateService getDfuService() {

        // Fetches the Retrofit service from DfuHttpClient on every call instead of caching it.
        return DfuHttpClient.getInstance().getService(DfuUpdateService.class);
    }

    public DfuUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(DfuUpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    public interface OnCheckUpdateListener {
        void onCheckComplete(DfuUpdateInfo info);
    }

    public void checkUpdate(String version, int deviceType, int buttonId, String serialNo, OnCheckUpdateListener listener) {

        // With no network, or with a null version or a device type of zero or less, the call
        // returns silently and the listener is never called.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return;
        }

        if (version == null || deviceType <= 0) {
            return;
        }

        doUpdate(version, deviceType, buttonId, serialNo, listener);
    }

    public void clearCheckUpdateListener() {
        mCheckUpdateListener = null;
    }

    private void doUpdate(String version, int deviceType, int buttonId, String serial, OnCheckUpdateListener listener) {
        // Kept in a field, so a newer check replaces the listener of an earlier one;
        // clearCheckUpdateListener drops it.
        mCheckUpdateListener = listener;
        // Language plus country, for example "en_US" for an English US locale.
        String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        // The arguments follow DfuUpdateService in order: version as the versionName query,
        // deviceType as the versionCode header and buttonId as the deviceType header, then the
        // serial, country and language.
        getDfuService().dfuCheckUpdate(version, deviceType, buttonId, serial, Locale.getDefault().getCountry(), language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DfuUpdateInfo>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull DfuUpdateInfo dfuUpdateInfo) {

                        if (dfuUpdateInfo == null) {
                            return;
                        }

                        setUpdateInfo(dfuUpdateInfo);

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // RxJava does not call onComplete after onError, so a failed check only
                        // leaves this log line.
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {

                        if (mCheckUpdateListener != null) {
                            // Passes the stored field, so a stream that completes without an item
                            // gives the listener whatever an earlier check left there, or null.
                            mCheckUpdateListener.onCheckComplete(updateInfo);
                        }
                    }
                });
    }

    public void downloadFramework(String url, final DownloadProgressListener downloadProgressListener,
                                  String path, Observer observer) {
        // The client is built for the URL's host root and then handed the full URL; a new client
        // is made for each download.
        String baseUrl = UrlUtils.trimToHostRoot(url);
        DownloadHttpClient downloadHttpClient = new DownloadHttpClient(baseUrl, downloadProgressListener);
        downloadHttpClient.download(mContext, url, path, observer);
    }
}
