package com.calnefen.rydrawing.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.utils.ResourceStringCache;

import app.db.DbHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the app's Application (app.config2.BaseApplication). It fills AppGlobals, keeps the
 * stack of live activities and starts the app's services once the user has consented.
 */
public class DrawingApplication extends Application {

    /**
     * Posts to the main thread from anywhere in the app.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Live activities, bottom of the stack first. An activity enters when created, moves to the
     * top when resumed and leaves when destroyed.
     */
    private final LinkedList<Activity> activities = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.init(this);
        registerActivityLifecycleCallbacks(activityTracker);
        // TimeLineUtils and RegionUtils use the cache through requireInstance, which needs it made.
        ResourceStringCache.getInstance();
    }

    /**
     * Starts the services that may run only after the user's privacy consent. BaseApplication calls
     * it at start, and PrivacyDialog after the user confirms. In this order: the database
     * (DbHelper.initialize), the router (its route tables, ARouter.init), recognition
     * (/hwr/service) and the notes module (/note/service), each started once.
     *
     * @param processName name of the calling process; empty when called at application start
     */
    public void initServices(String processName) {
        DbHelper.initialize(this);
        RouteTables.register();
        ARouter.init(this);
        // recognition: the provider's init makes its language managers (RecoServiceImpl.init)
        ARouter.getInstance().build("/hwr/service").navigation();
        // the notes module: its init starts the store page engine, the board (BleManager), app and
        // firmware updates, the object store client (CosManager), the settings' cards, analytics
        // and the saving of shared notes (NoteCopyManager); the cloud sync starts and stops with
        // the user's data (onUserDataLoaded, onLogout)
        ARouter.getInstance().build("/note/service").navigation();
        LaunchGuard.onServicesStarted();
    }

    /**
     * The login state read at start (AccountManager.checkLoginState): 110/111 logged in, 112/113
     * logged out after an earlier login (the login screen opens), 114/115 logged out and working
     * in the shared database; the lower code of each pair when a board was bound.
     */
    public int getLoginState() {
        return AccountManager.getInstance().checkLoginState();
    }

    /**
     * The topmost live activity of the app, or null when none is alive.
     */
    @Nullable
    public BaseActivity getCurrentActivity() {
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i);
                if (activity instanceof BaseActivity) {
                    return (BaseActivity) activity;
                }
            }
        }
        return null;
    }

    /**
     * Finishes every live activity, top first, which closes the app's screens.
     */
    public void exitApp() {
        List<Activity> copy;
        synchronized (activities) {
            copy = new ArrayList<>(activities);
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            Activity activity = copy.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private final ActivityLifecycleCallbacks activityTracker = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            moveToTop(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            moveToTop(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
            }
        }

        private void moveToTop(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
                activities.addLast(activity);
            }
        }
    };
}
