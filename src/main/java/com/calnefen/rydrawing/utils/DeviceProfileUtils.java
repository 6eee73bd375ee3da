/*
 * Reads device and locale facts from the platform's Build fields, the default locale and
 * ActivityManager, and answers simple model, brand and manufacturer checks by matching those
 * fields against fixed strings. Every method is static and keeps no state, and the three locale
 * getters share one rule for choosing the locale.
 */
package com.calnefen.rydrawing.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
* Get device info .
*/
public final class DeviceProfileUtils {

    private DeviceProfileUtils() {
        //util class
    }

    /**
     * Tag for the debug logging in the model check below.
     */
    private static final String TAG = "ProfileUtils";
    private static final String VENDOR_BRAND = "Examplemaker";
    private static final String FLEXPAI_MODEL = "FlexPai";
    private static final String FLEXPAI2_MODEL = "FlexPai 2";

    /**
     * .
     *
     * @return 获取当前的国家/地区
     */
    public static String getCountry() {
        Locale locale;
        // From Android N on, the first entry of the default LocaleList is the user's top preferred
        // locale; older versions only have Locale.getDefault().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getCountry();
    }

    /**
     * 获取可使用的内存，如果当前设备开启了largeHeap属性.
     *
     * @param context {@code Context} 当前组件上下文
     * @return 内存大小
     */
    public static int getLargeMemoryClass(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The value is in megabytes, as ActivityManager reports it.
        return am.getLargeMemoryClass();
    }

    /**
     * .
     *
     * @return 获取手机制造商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * .
     *
     * @return 获取设备型号
     */
    public static String getModel() {
        String model = Build.MODEL;
        if (model != null) {
            // The pattern matches runs of whitespace, so every space, not just the ends, is
            // removed: a model of " A B 2 " becomes "AB2".
            model = model.trim().replaceAll("\\s*", "");
        } else {
            model = "";
        }
        return model;
    }

    /**
     * .
     *
     * @return 系统的SDK版本
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * get language.
     *
     * @return 当前的默认语言
     */
    public static String getLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    /**
     * get locale language to find platform resources.
     *
     * @return 语言 _ 地区
     */
    public static String getLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }

        // Joins language and country with an underscore, e.g. "zh" and "CN" give "zh_CN"; an empty
        // country leaves a trailing underscore such as "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * 是否是FlexPai设备.
     *
     * @return true 是；false 不是
     */
    public static boolean isFlexPai() {
        // A substring match on the raw model, so a model containing the longer second-generation
        // string also passes this check.
        return Build.MODEL.contains(FLEXPAI_MODEL);
    }

    /**
     * 是否是FlexPai2设备.
     *
     * @return true 是；false 不是
     */
    public static boolean isFlexPai2() {
        return Build.MODEL.contains(FLEXPAI2_MODEL);
    }

    /**
     * 是否是厂商品牌设备.
     *
     * @return true 是；false不是
     */
    public static boolean isVendorBrand() {
        return Build.BRAND.contains(VENDOR_BRAND);
    }

    /**
     * 是否是三星G92设备.
     *
     * @return true 是；false 不是
     */
    public static boolean isSamsungG92() {
        String model = Build.MODEL;
        LogUtils.debug(TAG, model);
        String manufacturer = Build.MANUFACTURER;
        LogUtils.debug(TAG, manufacturer);
        if ("samsung".equalsIgnoreCase(manufacturer)) {
            // The manufacturer match ignores case, but the model match accepts only the all-upper
            // or all-lower form of the code.
            if (model.contains("G92") || model.contains("g92")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是vivo手机.
     *
     * @return true是vivo手机
     */
    public static boolean isVivo() {
        if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

}
