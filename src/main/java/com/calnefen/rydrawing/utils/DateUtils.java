/*
 * Formats and parses dates with SimpleDateFormat instances cached per pattern and per thread,
 * because one SimpleDateFormat must not be shared between threads. getFormat fills the cache
 * lazily. format and parse both set the time zone on the cached instance before use, because that
 * same instance serves every later call on the thread.
 */
package com.calnefen.rydrawing.utils;

import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期格式化与解析工具类，按格式缓存每个线程各自的 SimpleDateFormat
 */
public final class DateUtils {

    private static final String TAG = "DateUtils";

    public static final String FORMAT_YMD_HMS_SLASH = "yyyy/MM/dd HH:mm:ss";
    public static final String FORMAT_YMD_HM_SLASH = "yyyy/MM/dd HH:mm";
    public static final String FORMAT_YMD_SLASH = "yyyy/MM/dd";

    public static final String FORMAT_YMD_HMS_DASH = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_YMD_HM_DASH = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_YMD_HMS_MILLIS_DASH = "yyyy-MM-dd-HH-mm-ss-SSS";
    public static final String FORMAT_YMD_DASH = "yyyy-MM-dd";

    public static final String FORMAT_YMD_COMPACT = "yyyyMMdd";

    /**
     * Maps each pattern to its per-thread formatter. ArrayMap is not thread-safe and is only
     * touched inside getFormat, which is synchronized.
     */
    private static final ArrayMap<String, ThreadLocal<SimpleDateFormat>> formatCache = new ArrayMap<>();

    private DateUtils() {
    }

    @NonNull
    public static String format(@NonNull Date date, @NonNull String pattern) {
        return format(date, pattern, null);
    }

    @NonNull
    public static String format(@NonNull Date date, @NonNull String pattern, @Nullable TimeZone timeZone) {
        DateFormat sdf = getFormat(pattern);
        // Always set, since a zone from an earlier call would otherwise stay on the cached
        // instance.
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        } else {
            sdf.setTimeZone(TimeZone.getDefault());
        }
        return sdf.format(date);
    }

    /**
     * Synchronized on DateUtils.class, so the inner block takes the same lock again. Each thread's
     * formatter captures Locale.getDefault() when that thread first asks for the pattern, and
     * later locale changes do not reach it.
     */
    public static synchronized SimpleDateFormat getFormat(@NonNull final String pattern) {
        ThreadLocal<SimpleDateFormat> dateFormatThreadLocal = formatCache.get(pattern);
        if (dateFormatThreadLocal == null) {
            synchronized (DateUtils.class) {
                dateFormatThreadLocal = formatCache.get(pattern);
                if (dateFormatThreadLocal == null) {
                    dateFormatThreadLocal = new ThreadLocal<SimpleDateFormat>() {
                        @Override
                        protected SimpleDateFormat initialValue() {
                            return new SimpleDateFormat(pattern, Locale.getDefault());
                        }
                    };
                    formatCache.put(pattern, dateFormatThreadLocal);
                }
            }
        }

        return dateFormatThreadLocal.get();
    }

    @Nullable
    public static Date parse(@NonNull String wantParseStr, @NonNull String pattern) {
        return parse(wantParseStr, pattern, null);
    }

    @Nullable
    public static Date parse(@NonNull String wantParseStr, @NonNull String pattern, @Nullable TimeZone timeZone) {
        DateFormat sdf = getFormat(pattern);
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        } else {
            sdf.setTimeZone(TimeZone.getDefault());
        }
        // Stays null when the text does not parse; the error is logged only in debug mode.
        Date date = null;
        try {
            date = sdf.parse(wantParseStr);
        } catch (ParseException e) {
            LogUtils.error(TAG, "parse: e = " + e.getMessage());
        }
        return date;
    }

}
