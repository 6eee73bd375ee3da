/*
 * Singleton that checks the server for language resources, looks up the download details of one
 * resource, and downloads and unzips it into the app's files directory. initialize must run before
 * getInstance. Each request runs on an IO thread and reports on the main thread to one of three
 * listeners: check, URL lookup or download. The first call that needs the HTTP service also
 * registers a connectivity receiver, which reruns the check when the network returns and no update
 * info is held yet; destroy unregisters it. A static flag lets only one download run at a time.
 */
package com.calnefen.rydrawing.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calnefen.recokit.RecognitionLanguageManager;
import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.update.download.DownloadHttpClient;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.UrlUtils;
import com.calnefen.rydrawing.widget.ToastUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public final class LangUpdateManager {

    public static final String TAG = "LangUpdateManager";

    private volatile static LangUpdateManager sInstance;
    private Context mContext;


    /**
     * Set by doDownloadResource; getDownloadPath, getCurrentDownloadLangKey and the unzip step
     * read it, so they need a download to have started.
     */
    private LanguageItem currentDownloadLang;
    private LangUpdateInfo langUpdateInfo;
    private LangResourceInfo resourceInfo;

    private LangUpdateService langUpdateService;
    private LangUpdateEventListener checkUpdateEventListener;
    private LangUpdateEventListener downloadResourceListener;
    private LangUpdateEventListener getUrlEventListener;

    private static final String LAST_CHECK_TIME = "lang_last_check_time";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before being widened to
     * long.
     */
    private static final long CHECK_DELAY = 1000 * 60 * 60 * 24; //24 hours
    private BroadcastReceiver networkReceiver;
    /**
     * Set in downloadResource and cleared on download error or completion; doDownloadResource and
     * downloadResource both refuse to start while it is true.
     */
    private static boolean isDownloading;

    private LangUpdateManager(Context context) {
        mContext = context.getApplicationContext();
    }


    public static LangUpdateManager getInstance() {

        if (sInstance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }

        return sInstance;
    }

    public static LangUpdateManager initialize(Context context) {
        if (sInstance == null) {
            synchronized (LangUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new LangUpdateManager(context);
                }
            }
        }
        return sInstance;
    }


    /**
     * check language update
     */
    public void checkUpdate() {

        // With no network the method returns before storing a check time, and no listener is
        // called.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return;
        }

        // Must run before docheckUpdate, which uses langUpdateService without a null check.
        initServiceIfNeed();

        // get last check time .
        SharedPreferences preferences = PreferenceHelper.getDefaultSharedPreferences();
        preferences.getLong(LAST_CHECK_TIME, 0);
        System.currentTimeMillis();

        //start check
        preferences.edit().putLong(LAST_CHECK_TIME, System.currentTimeMillis()).apply();
        docheckUpdate();
    }


    private void initServiceIfNeed() {
        // A null service means not initialised, so the service and the receiver are set up
        // together exactly once until destroy resets both.
        if (langUpdateService == null) {
            langUpdateService = RyHttpClient.getInstance().getService(LangUpdateService.class);
            networkReceiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(networkReceiver, filter);
        }
    }

    public void destroy() {
        if (networkReceiver != null) {
            // Clearing the service too means the next initServiceIfNeed call registers a fresh
            // receiver.
            mContext.unregisterReceiver(networkReceiver);
            networkReceiver = null;
            langUpdateService = null;
        }
        cancelUpdate();
    }

    private void cancelUpdate() {

    }



    /**
     * Only reached after initServiceIfNeed: directly from checkUpdate, and from the receiver,
     * which exists only once the service is set.
     */
    private void docheckUpdate() {
        langUpdateService.queryResources()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LangUpdateInfo>() {
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(LangUpdateInfo langUpdateInfo) {

                        // An empty reply keeps the previous langUpdateInfo.
                        if (langUpdateInfo == null) {
                            return;
                        }

                        setUpdateInfo(langUpdateInfo);

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (checkUpdateEventListener != null) {
                            checkUpdateEventListener.onError(e);
                        }
                        // The listener is told first, then the subscription is disposed.
                        disposable.dispose();
                    }

                    @Override
                    public void onComplete() {

                        if (checkUpdateEventListener != null) {
                            // The listener receives no data; it reads the result through
                            // getLangUpdateInfo.
                            checkUpdateEventListener.onComplete();
                        }
                    }
                });




    }

    public void getLangUpdateInfoHasUrl(String version, String lang) {
        initServiceIfNeed();

        // Cleared first, so getLangResourceInfo returns null until this lookup delivers a new
        // answer.
        resourceInfo = null;
        LogUtils.info(TAG, "version:" + version + " lang:" + lang);
        langUpdateService.queryResourceInfo(version, lang)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LangResourceInfo>() {
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(LangResourceInfo langResourceInfo) {

                        // A null answer leaves resourceInfo null, so a listener reading it in
                        // onComplete has to allow for null.
                        if (langResourceInfo != null) {
                            setLangResourceInfo(langResourceInfo);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getUrlEventListener != null) {
                            getUrlEventListener.onError(e);
                        }
                        disposable.dispose();
                    }

                    @Override
                    public void onComplete() {

                        if (getUrlEventListener != null) {
                            getUrlEventListener.onComplete();
                        }

                    }
                });

    }


    /**
     * synchronized together with the flag check, so two callers cannot both start a download.
     */
    private synchronized void downloadResource(String url, String filePath) {

        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            // With no network the user sees a toast, but no listener is called.
            ToastUtil.makeToastFromResource(mContext, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (isDownloading) {
            return;
        } else {
            isDownloading = true;
        }

        String baseUrl = UrlUtils.trimToHostRoot(url);

        // Forwards the client's bytes read, content length and done flag unchanged to the download
        // listener.
        DownloadHttpClient downloadHttpService = new DownloadHttpClient(baseUrl, new DownloadProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                if (downloadResourceListener != null) {
                    downloadResourceListener.onProgress(bytesRead, contentLength, done);
                }
            }
        });

        downloadHttpService.download(mContext, url, filePath, new Observer<Object>() {

            boolean error;

            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull Object o) {
                LogUtils.info(TAG, "DownloadHttpClient onNext  ");
            }

            @Override
            public void onError(@NonNull Throwable e) {

                // Clearing the flag lets a new download start after a failure.
                isDownloading = false;

                if (downloadResourceListener != null) {
                    downloadResourceListener.onError(e);
                }
            }

            @Override
            public void onComplete() {
                //unzip file
                if (FileUtils.unzip(getDownloadPath(), mContext.getFilesDir().toString() + "/lang")) {
                    // The version is saved only after a successful unzip, so a failed extraction
                    // does not record the language as installed.
                    RecognitionLanguageManager.getInstance().saveLanguageVersion(currentDownloadLang.lang, currentDownloadLang.version);
                    if (downloadResourceListener != null) {
                        downloadResourceListener.onComplete();
                    }
                } else {
                    // unzip failed ,return error
                    if (downloadResourceListener != null) {
                        // Reports a failed unzip as an error with a null Throwable, so listeners
                        // must allow for null.
                        downloadResourceListener.onError(null);
                    }
                }
                resetUpdateFlags();
                // The flag is cleared on success and on unzip failure alike.
                isDownloading = false;
            }
        });
    }


    private String getDownloadPath() {
        // Builds the zip path in the cache directory, for example the lang "en" gives
        // cache/en.zip.
        return mContext.getCacheDir() + "/" + currentDownloadLang.lang + ".zip";
    }

    private void resetUpdateFlags() {
        isDownloading = false;
    }

    public LangResourceInfo getLangResourceInfo() {
        return resourceInfo;
    }

    public LangUpdateInfo getLangUpdateInfo() {
        return langUpdateInfo;
    }

    private void setLangResourceInfo(LangResourceInfo resourceInfo) {
        this.resourceInfo = resourceInfo;
    }

    private void setUpdateInfo(LangUpdateInfo updateInfo) {
        langUpdateInfo = updateInfo;
    }


    public boolean isDownloading() {
        return isDownloading;
    }

    public String getCurrentDownloadLangKey() {
        return currentDownloadLang.lang ;
    }



    public void doDownloadResource(LanguageItem currentDownloadLang) {

        initServiceIfNeed();
        // The flag is checked before currentDownloadLang is replaced, so a running download keeps
        // the language its completion step reads.
        if (isDownloading) {
            return;
        }

        this.currentDownloadLang = currentDownloadLang;
        LogUtils.info(TAG, " currentDownloadLang:" + this.currentDownloadLang.lang);
        downloadResource(currentDownloadLang.url, getDownloadPath());
    }

    public void setCheckUpdateEventListener(LangUpdateEventListener listener) {
        checkUpdateEventListener = listener ;
    }

    public void setDownloadResourceListener(LangUpdateEventListener listener) {
        downloadResourceListener = listener ;
    }

    public void setGetUrlEventListener(LangUpdateEventListener listener) {
        getUrlEventListener = listener ;
    }


    public class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // Runs on each connectivity broadcast with a usable network, but checks again only
            // while no update info has been received.
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                if (langUpdateInfo == null) {
                    docheckUpdate();
                }
            }


        }
    }

    public interface LangUpdateEventListener {
        void onComplete();

        void onError(Throwable e);

        void onStart();

        void onCancel();

        /**
         * The download path calls it with bytes read, content length and the done flag, in that
         * order.
         */
        void onProgress(long contentLength, long totalSize, boolean done);
    }
}
