/*
 * Gathers window and display helpers for activities and resources. adaptResources picks a
 * reference size from the screen-layout class and hands it to setScreenDpi. setScreenDpi writes
 * one computed value into xdpi and ydpi, both for the given resources and for the app context's
 * resources. The other helpers read the screen size, toggle the keep-screen-on flag, and use
 * reflection on TransitionManager to drop an activity's decor view.
 */
package com.calnefen.rydrawing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.base.AppGlobals;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public final class UiUtils {

    public static final String TAG = "UiUtils";

    private UiUtils() {
    }

    public static float getDimension(Context ctx, int id) {
        return ctx.getResources().getDimension(id);
    }

    /**
     * Returns 0 for a null context; the width counterpart below does the same.
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return 0;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth(Context context) {
        if (context == null) {
            return 0;
        }
        //noinspection deprecation
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static boolean isTabletDevice(Resources resources) {
        return DeviceProfileUtils.isFlexPai2() && resources.getDisplayMetrics().widthPixels == 900;
    }

    public static boolean isLargeScreen(Resources resources) {
        // Masks out the size bits of screenLayout, so both large and xlarge layouts count.
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressWarnings("unchecked")
    public static void removeActivityFromTransitionManager(Activity activity) {
        // Drops the activity's decor view from TransitionManager's running transitions so it is not kept alive
        try {
            Field field = TransitionManager.class.getDeclaredField("sRunningTransitions");
            field.setAccessible(true);
            ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions =
                    (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>) field.get(TransitionManager.class);
            // Returns early when this thread has no map or it has been collected. Only
            // NoSuchFieldException and IllegalAccessException are caught and logged, so other
            // reflection errors reach the caller.
            if (runningTransitions.get() == null || runningTransitions.get().get() == null) {
                return;
            }
            ArrayMap map = (ArrayMap) runningTransitions.get().get();
            View decorView = activity.getWindow().getDecorView();
            if (map.containsKey(decorView)) {
                map.remove(decorView);
            }
        } catch (NoSuchFieldException e) {
            LogUtils.error(TAG, "removeActivityFromTransitionManager: error1 = " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtils.error(TAG, "removeActivityFromTransitionManager: error2 = " + e.getMessage());
        }
    }

    public static void setKeepScreenOn(Activity activity, boolean flag) {
        if (flag) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static Resources adaptResources(@NonNull Resources resources) {
        if (isLargeScreen(resources)) {
            return setScreenDpi(resources, 1440, 1920);
        } else {
            return setScreenDpi(resources, 1080, 1920);
        }
    }

    public static Resources setScreenDpi(@NonNull Resources resources, int width, int height) {
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // The smaller of the two axis ratios wins; for example, a 1080 by 2340 screen against 1080
        // by 1920 gives min(72, 87.75) = 72.
        float targetDensity = Math.min(metrics.widthPixels * 72.0F / width, metrics.heightPixels * 72.0F / height);
        metrics.xdpi = targetDensity;
        metrics.ydpi = targetDensity;
        // Without an app context, only the given resources' metrics have been updated. The same
        // Resources object is returned either way, and density itself is never changed.
        if (AppGlobals.getAppContext() == null) {
            Log.d("yp", "setScreenDpi: is null");
            return resources;
        }
        DisplayMetrics appDpm = AppGlobals.getAppContext().getResources().getDisplayMetrics();
        appDpm.xdpi = targetDensity;
        appDpm.ydpi = targetDensity;
        return resources;
    }
}
