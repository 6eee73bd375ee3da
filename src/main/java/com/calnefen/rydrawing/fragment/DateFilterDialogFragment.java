/*
 * Shows a full-screen calendar dialog where the user picks a start day and an end day, then
 * reports that span as millisecond bounds through OnSearchListener. onCreate reads either a
 * gallery list or a category id from the arguments. onCreateView finds the views, then calls
 * initCalendar, which marks days on an io thread, and bindListeners, which wires the clicks and
 * the range selection. Days are marked from the gallery items when a list was passed, otherwise
 * from categories and notes in the database. startCalendar and endCalendar hold the selection
 * between the range callback and the submit click, which turns it into a start-of-day and an
 * end-of-day timestamp.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.haibin.calendarview.CalendarView;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DateFilterDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument keys written by the newInstanceFor methods and read back in onCreate, so both sides
     * must use these same constants.
     */
    private static final String GALLERY_LIST_KEY = "KEY_GALLERY_LIST";
    private static final String CATEGORY_ID_KEY = "KEY_CATEGORY_ID";

    private static final String TAG = "a";

    /**
     * Receives inclusive bounds in epoch milliseconds: the start is local midnight of the first
     * day and the end is 23:59:59 of the last day. It is called only from the submit click, and
     * only if a listener was set before that click.
     */
    public interface OnSearchListener {
        void onSearch(long rangeStart, long rangeEnd);
    }

    private LinearLayout rootLayout;

    private TextView monthText;

    private ImageView prevMonthButton;

    private ImageView nextMonthButton;

    private CalendarView calendarView;

    private TextView startDateText;

    private TextView endDateText;

    private Button submitButton;

    /**
     * First picked day, or null when nothing is picked or after picking the start day again as the
     * end cleared the selection. The submit branch reads it directly, so submit has to stay
     * disabled while it is null.
     */
    private com.haibin.calendarview.Calendar startCalendar;

    /**
     * Last picked day. A start pick sets it together with startCalendar, so a one-day range has
     * both fields holding the same day.
     */
    private com.haibin.calendarview.Calendar endCalendar;

    /**
     * Empty means no category filter: buildCategoryDateMap then marks the creation days of every
     * category, plus those of the notes fetched with the empty parent id.
     */
    private String categoryId = "";

    private OnSearchListener searchListener;

    /**
     * Non-null only when the dialog was built by newInstanceForGallery; initCalendar uses that to
     * choose the gallery source over the database.
     */
    private ArrayList<GalleryItem> galleryItems;

    /**
     * Subscription of the day-marking load; onDestroy disposes it so that no later emission
     * reaches calendarView.
     */
    private Disposable loadDisposable;


    /**
     * Needs calendarView and monthText already found, which is why onCreateView calls it after
     * findViewById. The range ends at today, so the next-month arrow starts out disabled.
     */
    private void initCalendar() {
        this.updateMonthTitle(calendarView.getCurYear(), calendarView.getCurMonth());
        // 限定可选日期范围：2014-01-01 至今天
        calendarView.setRange(2014, 1, 1, calendarView.getCurYear(),
                calendarView.getCurMonth(), calendarView.getCurDay());

        Observable<HashMap<String, com.haibin.calendarview.Calendar>> loadingObservable;
        if (galleryItems == null) {
            loadingObservable = buildCategoryDateMap();
        } else {
            loadingObservable = buildGalleryDateMap();
        }
        // The map is built on an io thread because the category source reads the database, and the
        // marks are applied on the main thread because calendarView is a view.
        loadDisposable = loadingObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HashMap<String, com.haibin.calendarview.Calendar>>() {
                    @Override
                    public void accept(HashMap<String, com.haibin.calendarview.Calendar> stringCalendarHashMap) throws Exception {
                        // May run several times: once per 20 distinct days and once at the end.
                        // Intermediate calls get a snapshot of the map so far; the last gets the full map.
                        calendarView.setSchemeDate(stringCalendarHashMap);
                    }
                });


    }

    /**
     * The root layout shares onClick with the arrows and submit; onClick tells them apart by view
     * id, and a click on the root itself dismisses the dialog.
     */
    private void bindListeners() {
        rootLayout.setOnClickListener(this);
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                updateMonthTitle(year, month);
                // 当月日历改变时，切换控制月选择器的状态
                com.haibin.calendarview.Calendar maxCalendar = calendarView.getMaxRangeCalendar();
                // Each arrow is enabled by comparing the shown month with a range bound. Because
                // the range ends in today's month, scrolling to that month disables next, and
                // moving back to an earlier month enables it again.
                if (year >= maxCalendar.getYear() && month >= maxCalendar.getMonth()) {
                    nextMonthButton.setEnabled(false);
                } else {
                    nextMonthButton.setEnabled(true);
                }

                com.haibin.calendarview.Calendar minCalendar = calendarView.getMinRangeCalendar();
                if (year <= minCalendar.getYear() && month <= minCalendar.getMonth()) {
                    prevMonthButton.setEnabled(false);
                } else {
                    prevMonthButton.setEnabled(true);
                }
            }
        });
        calendarView.setOnCalendarRangeSelectListener(new CalendarView.OnCalendarRangeSelectListener() {
            @Override
            public void onCalendarSelectOutOfRange(com.haibin.calendarview.Calendar calendar) {

            }

            @Override
            public void onCalendarRangeSelect(com.haibin.calendarview.Calendar calendar, boolean isEnd) {
                // Picking the start day a second time as the end acts as a reset: the selection,
                // both date texts and submit all return to their empty state.
                if (isEnd && startCalendar != null && startCalendar.equals(calendar)) {
                    calendarView.clearSelectRange();
                    startCalendar = null;
                    endCalendar = null;
                    startDateText.setText(R.string.notelist_default_sort_calendar_start);
                    endDateText.setText(R.string.notelist_default_sort_calendar_end);
                    submitButton.setEnabled(false);

                    return;
                }

                // Library months run from 1 to 12 while java.util.Calendar counts from 0, so month
                // 3 becomes index 2. Only the date is set; the hour and minute stay at now, which
                // does not change the formatted day.
                Calendar c = Calendar.getInstance();
                c.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
                String endDate = DateUtils.formatDateTime(getContext(), c.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR);
                // A start pick also fills the end text and endCalendar with the same day, so
                // submitting right after one tap searches that single day. An end pick updates
                // only the end.
                if (!isEnd) {
                    startDateText.setText(endDate);
                    startCalendar = calendar;
                }
                endDateText.setText(endDate);
                endCalendar = calendar;
                submitButton.setEnabled(startCalendar != null);
            }

            @Override
            public void onSelectOutOfRange(com.haibin.calendarview.Calendar calendar, boolean isSingleSelected) {

            }

        });
        prevMonthButton.setOnClickListener(this);
        nextMonthButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * No arguments: galleryItems stays null and categoryId stays empty, so days are marked from
     * all categories and notes.
     */
    public static DateFilterDialogFragment newInstance() {
        return new DateFilterDialogFragment();
    }

    public static DateFilterDialogFragment newInstanceForCategory(final String id) {
        DateFilterDialogFragment fragment = new DateFilterDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_ID_KEY, id);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static DateFilterDialogFragment newInstanceForGallery(ArrayList<GalleryItem> list) {
        DateFilterDialogFragment fragment = new DateFilterDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(GALLERY_LIST_KEY, list);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows the month and year only. Day 1 gives a valid date in every month, and the month is
     * shifted to the 0-based index as in the range callback.
     */
    private void updateMonthTitle(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, 1);
        String title = DateUtils.formatDateTime(getContext(), c.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
        monthText.setText(title);
    }

    @Override
    public int getTheme() {
        return R.style.DateFilterDialog;
    }

    /**
     * Marks one day for each distinct creation date among items of type 1 or 2. Keys are the
     * library Calendar's toString, so several items on the same day collapse into one entry.
     */
    Observable<HashMap<String, com.haibin.calendarview.Calendar>> buildGalleryDateMap() {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, com.haibin.calendarview.Calendar>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, com.haibin.calendarview.Calendar>> e) throws Exception {
                HashMap<String, com.haibin.calendarview.Calendar> map = new HashMap<>(16);
                for (GalleryItem item : galleryItems) {
                    if (item.getType() == 1 || item.getType() == 2) {
                        long timestamp = item.getCreateDate();
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(timestamp);
                        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
                        calendar.setYear(c.get(Calendar.YEAR));
                        calendar.setMonth(c.get(Calendar.MONTH) + 1);
                        calendar.setDay(c.get(Calendar.DAY_OF_MONTH));
                        LogUtils.debug(TAG, "category create date: " + calendar.toString());
                        map.put(calendar.toString(), calendar);
                        // The check runs after every put, so a snapshot is sent whenever the size
                        // is a multiple of 20, including when a same-day item leaves the size at a
                        // multiple it has already reached. Each snapshot is a copy because the io
                        // thread keeps filling the map while the main thread applies it.
                        if (map.size() % 20 == 0) {
                            e.onNext(new HashMap<>(map));
                        }
                    }
                }
                // The full map is emitted even when it is empty, so the calendar always receives a
                // final set of marks.
                e.onNext(map);
                e.onComplete();
            }
        });
    }

    /**
     * Both database sources fill one map. With no category id, category creation days go in first,
     * followed by the creation days of notes whose parent is categoryId; with an id, only that
     * category's notes are used.
     */
    Observable<HashMap<String, com.haibin.calendarview.Calendar>> buildCategoryDateMap() {
        return Observable.create(new ObservableOnSubscribe<HashMap<String, com.haibin.calendarview.Calendar>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, com.haibin.calendarview.Calendar>> e) throws Exception {
                HashMap<String, com.haibin.calendarview.Calendar> map = new HashMap<>(16);
                if (TextUtils.isEmpty(categoryId)) {
                    List<Category> allCategories = CategoryDBHelper.getAllCategories();
                    for (Category category : allCategories) {
                        long timestamp = category.getCreateDate();
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(timestamp);
                        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
                        calendar.setYear(c.get(Calendar.YEAR));
                        calendar.setMonth(c.get(Calendar.MONTH) + 1);
                        calendar.setDay(c.get(Calendar.DAY_OF_MONTH));
                        map.put(calendar.toString(), calendar);
                        // The count behind the every-20 snapshot includes entries from both
                        // sources, because they share one map.
                        if (map.size() % 20 == 0) {
                            e.onNext(new HashMap<>(map));
                        }
                    }
                }
                List<Note> allCategories = NoteDbHelper.getNotesByParent(categoryId);
                for (Note category : allCategories) {
                    long timestamp = category.getCreateDate();
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(timestamp);
                    com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
                    calendar.setYear(c.get(Calendar.YEAR));
                    calendar.setMonth(c.get(Calendar.MONTH) + 1);
                    calendar.setDay(c.get(Calendar.DAY_OF_MONTH));
                    map.put(calendar.toString(), calendar);
                    if (map.size() % 20 == 0) {
                        e.onNext(new HashMap<>(map));
                    }
                }

                e.onNext(map);
                e.onComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Compares ids rather than references, so each clickable view needs its own id for the
        // right branch to run.
        if (v.getId() == prevMonthButton.getId()) {
            calendarView.scrollToPre(true);
        } else if (v.getId() == nextMonthButton.getId()) {
            calendarView.scrollToNext(true);
        } else if (v.getId() == submitButton.getId()) {
            Analytics.getInstance().trackDateFilterSubmit();

            // Without a listener the click still dismisses and the selection is lost. This branch
            // needs both days set, and bindListeners enables submit only after a start pick, which
            // sets both.
            if (searchListener != null) {
                Calendar c = Calendar.getInstance();
                // MILLISECOND is cleared only for the start, so the end bound keeps the current
                // millisecond from getInstance. A one-day pick gives bounds about 86,399 s apart on a day without a
                // clock change.
                c.set(endCalendar.getYear(), endCalendar.getMonth() - 1, endCalendar.getDay(), 23, 59, 59);
                long end = c.getTimeInMillis();
                // A fresh instance, so no field from the end computation carries over into the
                // start.
                c = Calendar.getInstance();
                c.set(startCalendar.getYear(), startCalendar.getMonth() - 1, startCalendar.getDay(), 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                long start = c.getTimeInMillis();

                searchListener.onSearch(start, end);
            }
            this.dismiss();
        } else if (v.getId() == rootLayout.getId()) {
            this.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the DateFilterDialog style with no frame; getTheme returns the same style for
        // the dialog window.
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());

        // Either key may be absent, in which case the defaults stay: a null list and an empty id.
        if (getArguments() != null && getArguments().containsKey(GALLERY_LIST_KEY)) {
            galleryItems = getArguments().getParcelableArrayList(GALLERY_LIST_KEY);
        }
        if (getArguments() != null && getArguments().containsKey(CATEGORY_ID_KEY)) {
            categoryId = getArguments().getString(CATEGORY_ID_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window fills the screen from the top over a transparent background. The system-bar
        // flag is needed for setStatusBarColor to take effect.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(Color.WHITE);
        }
        // Scrolls to the current month once the dialog is visible.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LogUtils.debug(TAG, "showed ");
                calendarView.scrollToCurrent();
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_dialog_date_filter, container, false);
        // The cast requires the layout's root to be a LinearLayout; it is kept so onClick can
        // catch clicks on the root.
        rootLayout = (LinearLayout) view;

        monthText = view.findViewById(R.id.text_month);
        prevMonthButton = view.findViewById(R.id.prev_month);
        nextMonthButton = view.findViewById(R.id.next_month);
        calendarView = view.findViewById(R.id.calendar_view);
        startDateText = view.findViewById(R.id.start_date_text);
        endDateText = view.findViewById(R.id.end_date_text);
        submitButton = view.findViewById(R.id.submit);
        // Starts disabled because the calendar opens on the current month, which is the range end;
        // onMonthChange keeps it updated after that.
        nextMonthButton.setEnabled(false);

        initCalendar();
        bindListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy");
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * Must be set before submit for the range to be reported. It is a plain field, so a fragment
     * rebuilt by the framework starts without it.
     */
    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }
}
