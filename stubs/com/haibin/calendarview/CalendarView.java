/*
 * Small replacement of the CalendarView library by haibin (com.haibin.calendarview), which no registry
 * serves, with only the members this app calls: a week bar over a pager of month grids (6 rows from
 * Sunday) between a min and a max day, range selection, scheme (marker) days and month changes. The
 * month grid class comes from the layout attribute app:month_view (a RangeMonthView subclass with a
 * (Context) constructor), as in the library.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.DateFormatSymbols;
import java.util.Map;

public class CalendarView extends FrameLayout {

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarRangeSelectListener {
        /** A day outside the min..max range was tapped. */
        void onCalendarSelectOutOfRange(Calendar calendar);

        /** The range would be shorter or longer than allowed (no such limit is set in this app). */
        void onSelectOutOfRange(Calendar calendar, boolean isOutOfMinRange);

        /** A range start (isEnd false) or end (isEnd true) was tapped. */
        void onCalendarRangeSelect(Calendar calendar, boolean isEnd);
    }

    final Calendar today;
    Calendar minRange = Calendar.of(1971, 1, 1);
    Calendar maxRange = Calendar.of(2055, 12, 31);
    Calendar rangeStart;
    Calendar rangeEnd;
    Map<String, Calendar> schemes;
    final int itemHeight;
    private final Class<?> monthViewClass;
    private final ViewPager pager;
    private OnMonthChangeListener monthChangeListener;
    private OnCalendarRangeSelectListener rangeSelectListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        today = Calendar.of(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
        String monthView = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("month_view".equals(attrs.getAttributeName(i))) {
                monthView = attrs.getAttributeValue(i);
            }
        }
        if (monthView == null) {
            throw new IllegalStateException("CalendarView needs app:month_view (a RangeMonthView class)");
        }
        try {
            monthViewClass = Class.forName(monthView);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("app:month_view class not found: " + monthView, e);
        }
        itemHeight = dp(56);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout weekBar = new LinearLayout(context);
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int d = java.util.Calendar.SUNDAY; d <= java.util.Calendar.SATURDAY; d++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setText(weekdays[d]);
            weekBar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        column.addView(weekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        column.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6 * itemHeight));
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (monthChangeListener != null) {
                    monthChangeListener.onMonthChange(yearAt(position), monthAt(position));
                }
            }
        });
        showRange();
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int yearAt(int position) {
        return minRange.getYear() + (minRange.getMonth() - 1 + position) / 12;
    }

    private int monthAt(int position) {
        return (minRange.getMonth() - 1 + position) % 12 + 1;
    }

    private int positionOf(Calendar c) {
        int p = (c.getYear() - minRange.getYear()) * 12 + c.getMonth() - minRange.getMonth();
        return Math.max(0, Math.min(p, pager.getAdapter().getCount() - 1));
    }

    /** Rebuilds the month pages for the range and shows the current month (or the nearest end). */
    private void showRange() {
        final int count = (maxRange.getYear() - minRange.getYear()) * 12 + maxRange.getMonth() - minRange.getMonth() + 1;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                RangeMonthView view;
                try {
                    view = (RangeMonthView) monthViewClass.getConstructor(Context.class).newInstance(getContext());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + monthViewClass.getName(), e);
                }
                view.setup(CalendarView.this, yearAt(position), monthAt(position));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(positionOf(today), false);
    }

    void redraw() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).invalidate();
        }
    }

    /** A tap on a day of a month grid: starts or ends a range, as the library's range mode does. */
    void onDayClick(Calendar day) {
        if (!day.isCurrentMonth()) {
            return;
        }
        if (day.compareTo(minRange) < 0 || day.compareTo(maxRange) > 0) {
            if (rangeSelectListener != null) {
                rangeSelectListener.onCalendarSelectOutOfRange(day);
            }
            return;
        }
        if (rangeStart == null || rangeEnd != null || day.compareTo(rangeStart) < 0) {
            rangeStart = day;
            rangeEnd = null;
        } else {
            rangeEnd = day;
        }
        redraw();
        if (rangeSelectListener != null) {
            rangeSelectListener.onCalendarRangeSelect(day, rangeEnd != null);
        }
    }

    public int getCurYear() {
        return today.getYear();
    }

    public int getCurMonth() {
        return today.getMonth();
    }

    public int getCurDay() {
        return today.getDay();
    }

    public Calendar getMinRangeCalendar() {
        return Calendar.of(minRange.getYear(), minRange.getMonth(), minRange.getDay());
    }

    public Calendar getMaxRangeCalendar() {
        return Calendar.of(maxRange.getYear(), maxRange.getMonth(), maxRange.getDay());
    }

    /** Limits the days that can be selected and the months that can be shown. */
    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        minRange = Calendar.of(minYear, minYearMonth, minYearDay);
        maxRange = Calendar.of(maxYear, maxYearMonth, maxYearDay);
        showRange();
    }

    /** Days whose toString() key is in the map are drawn with a scheme (marker). */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes = schemeDates;
        redraw();
    }

    public void clearSelectRange() {
        rangeStart = null;
        rangeEnd = null;
        redraw();
    }

    public void scrollToPre(boolean smoothScroll) {
        pager.setCurrentItem(pager.getCurrentItem() - 1, smoothScroll);
    }

    public void scrollToNext(boolean smoothScroll) {
        pager.setCurrentItem(pager.getCurrentItem() + 1, smoothScroll);
    }

    public void scrollToCurrent() {
        pager.setCurrentItem(positionOf(today), false);
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnCalendarRangeSelectListener(OnCalendarRangeSelectListener listener) {
        rangeSelectListener = listener;
    }
}
