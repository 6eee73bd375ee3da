/*
 * Per-user sync preferences: the auto-sync and wifi-only switches, the last sync time, and flags
 * recording which sync prompts have been shown. Each key is the current uid followed by a fixed
 * name, so each user reads separate values. load reads the two switches once into a plain object,
 * and copyFrom writes them back.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.utils.PreferenceHelper;

/**
 * Cloud sync settings of the current user, persisted per user id.
 */
public class SyncSettings {
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final int SYNC_INTERVAL_MS = 5 * 60 * 1000;

    public boolean autoSync;
    public boolean wifiOnly;

    /**
     * The uid is read on each call, so keys follow whichever user is signed in at that moment.
     */
    public static String userKey(String key) {
        return LoginHelper.getUid() + key;
    }

    public static SyncSettings load() {
        SyncSettings settings = new SyncSettings();
        settings.autoSync = PreferenceHelper.getDefault().getBooleanOrDefault(
                userKey("cloud_auto_sync"), false);
        settings.wifiOnly = PreferenceHelper.getDefault().getBooleanOrDefault(
                userKey("cloud_auto_sync_only_wifi"), false);
        return settings;
    }

    /**
     * Both fields are updated and both values persisted together; a null argument changes nothing.
     */
    public void copyFrom(SyncSettings settings) {
        if (settings == null) {
            return;
        }
        autoSync = settings.autoSync;
        wifiOnly = settings.wifiOnly;
        PreferenceHelper.getDefault().putBoolean(userKey("cloud_auto_sync"),
                settings.autoSync);
        PreferenceHelper.getDefault().putBoolean(userKey("cloud_auto_sync_only_wifi"),
                settings.wifiOnly);
    }

    public static long getLastSyncTime() {
        return PreferenceHelper.getDefault().getLongOrDefault(
                userKey("last_global_sync_time"), 0L);
    }

    public static void setLastSyncTime(long last) {
        PreferenceHelper.getDefault().putLong(
                userKey("last_global_sync_time"), last);
    }

    public static boolean isServerNotSyncTipShown() {
        return PreferenceHelper.getDefault().getBooleanOrDefault(userKey("cloud_server_not_sync_tips_has_showed"), false);
    }

    public static boolean isCloudTipShown() {
        return PreferenceHelper.getDefault().getBooleanOrDefault(userKey("cloud_tips_has_showed"), false);
    }

    public static void markServerNotSyncTipShown() {
        PreferenceHelper.getDefault().putBoolean(userKey("cloud_server_not_sync_tips_has_showed"), true);
    }

    public static void markCloudTipShown() {
        PreferenceHelper.getDefault().putBoolean(userKey("cloud_tips_has_showed"), true);
    }

    public static boolean isNeverRemindLocal() {
        return  PreferenceHelper.getDefault().getBooleanOrDefault(userKey("cloud_never_remind_local_not_sync"), false);
    }

    public static void markNeverRemindLocal() {
        PreferenceHelper.getDefault().putBoolean(userKey("cloud_never_remind_local_not_sync"), true);
    }
}
