package com.calnefen.rydrawing;

import androidx.collection.SimpleArrayMap;

import com.calnefen.rydrawing.utils.PreferenceHelper;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a new application but keeps the app's static state: helpers cached
 * by an earlier test still hold that test's SharedPreferences, the double-tap guards its last tap
 * and the request bus's threads its work. Tests start from a clean state.
 */
public final class TestStatics {

    private TestStatics() {
    }

    public static void reset() {
        SimpleArrayMap<?, ?> cache = ReflectionHelpers.getStaticField(PreferenceHelper.class, "instanceCache");
        cache.clear();
        // the guards against double taps remember the last tap of an earlier test
        ReflectionHelpers.setStaticField(com.calnefen.rydrawing.utils.FastClickUtils.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(com.calnefen.rydrawing.utils.FastClickUtils.class, "lastCallTime", 0L);
        // the request bus's threads: work of an earlier test's app (a sync waiting for it) must not
        // hold them
        com.calnefen.rydrawing.base.ServletManager servlets = com.calnefen.rydrawing.base.ServletManager.getInstance();
        servlets.getExecutor().shutdownNow();
        ReflectionHelpers.setField(servlets, "executor", java.util.concurrent.Executors.newFixedThreadPool(4));
    }
}
