/*
 * Keeps app settings as static calls over the default SharedPreferences that PreferenceHelper
 * returns, plus one debug flag held only in memory. The stored-flag getters isCrashReportEnabled,
 * isFirstStartDone, isUTSU and isUTOP check isDebugMode first, so while it is false they return
 * false whatever is stored. In the same state isDataAgreementAccepted returns true. Every setter
 * writes through commit. Each getter reads the same key its matching setter writes, so a changed
 * key constant must change in both.
 */
package com.calnefen.rydrawing.utils;

/**
 * 功能：App配置工具类
 */

public final class AppConfig {

    public static final String KEY_IS_DEBUG_MODE = "is_debug_mode";
    public static final String KEY_CRASH_REPORT_ENABLED = "f_s_d";
    public static final String KEY_DATA_AGREEMENT_ACCEPTED = "d_d_a_t";
    public static final String KEY_CTS_ENABLED = "c_t_s";
    public static final String KEY_FIRST_START_DONE = "u_t_s_u";
    public static final String KEY_U_T_S_U = "t_s_u_s";
    public static final String KEY_U_T_O_P = "u_t_o_p";
    public static final String KEY_U_T_O_P_U = "u_t_o_p_u";
    public static final String DEFAULT_QA_URL = "http://qa.server.example/";
    public static final String DEFAULT_DEV_URL = "https://dev.server.example/";
    public static final String DEFAULT_DEV_URL_SECONDARY = "https://dev.server.example/";
    public static final boolean DEFAULT_DEBUG_MODE = false;

    /**
     * Not persisted: it starts false in each process and only setDebugMode changes it. LogUtils
     * and the debug-gated getters all read it.
     */
    private static boolean debugMode = false;

    private AppConfig() {

    }

    public static String getServerUrl() {
        // Falls back to DEFAULT_QA_URL while no URL has been stored.
        return PreferenceHelper.getDefaultSharedPreferences().getString(KEY_U_T_O_P_U, DEFAULT_QA_URL);
    }

    public static String getTsusValue() {
        // Returns null while unset; getStoreUrl treats null as no override.
        return PreferenceHelper.getDefaultSharedPreferences().getString(KEY_U_T_S_U, null);
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isCrashReportEnabled() {
        return isDebugMode() && PreferenceHelper.getDefaultSharedPreferences().getBoolean(KEY_CTS_ENABLED, false);
    }

    public static boolean isDataAgreementAccepted() {
        // Outside debug mode the agreement counts as accepted without reading storage. Inside it,
        // a missing entry also reads as true.
        if (!isDebugMode()) {
            return true;
        }

        return PreferenceHelper.getDefaultSharedPreferences().getBoolean(KEY_DATA_AGREEMENT_ACCEPTED, true);
    }

    public static boolean isFirstStartDone() {
        // Reads the flag stored under KEY_CRASH_REPORT_ENABLED, the same key setFirstStartDone
        // writes.
        return isDebugMode() && PreferenceHelper.getDefaultSharedPreferences().getBoolean(KEY_CRASH_REPORT_ENABLED, false);
    }

    public static boolean isUTSU() {
        // Reads the flag under KEY_FIRST_START_DONE, which setUTSU writes.
        return isDebugMode() && PreferenceHelper.getDefaultSharedPreferences().getBoolean(KEY_FIRST_START_DONE, false);
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void setCrashReportEnabled(boolean enabled) {
        // commit writes synchronously on the calling thread; its boolean result is dropped here
        // and in the other setters.
        PreferenceHelper.getDefaultSharedPreferences().edit().putBoolean(KEY_CTS_ENABLED, enabled).commit();
    }

    public static void setDataAgreementAccepted(boolean accepted) {
        PreferenceHelper.getDefaultSharedPreferences().edit().putBoolean(KEY_DATA_AGREEMENT_ACCEPTED, accepted)
            .commit();
    }

    public static void setFirstStartDone(boolean firstStartDone) {
        PreferenceHelper.getDefaultSharedPreferences().edit().putBoolean(KEY_CRASH_REPORT_ENABLED, firstStartDone).commit();
    }

    public static void setUTSU(boolean utsu) {
        PreferenceHelper.getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_START_DONE, utsu).commit();
    }

    public static void setServerUrl(String serverUrl) {
        // Storing null removes the entry, after which getServerUrl returns DEFAULT_QA_URL again.
        PreferenceHelper.getDefaultSharedPreferences().edit().putString(KEY_U_T_O_P_U, serverUrl).commit();
    }

    public static void setTsusValue(String cts) {
        PreferenceHelper.getDefaultSharedPreferences().edit().putString(KEY_U_T_S_U, cts).commit();
    }

    public static void setUTOP(boolean topEnabled) {
        PreferenceHelper.getDefaultSharedPreferences().edit().putBoolean(KEY_U_T_O_P, topEnabled).commit();
    }

    public static boolean isUTOP() {
        return isDebugMode() && PreferenceHelper.getDefaultSharedPreferences().getBoolean(KEY_U_T_O_P, false);
    }

}
