/*
 * Wraps SharedPreferences files in per-name helper objects kept in a static cache, so each file
 * name gets one helper for the process and blank names fall back to the default file. Each typed
 * put goes through a WithCommit variant that picks commit or apply, and the short forms always use
 * apply. Each typed get has an OrDefault variant, and the short forms supply fixed fallbacks. All
 * files are private to the app and opened through the application object from AppGlobals.
 */
package com.calnefen.rydrawing.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.base.AppGlobals;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences helper.
 */
@SuppressLint("ApplySharedPref")
public final class PreferenceHelper {
    private static final String DEFAULT_PREF_NAME = "ry_pref";
    /**
     * Maps file name to helper; SimpleArrayMap has no locking of its own, so every read and write
     * of it happens under the class lock in getInstance.
     */
    private static final androidx.collection.SimpleArrayMap<String, PreferenceHelper> instanceCache =
            new androidx.collection.SimpleArrayMap<>();

    /**
     * Set once in the constructor and shared by all put and get calls on this helper.
     */
    private SharedPreferences sharedPreferences;

    private PreferenceHelper(final String prefName) {
        sharedPreferences = AppGlobals.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Get default preference cache.
     *
     * @return PreferenceHelper
     */
    public static PreferenceHelper getDefault() {
        return getInstance(DEFAULT_PREF_NAME);
    }

    /**
     * Get instance.
     *
     * @param preferName preferName
     * @return PreferenceHelper
     */
    public static PreferenceHelper getInstance(final String preferName) {
        final String prefName;
        // Null, empty or all-whitespace names such as "  " go to the default file, so they share
        // the default helper.
        if (isBlank(preferName)) {
            prefName = DEFAULT_PREF_NAME;
        } else {
            prefName = preferName;
        }

        // The first read also holds the class lock. The re-check under the class lock stops two threads from
        // each creating a helper for the same name.
        PreferenceHelper helper;
        synchronized (PreferenceHelper.class) {
            helper = instanceCache.get(prefName);
        }
        if (helper == null) {
            synchronized (PreferenceHelper.class) {
                helper = instanceCache.get(prefName);
                if (helper == null) {
                    helper = new PreferenceHelper(prefName);
                    instanceCache.put(prefName, helper);
                }
            }
        }
        return helper;
    }

    /**
     * Bypasses the helper cache but opens the same default file; the platform returns one
     * SharedPreferences object per name within a process, so writes through either are visible to
     * both.
     */
    public static SharedPreferences getDefaultSharedPreferences() {
        return AppGlobals.getApplication().getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Check sequence is null, whitespace, or empty.
     *
     * @param s sequence
     * @return true if blank, otherwise false
     */
    private static boolean isBlank(final String s) {
        if (s == null) {
            return true;
        }
        // Stops at the first non-whitespace character; only an empty string or one made entirely
        // of whitespace reaches true.
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    public void putString(@NonNull final String key, @NonNull final String value) {
        putStringWithCommit(key, value, false);
    }

    /**
     * commit writes to disk on the calling thread and returns a success flag, which is dropped
     * here; apply updates memory at once and writes in the background.
     */
    public void putStringWithCommit(@NonNull final String key, @NonNull final String value,
            final boolean withCommit) {
        if (withCommit) {
            sharedPreferences.edit().putString(key, value).commit();
        } else {
            sharedPreferences.edit().putString(key, value).apply();
        }
    }


    public void putStringSet(@NonNull final String key, @NonNull final Set<String> value) {
        putStringSetWithCommit(key, value, false);
    }

    public void putStringSetWithCommit(@NonNull final String key, @NonNull final Set<String> value,
            final boolean withCommit) {
        if (withCommit) {
            sharedPreferences.edit().putStringSet(key, value).commit();
        } else {
            sharedPreferences.edit().putStringSet(key, value).apply();
        }
    }


    public void putBoolean(@NonNull final String key, final boolean value) {
        putBooleanWithCommit(key, value, false);
    }

    public void putBooleanWithCommit(@NonNull final String key, final boolean value,
            final boolean withCommit) {
        if (withCommit) {
            sharedPreferences.edit().putBoolean(key, value).commit();
        } else {
            sharedPreferences.edit().putBoolean(key, value).apply();
        }
    }


    /**
     * The short forms pass false, so they never wait on disk.
     */
    public void remove(@NonNull final String key) {
        removeWithCommit(key, false);
    }

    public void removeWithCommit(@NonNull final String key, final boolean withCommit) {
        if (withCommit) {
            sharedPreferences.edit().remove(key).commit();
        } else {
            sharedPreferences.edit().remove(key).apply();
        }
    }


    public void clear() {
        clearWithMode(false);
    }

    public void clearWithMode(final boolean withCommit) {
        // Clearing removes every key in this file, not only those written through this helper.
        if (withCommit) {
            sharedPreferences.edit().clear().commit();
        } else {
            sharedPreferences.edit().clear().apply();
        }
    }


    public boolean contains(@NonNull final String key) {
        return sharedPreferences.contains(key);
    }


    /**
     * The platform requires callers not to modify the returned map.
     */
    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }


    public boolean getBoolean(@NonNull final String key) {
        return getBooleanOrDefault(key, false);
    }

    /**
     * The fallback is returned only when the key is absent; a key stored with another type makes
     * the platform throw ClassCastException.
     */
    public boolean getBooleanOrDefault(@NonNull final String key, final boolean defaultVal) {
        return sharedPreferences.getBoolean(key, defaultVal);
    }


    /**
     * A stored -1.0 cannot be told from a missing key through this form; use contains when that
     * matters.
     */
    public float getFloat(@NonNull final String key) {
        return getFloatOrDefault(key, -1.0F);
    }

    public float getFloatOrDefault(@NonNull final String key, final float defaultVal) {
        return sharedPreferences.getFloat(key, defaultVal);
    }


    /**
     * As with getFloat, -1 is both a storable value and the missing-key result.
     */
    public int getInt(@NonNull final String key) {
        return getIntOrDefault(key, -1);
    }

    public int getIntOrDefault(@NonNull final String key, final int defaultVal) {
        return sharedPreferences.getInt(key, defaultVal);
    }


    public long getLong(@NonNull final String key) {
        return getLongOrDefault(key, -1L);
    }

    public long getLongOrDefault(@NonNull final String key, final long defaultVal) {
        return sharedPreferences.getLong(key, defaultVal);
    }

    public String getString(@NonNull final String key) {
        // Missing keys read as an empty string, not null.
        return getStringOrDefault(key, "");
    }

    public String getStringOrDefault(@NonNull final String key, @NonNull final String defaultVal) {
        return sharedPreferences.getString(key, defaultVal);
    }

    public Set<String> getStringSet(@NonNull final String key) {
        // The fallback is an immutable empty set, and the platform forbids changing a returned
        // stored set, so copy before modifying.
        return getStringSetOrDefault(key, Collections.emptySet());
    }

    public Set<String> getStringSetOrDefault(@NonNull final String key, @NonNull Set<String> defaultVal) {
        return sharedPreferences.getStringSet(key, defaultVal);
    }


    /**
     * putFloat.
     *
     * @param key   key
     * @param value value
     */
    public void putFloat(@NonNull final String key, final float value) {
        putFloatWithCommit(key, value, false);
    }

    public void putFloatWithCommit(@NonNull final String key, final float value,
            final boolean withCommit) {
        if (withCommit) {
            sharedPreferences.edit().putFloat(key, value).commit();
        } else {
            sharedPreferences.edit().putFloat(key, value).apply();
        }
    }


    /**
     * putInt.
     *
     * @param key   key
     * @param value value
     */
    public void putInt(@NonNull final String key, final int value) {
        putIntWithCommit(key, value, false);
    }

    public void putIntWithCommit(@NonNull final String key, final int value,
            final boolean withCommit) {
        if (withCommit) {
            sharedPreferences.edit().putInt(key, value).commit();
        } else {
            sharedPreferences.edit().putInt(key, value).apply();
        }
    }


    /**
     * putLong.
     *
     * @param key   key
     * @param value value
     */
    public void putLong(@NonNull final String key, final long value) {
        putLongWithCommit(key, value, false);
    }

    public void putLongWithCommit(@NonNull final String key, final long value,
            final boolean withCommit) {
        if (withCommit) {
            sharedPreferences.edit().putLong(key, value).commit();
        } else {
            sharedPreferences.edit().putLong(key, value).apply();
        }
    }

}
