/*
 * Keeps the app's locale code, such as "de_DE", in a static field that is loaded from preferences
 * when the class initializes and seeded from the device locale if nothing is stored. Language and
 * country queries split that cached code on underscores. applyAppLocale replaces the code, saves
 * it, then refreshes the resources, the string cache and the app context, and can broadcast the
 * change. wrapContext builds a context configured with the stored locale.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.base.AppGlobals;

import java.util.Locale;
import java.util.TimeZone;

public final class RegionUtils {

    /**
     * Cached code read by the getters and written by both loadAppLocale and applyAppLocale.
     */
    private static String appLocale;

    static {
        appLocale = loadAppLocale();
    }

    private RegionUtils() {
    }

    public static String getCountry() {
        return getCountryFromCode(appLocale);
    }

    public static String getLanguage() {
        return getLanguageFromCode(appLocale);
    }

    /**
     * Also overwrites the cached field, so each call refreshes the cache from preferences. An
     * empty stored value is replaced by the device locale and saved, so later calls read that
     * saved value.
     */
    public static String loadAppLocale() {
        appLocale = PreferenceHelper.getDefault().getString("app_locale");
        if (TextUtils.isEmpty(appLocale)) {
            appLocale = DeviceProfileUtils.getLocale();
            PreferenceHelper.getDefault().putString("app_locale", appLocale);
        }

        return appLocale;
    }

    /**
     * Returns the part after the first underscore: "de_DE" gives "DE", while "de" splits into one
     * element and gives null.
     */
    public static String getCountryFromCode(String localeCode) {
        String[] localeArray = localeCode.split("_");
        if (2 > localeArray.length) {
            return null;
        }

        return localeArray[1];
    }

    /**
     * Returns the cached language only when it is one of the nine listed codes, for example "fr"
     * from "fr_FR"; "ja" gives null.
     */
    public static String getSupportedLanguage() {
        switch (RegionUtils.getLanguage()) {
            case "da":
            case "de":
            case "es":
            case "fi":
            case "fr":
            case "it":
            case "nb":
            case "nl":
            case "sv":
                return RegionUtils.getLanguage();
            default:
                return null;
        }
    }

    public static String getLanguageFromCode(String localeCode) {
        String[] localeArray = localeCode.split("_");
        if (1 > localeArray.length) {
            return null;
        }

        return localeArray[0];
    }

    public static Locale toLocale(@NonNull String localeCode) {
        return new Locale(getLanguageFromCode(localeCode), getCountryFromCode(localeCode));
    }

    public static String getTimeZoneName() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * Unlike the other checks, this rereads the preference through loadAppLocale, which also
     * updates the cached field.
     */
    public static boolean isChinese() {
        return loadAppLocale().equals("zh_CN");
    }

    public static boolean isLanguageSupported() {
        return null != getSupportedLanguage();
    }

    public static boolean isJapanese() {
        return getLanguage().equals("ja");
    }

    public static boolean isGermanLocale() {
        return getLanguage().equals("de");
    }

    public static boolean isFrenchLocale() {
        return getLanguage().equals("fr");
    }

    public static void sendLocaleChangedBroadcast(Context context, String newLanguage) {
        Intent languageChangedIntent = new Intent("com.calnefen.locale.changed");
        languageChangedIntent.putExtra("appLocaleCode", newLanguage);
        context.sendBroadcast(languageChangedIntent);
    }

    public static void setAppLocale(String localeCode) {
        applyAppLocale(localeCode, false);
    }

    /**
     * The field and preference change first, so anything that reads the locale during the
     * configuration update, cache clear and context refresh sees the new code. The broadcast then
     * uses the refreshed context.
     */
    public static void applyAppLocale(@NonNull String localeCode, boolean isSendBroadcast) {
        Context context = AppGlobals.getAppContext();
        Resources resources = context.getResources();
        appLocale = localeCode;
        PreferenceHelper.getDefault().putString("app_locale", localeCode);
        resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        ResourceStringCache.requireInstance().clear();
        AppGlobals.refreshAppContext();

        if (isSendBroadcast) {
            sendLocaleChangedBroadcast(AppGlobals.getAppContext(), localeCode);
        }
    }

    public static Context wrapContext(Context context) {
        Locale locale = toLocale(RegionUtils.loadAppLocale());
        Configuration config = context.getResources().getConfiguration();
        // Newer SDK levels call setLocale, while older ones assign the locale field directly.
        if (DeviceProfileUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        return context.createConfigurationContext(config);
    }

}
