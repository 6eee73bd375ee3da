/*
 * Paints each day cell of a month grid for a calendar that selects a range of days. It draws the
 * day number, a themed rounded square with a translucent band joining neighbouring selected days,
 * a small marker dot under marked days, and an outline square around today. Paints are built once
 * in the constructor, while sizes are read from dimension resources in onPreviewHook. The three
 * draw hooks share those sizes and the base class's cell width, cell height and text baseline.
 */
package com.calnefen.rydrawing.widget.datefilter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.RangeMonthView;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CommonUtils;

public class CustomMonthView extends RangeMonthView {

    private static final String TAG = "CustomMonthView";

    /**
     * Radius of the marker dot drawn under a marked day.
     */
    private int schemeRadius;

    /**
     * Distance of the marker dot below the day number's text baseline.
     */
    private int schemeMargin;

    /**
     * Half the side of the selection square; also half the height of the range band, so the band
     * lines up with the square.
     */
    private int selectRadius;

    /**
     * Corner radius shared by the selection square and the today outline.
     */
    private int schemeRound;

    // 当月日期画笔
    private Paint currentMonthPaint;

    // 非当月日期画笔
    private Paint disabledTextPaint;

    /**
     * Translucent fill for the band that links the selection squares of adjacent selected days.
     */
    private Paint rangePaint;

    // 当天日期边框画笔
    private Paint ringPaint;

    // 标记日期画笔
    private Paint schemePaint;

    public CustomMonthView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(getResources().getColor(R.color.color_theme));
        ringPaint.setStrokeWidth(CommonUtils.dpToPx(getContext(), 1));

        currentMonthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentMonthPaint.setTextAlign(Paint.Align.CENTER);
        currentMonthPaint.setTypeface(Typeface.DEFAULT);
        currentMonthPaint.setColor(getResources().getColor(R.color.login_mode_select));
        currentMonthPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.date_text_size));

        disabledTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        disabledTextPaint.setTextAlign(Paint.Align.CENTER);
        disabledTextPaint.setTypeface(Typeface.DEFAULT);
        disabledTextPaint.setColor(getResources().getColor(R.color.date_disabled));
        disabledTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.date_text_size));

        rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangePaint.setStyle(Paint.Style.FILL);
        rangePaint.setColor(getResources().getColor(R.color.color_theme));
        // Must follow setColor, which replaces alpha with the color's own; 0x33 is 51 of 255,
        // about 20% opacity.
        rangePaint.setAlpha(0x33);

        schemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        schemePaint.setStyle(Paint.Style.FILL);
        schemePaint.setColor(getResources().getColor(R.color.date_marker));
    }

    @Override
    protected void onPreviewHook() {
        schemeRadius = getResources().getDimensionPixelSize(R.dimen.date_scheme_radius);
        schemeMargin = getResources().getDimensionPixelOffset(R.dimen.date_scheme_margin);

        selectRadius = getResources().getDimensionPixelSize(R.dimen.date_select_radius);
        schemeRound = getResources().getDimensionPixelSize(R.dimen.date_scheme_round);

        // Changes the base class's scheme paint; this view draws its own dots with schemePaint
        // instead.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // The dot sits at the horizontal centre of the cell; with x 0 and mItemWidth 100 its
        // centre is at 50, schemeMargin below the baseline.
        canvas.drawCircle(x + mItemWidth / 2, mTextBaseLine + y + schemeMargin, schemeRadius, schemePaint);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected,
                        boolean isRangeEdge) {
        // Both flags true draws a full-width band and no square. Only isSelected draws a band from
        // the left edge to the centre plus the square. Only isRangeEdge draws one from the centre
        // to the right edge plus the square. Neither draws the square alone. With x 0, mItemWidth
        // 100 and selectRadius 20, the half band spans 0 to 50 and the square 30 to 70.
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        if (isSelected) {
            if (isRangeEdge) {
                canvas.drawRect(x, cy - selectRadius, x + mItemWidth, cy + selectRadius, rangePaint);
            } else {
                canvas.drawRect(x, cy - selectRadius, cx, cy + selectRadius, rangePaint);
                canvas.drawRoundRect(new RectF(cx - selectRadius, cy - selectRadius, cx + selectRadius, cy + selectRadius),
                        schemeRound, schemeRound, mSelectedPaint);
            }
        } else {
            if (isRangeEdge) {
                canvas.drawRect(cx, cy - selectRadius, x + mItemWidth, cy + selectRadius, rangePaint);
            }
            canvas.drawRoundRect(new RectF(cx - selectRadius, cy - selectRadius, cx + selectRadius, cy + selectRadius),
                    schemeRound, schemeRound, mSelectedPaint);
        }

        // 标记点
        if (hasScheme) {
            // Draws the dot after the fills so the band or square does not cover it; onDrawScheme
            // ignores its last argument.
            onDrawScheme(canvas, calendar, x, y, isCalendarSelected(calendar));
        }
        return false;
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isRangeEdge) {
        int cx = x + mItemWidth / 2;
        // The text is drawn on the baseline, whereas the today outline below is centred on the
        // cell's middle.
        float cy = mTextBaseLine + y;

        // 日期
        boolean hasPref = isInRange(calendar);
        boolean enabled = !onCalendarIntercept(calendar);

        // 正常颜色
        Paint paint = currentMonthPaint;
        // Days outside the shown month, outside the allowed range or refused by the intercept all
        // take the grey paint, whatever their selection.
        if (!calendar.isCurrentMonth() || !hasPref || !enabled) {
            // 非当月或不可用的日期
            paint = disabledTextPaint;
        } else if (isRangeEdge) {
            // An allowed day flagged isRangeEdge keeps the normal color only when both
            // neighbouring days are selected; otherwise it is grey.
            if (isSelectPreCalendar(calendar) && isSelectNextCalendar(calendar)) {
                paint = currentMonthPaint;
            } else {
                paint = disabledTextPaint;
            }
        }

        canvas.drawText(String.valueOf(calendar.getDay()), cx, cy, paint);

        // The today outline reuses the selection square's size and corners but only strokes it, so
        // it also shows around a selected today.
        if (calendar.isCurrentDay()) {
            canvas.drawRoundRect(new RectF(cx - selectRadius, y + mItemHeight * 0.5f - selectRadius,
                            cx + selectRadius, y + mItemHeight * 0.5f + selectRadius),
                    schemeRound, schemeRound, ringPaint);
        }
    }

}
