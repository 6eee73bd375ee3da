/*
 * Small replacement of the CalendarView library by haibin (com.haibin.calendarview), which no registry
 * serves: the month grid of range mode that an app subclasses to draw its cells (the library's
 * BaseView, BaseMonthView and RangeMonthView in one class), with only the members this app uses.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class RangeMonthView extends View {

    /** Paint for scheme (marker) days. */
    protected Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Paint for selected days. */
    protected Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mItemHeight;
    protected int mItemWidth;
    /** Baseline of the day text inside a cell, from the cell's top. */
    protected float mTextBaseLine;

    private CalendarView host;
    private final List<Calendar> items = new ArrayList<>();
    private float downX;
    private float downY;

    public RangeMonthView(Context context) {
        super(context);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(0xffefefef);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(0x50cfcfcf);
    }

    /** The 42 days (6 weeks from Sunday) around the given month. */
    void setup(CalendarView host, int year, int month) {
        this.host = host;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.SUNDAY - c.get(java.util.Calendar.DAY_OF_WEEK));
        for (int i = 0; i < 42; i++) {
            Calendar day = Calendar.of(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                    c.get(java.util.Calendar.DAY_OF_MONTH));
            day.currentMonth = day.getMonth() == month;
            day.currentDay = day.equals(host.today);
            items.add(day);
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        mItemHeight = host.itemHeight;
        Paint text = new Paint();
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = text.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
    }

    /** Called before each drawing pass, once the cell size is known. */
    protected void onPreviewHook() {
    }

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected);

    /** Returns whether the scheme should be drawn over the selection too. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                              boolean isSelectedPre, boolean isSelectedNext);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                       boolean isSelected);

    protected boolean isCalendarSelected(Calendar calendar) {
        if (host.rangeStart == null || onCalendarIntercept(calendar)) {
            return false;
        }
        if (host.rangeEnd == null) {
            return calendar.compareTo(host.rangeStart) == 0;
        }
        return calendar.compareTo(host.rangeStart) >= 0 && calendar.compareTo(host.rangeEnd) <= 0;
    }

    protected final boolean isSelectPreCalendar(Calendar calendar) {
        return isCalendarSelected(shift(calendar, -1));
    }

    protected final boolean isSelectNextCalendar(Calendar calendar) {
        return isCalendarSelected(shift(calendar, 1));
    }

    /** Whether the day lies inside the range set with CalendarView.setRange. */
    protected final boolean isInRange(Calendar calendar) {
        return calendar.compareTo(host.minRange) >= 0 && calendar.compareTo(host.maxRange) <= 0;
    }

    /** The library asks an intercept listener here; this app sets none, so no day is intercepted. */
    protected final boolean onCalendarIntercept(Calendar calendar) {
        return false;
    }

    private static Calendar shift(Calendar calendar, int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay() + days);
        return Calendar.of(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (host == null) {
            return;
        }
        mItemWidth = getWidth() / 7;
        onPreviewHook();
        for (int i = 0; i < items.size(); i++) {
            Calendar calendar = items.get(i);
            int x = i % 7 * mItemWidth;
            int y = i / 7 * mItemHeight;
            boolean selected = isCalendarSelected(calendar);
            boolean hasScheme = host.schemes != null && host.schemes.containsKey(calendar.toString());
            boolean drawScheme = !selected || onDrawSelected(canvas, calendar, x, y, hasScheme,
                    isSelectPreCalendar(calendar), isSelectNextCalendar(calendar));
            if (hasScheme && drawScheme) {
                onDrawScheme(canvas, calendar, x, y, selected);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, selected);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && host != null && mItemWidth > 0
                && Math.abs(event.getX() - downX) < mItemWidth / 2f && Math.abs(event.getY() - downY) < mItemHeight / 2f) {
            int column = Math.min(6, (int) (event.getX() / mItemWidth));
            int row = Math.min(5, (int) (event.getY() / mItemHeight));
            host.onDayClick(items.get(row * 7 + column));
            performClick();
        }
        return true;
    }
}
