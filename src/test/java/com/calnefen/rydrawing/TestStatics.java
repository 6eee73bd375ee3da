package com.calnefen.rydrawing;

import androidx.collection.SimpleArrayMap;

import com.calnefen.rydrawing.utils.PreferenceHelper;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a new application but keeps the app's static state: helpers cached
 * by an earlier test still hold that test's SharedPreferences. Tests that read preferences start
 * from a clean cache.
 */
public final class TestStatics {

    private TestStatics() {
    }

    public static void reset() {
        SimpleArrayMap<?, ?> cache = ReflectionHelpers.getStaticField(PreferenceHelper.class, "instanceCache");
        cache.clear();
    }
}
