/*
 * Reads string meta-data from the application's manifest through PackageManager and memoizes each
 * looked-up key in a static map, so later reads skip the package lookup. The channel checks are
 * built on that lookup and compare one meta-data value against fixed channel names.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取Android Meta Data.
 */
public final class MetaDataUtil {
    /**
     * Keys map to whatever getString returned, including null for an absent key, so a missing key
     * is cached too and answered from here afterwards.
     */
    private static Map<String, String> metaDataCache = new HashMap<>();

    private MetaDataUtil() {
    }

    /**
     * 解析metaData.
     *
     * @param context 上下文
     * @param key     key
     * @return 对应的metaData
     */
    public static String getMetaData(Context context, String key) {
        if (metaDataCache.containsKey(key)) {
            return metaDataCache.get(key);
        } else {
            String value;
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                value = applicationInfo.metaData.getString(key);
                metaDataCache.put(key, value);
                return value;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.error("MetaDataUtil", "MetaDataUtil");
            }
            // Reached only when the package lookup fails; this empty result is not cached, so the
            // next call retries.
            return "";
        }
    }

    /**
     * 是否是市场渠道.
     *
     * @param context 上下文
     * @return true，为市场渠道
     */
    public static boolean isMarketChannel(Context context) {
        String channelId = getMetaData(context, "UMENG_CHANNEL");
        return "examplemaker_market".equals(channelId);
    }

    /**
     * 测试渠道.
     *
     * @param context 上下文
     * @return true，为测试渠道
     */
    public static boolean isTestChannel(Context context) {
        String channelId = getMetaData(context, "UMENG_CHANNEL");
        return "examplemaker_test".equals(channelId);
    }
}
