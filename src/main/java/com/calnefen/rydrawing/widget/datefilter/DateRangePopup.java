/*
 * Shows a popup month calendar where the user picks a start and an end day, then reports them as
 * millisecond times from the start day's midnight to the last second of the end day. The
 * constructor inflates the layout, binds views, then wires month arrows, range selection and
 * submit, and starts a background scan of notes whose creation days become calendar markers.
 * startCalendar and endCalendar are written by the range callback and read on submit, which stays
 * disabled until a start day exists. Dismissing the popup disposes the marker scan.
 */
package com.calnefen.rydrawing.widget.datefilter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.TimeLineUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class DateRangePopup extends PopupWindow implements View.OnClickListener {

    private CalendarView calendarView;

    private Button submitButton;

    private TextView startDateText;

    private TextView endDateText;

    private TextView monthText;

    private ImageView prevMonthView;

    private ImageView nextMonthView;

    private View contentView;

    private Calendar startCalendar;

    private Calendar endCalendar;

    private DateRangeListener listener;

    /**
     * Kept so the dismiss listener can stop the scan if the popup closes before it finishes.
     */
    private Disposable loadTask;


    public DateRangePopup(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.note_popup_calendar, null, false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(contentView);
        setOutsideTouchable(true);
        // With a null background the inflated layout supplies all the visible backdrop.
        setBackgroundDrawable(null);
        bindViews();
        setupCalendar();
    }

    private void bindViews() {
        calendarView = contentView.findViewById(R.id.calendar_view);
        monthText = contentView.findViewById(R.id.text_month);
        prevMonthView = contentView.findViewById(R.id.prev_month);
        nextMonthView = contentView.findViewById(R.id.next_month);

        startDateText = contentView.findViewById(R.id.start_date_text);
        endDateText = contentView.findViewById(R.id.end_date_text);
        submitButton = contentView.findViewById(R.id.submit);
    }

    private void setupCalendar() {
        monthText.setText(TimeLineUtils.getMonthTitle(calendarView.getCurYear(), calendarView.getCurMonth()));
        // Selection is limited to the first day of 2014 through today, so future days cannot be
        // picked.
        calendarView.setRange(2014, 1, 1, calendarView.getCurYear(), calendarView.getCurMonth(), calendarView.getCurDay());

        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                monthText.setText(TimeLineUtils.getMonthTitle(year, month));
                Calendar maxRange = calendarView.getMaxRangeCalendar();
                // The next arrow is enabled while the shown month is before the maximum. When the
                // shown year equals the maximum year and the shown month equals the maximum month,
                // both tests fail and the arrow is disabled. A year earlier with month 12 against
                // a maximum month of 3 still passes through the year test.
                nextMonthView.setEnabled(year < maxRange.getYear() || month < maxRange.getMonth());
                Calendar minRange = calendarView.getMinRangeCalendar();
                prevMonthView.setEnabled(year > minRange.getYear() || month > minRange.getMonth());
            }
        });

        calendarView.setOnCalendarRangeSelectListener(new CalendarView.OnCalendarRangeSelectListener() {
            @Override
            public void onCalendarSelectOutOfRange(Calendar calendar) {
            }

            @Override
            public void onCalendarRangeSelect(Calendar calendar, boolean isEnd) {
                // 再次点击同一个选中日期
                if (isEnd && startCalendar != null && startCalendar.equals(calendar)) {
                    calendarView.clearSelectRange();
                    startCalendar = null;
                    endCalendar = null;
                    startDateText.setText(R.string.notelist_default_sort_calendar_start);
                    endDateText.setText(R.string.notelist_default_sort_calendar_end);
                    submitButton.setEnabled(false);
                    return;
                }

                java.util.Calendar selected = java.util.Calendar.getInstance();
                // The calendar library counts months from 1 and java.util.Calendar from 0, hence
                // the -1; time of day keeps the current time, which the year-only date format does
                // not show.
                selected.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                String day = DateUtils.formatDateTime(AppGlobals.getAppContext(), selected.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR);
                // A start tap also fills the end text with the same day, so a lone start reads as
                // a one-day range until an end is tapped.
                if (!isEnd) {
                    startDateText.setText(day);
                    startCalendar = calendar;
                }
                endDateText.setText(day);
                endCalendar = calendar;
                submitButton.setEnabled(startCalendar != null);
            }

            @Override
            public void onSelectOutOfRange(Calendar calendar, boolean currentSelectIsInStartInterval) {
            }
        });

        prevMonthView.setOnClickListener(this);
        nextMonthView.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        loadSchemeDates();

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // 关闭时释放任务
                if (loadTask != null && !loadTask.isDisposed()) {
                    loadTask.dispose();
                }
            }
        });
    }

    private void loadSchemeDates() {
        // 加载标记
        loadTask = Observable.create(new ObservableOnSubscribe<HashMap<String, Calendar>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, Calendar>> emitter) {
                HashMap<String, Calendar> map = new HashMap<>(16);
                for (Note note : NoteDbHelper.getNotesByParent("")) {

                    long createDate = note.getCreateDate();

                    java.util.Calendar cld = java.util.Calendar.getInstance();
                    cld.setTimeInMillis(createDate);

                    Calendar calendar = new Calendar();
                    calendar.setYear(cld.get(java.util.Calendar.YEAR));
                    // Adds 1 to turn java.util.Calendar's 0-based month into the library's 1-based
                    // month.
                    calendar.setMonth(cld.get(java.util.Calendar.MONTH) + 1);
                    calendar.setDay(cld.get(java.util.Calendar.DAY_OF_MONTH));
                    // Keying by the day's string means many notes on one day give a single marker
                    // entry.
                    map.put(calendar.toString(), calendar);

                    // Sends a copy of the growing map every 20 distinct days so markers appear
                    // during a long scan, while this thread goes on filling the map. A repeated
                    // day leaves the size unchanged, so the same batch can be sent again.
                    if (map.size() % 20 == 0) { // 批量发出数据
                        emitter.onNext(new HashMap<>(map));
                    }
                }
                // The complete map is always sent last, even if the final batch already held the
                // same set.
                emitter.onNext(map);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HashMap<String, Calendar>>() {
                    @Override
                    public void accept(HashMap<String, Calendar> schemeDates) {
                        // Each emission replaces the shown markers with the newer, larger set.
                        calendarView.setSchemeDate(schemeDates);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, so the three listeners share this one method.
        if (v.getId() == prevMonthView.getId()) { // prev arrow
            calendarView.scrollToPre(true);
        } else if (v.getId() == nextMonthView.getId()) { // next arrow
            calendarView.scrollToNext(true);
        } else if (v.getId() == submitButton.getId()) {
            Analytics.getInstance().trackCalendarSubmit();
            if (listener != null) {
                java.util.Calendar endCld = java.util.Calendar.getInstance();
                // The end is set to 23:59:59 and the start to 00:00:00 so the end day is included
                // in full; a one-day range spans 86,399 seconds.
                endCld.set(endCalendar.getYear(), endCalendar.getMonth() - 1, endCalendar.getDay(),
                        23, 59, 59);
                java.util.Calendar startCld = java.util.Calendar.getInstance();
                startCld.set(startCalendar.getYear(), startCalendar.getMonth() - 1, startCalendar.getDay(),
                        0, 0, 0);
                listener.onRangeSelected(
                        startCld.getTimeInMillis(),
                        endCld.getTimeInMillis());
            }
            // Closes the popup even with no listener set, which also triggers the scan's disposal.
            dismiss();
        }
    }

    /**
     * Read only when submit is pressed, so it may be set any time before that.
     */
    public void setListener(DateRangeListener listener) {
        this.listener = listener;
    }

    public interface DateRangeListener {
        /**
         * Both values are epoch milliseconds computed in the device's default time zone.
         */
        void onRangeSelected(long start, long end);
    }
}
