/*
 * Turns timestamps into localized labels for a timeline: today, yesterday, or a written date whose
 * word order depends on the device language. It also provides helpers for month titles and day
 * boundaries. Month and weekday words come from string resources through ResourceStringCache,
 * mapped from Calendar's zero-based month and one-based day-of-week numbers. Calendar instances
 * use the default time zone and locale.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.note.R;

import java.util.Calendar;
import java.util.Date;

public class TimeLineUtils {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the width of the today and yesterday windows.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L; // One Day times

    private static final String TAG = "TimeLineUtils";

    public static String formatDateTime(long ts) {
        return DateUtils.formatDateTime(AppGlobals.getAppContext(), ts, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Measures how far ts lies before the start of today as computed by getStartOfDay: a gap in
     * (0, one day] is yesterday, and a gap in (-one day, 0] is today. For example, ts two hours
     * before that start gives 7,200,000 and yesterday, and ts three hours after it gives
     * -10,800,000 and today. Any other gap, whether earlier or in the future, falls through to a
     * written date.
     */
    public static String getTimelineLabel(Context context, Long ts) {
        StringBuilder builder = new StringBuilder();
        Calendar timelineCal = Calendar.getInstance();
        timelineCal.setTime(new Date(ts));
        Date now = new Date();
        long tsu = getStartOfDay(new Date()).getTime() - ts;
        if (0 < tsu && tsu <= ONE_DAY_MILLIS) {
            return getString(R.string.notelist_dafault_page_name_yesterday);
        } else if (tsu <= 0 && tsu > -ONE_DAY_MILLIS) {
            return getString(R.string.notelist_dafault_page_name_today);
        } else {
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(now);
            // For zh and ja the order is year with 年 (only when it is not the current year),
            // month, day with 日, then weekday; pieces are joined with no separators beyond those
            // appended here.
            if ("zh".equals(RegionUtils.getLanguage()) || "ja".equals(RegionUtils.getLanguage())) {
                if (nowCal.get(Calendar.YEAR) != timelineCal.get(Calendar.YEAR)) {
                    builder.append(timelineCal.get(Calendar.YEAR)).append("年");
                }
                builder.append(getMonthName(timelineCal.get(Calendar.MONTH)))
                        .append(timelineCal.get(Calendar.DAY_OF_MONTH)).append("日 ")
                        .append(getWeekdayName(timelineCal.get(Calendar.DAY_OF_WEEK)));
            } else if ("en".equals(RegionUtils.getLanguage())) {
                // English puts weekday, month and day together, adding a comma and the year only
                // for another year.
                builder.append(getWeekdayName(timelineCal.get(Calendar.DAY_OF_WEEK)))
                        .append(getMonthName(timelineCal.get(Calendar.MONTH)))
                        .append(timelineCal.get(Calendar.DAY_OF_MONTH));
                if (nowCal.get(Calendar.YEAR) != timelineCal.get(Calendar.YEAR)) {
                    builder.append(", ").append(timelineCal.get(Calendar.YEAR));
                }
                LogUtils.info(TAG, "getDisplay " + getMonthName(timelineCal.get(Calendar.MONTH)));
            } else {
                // Other languages use weekday, day, month and then the bare year when it differs
                // from the current one.
                builder.append(getWeekdayName(timelineCal.get(Calendar.DAY_OF_WEEK)))
                        .append(timelineCal.get(Calendar.DAY_OF_MONTH))
                        .append(getMonthName(timelineCal.get(Calendar.MONTH)));
                if (nowCal.get(Calendar.YEAR) != timelineCal.get(Calendar.YEAR)) {
                    builder.append(timelineCal.get(Calendar.YEAR));
                }
            }

            return builder.toString();
        }
    }

    /**
     * Expects Calendar.MONTH values, 0 for January through 11; anything else gives an empty
     * string.
     */
    private static String getMonthName(int date) {
        String monthName;
        switch (date) {
            case 0:
                monthName = getString(R.string.notelist_dafault_page_name_Jan);
                break;
            case 1:
                monthName = getString(R.string.notelist_dafault_page_name_Feb);
                break;
            case 2:
                monthName = getString(R.string.notelist_dafault_page_name_Mar);
                break;
            case 3:
                monthName = getString(R.string.notelist_dafault_page_name_Apr);
                break;
            case 4:
                monthName = getString(R.string.notelist_dafault_page_name_May);
                break;
            case 5:
                monthName = getString(R.string.notelist_dafault_page_name_Jun);
                break;
            case 6:
                monthName = getString(R.string.notelist_dafault_page_name_Jul);
                break;
            case 7:
                monthName = getString(R.string.notelist_dafault_page_name_Aug);
                break;
            case 8:
                monthName = getString(R.string.notelist_dafault_page_name_Sept);
                break;
            case 9:
                monthName = getString(R.string.notelist_dafault_page_name_Oct);
                break;
            case 10:
                monthName = getString(R.string.notelist_dafault_page_name_Nov);
                break;
            case 11:
                monthName = getString(R.string.notelist_dafault_page_name_Dec);
                break;
            default:
                monthName = "";
        }
        return monthName;
    }

    /**
     * month is one-based here and is converted for Calendar; the label shows month and year
     * without the day.
     */
    public static String getMonthTitle(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, 1);

        return DateUtils.formatDateTime(
                AppGlobals.getAppContext(),
                c.getTimeInMillis(),
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR
        );
    }

    /**
     * Moves ts to midnight of its day by zeroing hour, minute and second; the Date overload does
     * the same for getTimelineLabel.
     */
    public static Long getStartOfDay(Long ts) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ts));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime().getTime();
    }

    public static Date getStartOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    /**
     * Counterpart of getStartOfDay that sets the time to 23:59:59 on the same day.
     */
    public static Long getEndOfDay(Long ts) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ts));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime().getTime();
    }

    private static String getString(int resId) {
        return ResourceStringCache.requireInstance().getString(resId);
    }

    /**
     * Expects Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday; anything else
     * gives an empty string.
     */
    private static String getWeekdayName(int date) {
        String weekday;
        switch (date) {
            case 1:
                weekday = getString(R.string.notelist_dafault_page_name_Sunday);
                break;
            case 2:
                weekday = getString(R.string.notelist_dafault_page_name_Monday);
                break;
            case 3:
                weekday = getString(R.string.notelist_dafault_page_name_Tuesday);
                break;
            case 4:
                weekday = getString(R.string.notelist_dafault_page_name_Wednesday);
                break;
            case 5:
                weekday = getString(R.string.notelist_dafault_page_name_Thursday);
                break;
            case 6:
                weekday = getString(R.string.notelist_dafault_page_name_Friday);
                break;
            case 7:
                weekday = getString(R.string.notelist_dafault_page_name_Saturday);
                break;
            default:
                weekday = "";
        }
        return weekday;
    }
}
