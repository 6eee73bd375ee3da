/*
 * Keeps one app-wide card loader, created by initialize or lazily by getInstance from the app
 * context. loadImageAndLinkUrl asks the market service for the cards of the current country on an
 * IO thread and hands the reply to the main thread. A successful reply replaces the kept list
 * before the listener hears of it.
 */
package com.calnefen.rydrawing.operation;

import android.content.Context;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.RegionUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the settings tab's operation cards (its banner) from the market service and keeps the last
 * list; the listener hears when a load ends.
 */
public class OperationCardManager {

    /** The end of a load, on the main thread. */
    public interface OnLoadingListener {
        void onComplete();

        void onError(Throwable throwable);
    }

    /**
     * Double-checked locking in initialize needs this volatile so other threads see a fully built
     * instance.
     */
    private static volatile OperationCardManager instance;

    private final Context context;
    /**
     * Until the first load succeeds this holds an empty info whose data array is null.
     */
    private OperationCardInfo cardInfo = new OperationCardInfo();
    private OnLoadingListener loadingListener;
    private Disposable loading;

    private OperationCardManager(Context context) {
        // The application context is kept so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (OperationCardManager.class) {
                if (instance == null) {
                    instance = new OperationCardManager(context);
                }
            }
        }
    }

    public static OperationCardManager getInstance() {
        if (instance == null) {
            initialize(AppGlobals.getAppContext());
        }
        return instance;
    }

    public OperationCardInfo getCardInfo() {
        return cardInfo;
    }

    public void setLoadingListener(OnLoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    /**
     * Starts loading the cards; false when there is no network (nothing is started).
     */
    public boolean loadImageAndLinkUrl() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        // A load still running is not started twice; it still counts as started.
        if (loading != null && !loading.isDisposed()) {
            return true;
        }
        loading = RyHttpClient.getInstance().getService(OperationCardService.class)
                .requestCards(RegionUtils.getCountry())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    cardInfo = info;
                    if (loadingListener != null) {
                        loadingListener.onComplete();
                    }
                }, throwable -> {
                    if (loadingListener != null) {
                        loadingListener.onError(throwable);
                    }
                });
        return true;
    }

    /**
     * The singleton itself stays, so a later load works, but nobody hears of it until a listener
     * is set again.
     */
    public void destroy() {
        if (loading != null) {
            loading.dispose();
        }
        loadingListener = null;
    }
}
