/*
 * Loads notes created between two times on an io thread and wraps each in a GalleryItem. It adds
 * one date header per day and some filler items, sorts the list with NoteUtils, hands it to the
 * view on the main thread and then runs an optional callback. The items field is shared across
 * loads: buildGalleryItems looks each new item up in it and, on a match, stores the new item there
 * with checkNo set to its index. clear resets and empties that list.
 */
package com.calnefen.rydrawing.mvp.gallery;

import androidx.annotation.NonNull;

import android.app.Application;

import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.TimeLine;
import com.calnefen.rydrawing.utils.DateUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.TimeLineUtils;
import com.calnefen.rydrawing.utils.UiUtils;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GalleryPresenter extends BaseViewModel<GalleryContract.Presenter, GalleryContract.View> implements GalleryContract.Presenter {

    /**
     * Computed once when the class loads: 3 on a large screen, otherwise 2. It is also the number
     * of type-3 filler items added to the end.
     */
    public static final int spanCount = (UiUtils.isLargeScreen(AppGlobals.getAppContext().getResources())) ? 3 : 2;

    private List<GalleryItem> items = new LinkedList<>();

    public GalleryPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * 增加占位item
     */
    private void addPlaceholderItems(List<GalleryItem> items) {
        // 占位item
        GalleryItem placeholderItem = new GalleryItem();
        placeholderItem.setType(0);
        items.add(0, placeholderItem);
        // 增加占位item填充
        for (int i = 0; i < spanCount; i++) {
            placeholderItem = new GalleryItem();
            // 占位item
            placeholderItem.setType(3);
            items.add(placeholderItem);
        }
    }

    /**
     * For type 1 or 2, a header item follows the first note of each yyyy-MM-dd date in input
     * order, so notes dated 5, 5, 6 give note, header, note, note, header. Other types add no
     * headers.
     */
    private List<GalleryItem> buildGalleryItems(int type, List<Note> notes) {
        List<GalleryItem> galleryItems = new ArrayList<>();
        // 日期，用来判断该条笔记是否是该日期的第一条笔记
        List<String> dateList = new ArrayList<>();
        DateFormat format = DateUtils.getFormat("yyyy-MM-dd");
        for (Note note : notes) {
            GalleryItem item = new GalleryItem();
            item.setNote(note);
            // indexOf relies on GalleryItem.equals; a match replaces the kept item and records its
            // position as checkNo.
            int index = items.indexOf(item);
            if (index > -1) {
                items.set(index, item);
                item.setCheckNo(index);
            }
            galleryItems.add(item);

            if (type == 1 || type == 2) {
                String date = format.format(new Date(note.getCreateDate()));
                if (!dateList.contains(date)) {
                    dateList.add(date);
                    GalleryItem timeLineItem = new GalleryItem();
                    timeLineItem.setTimeLine(
                            new TimeLine(TimeLineUtils.getTimelineLabel(AppGlobals.getAppContext(), note.getCreateDate()),
                                    TimeLineUtils.getEndOfDay(note.getCreateDate()), type));
                    galleryItems.add(timeLineItem);
                }
            }
        }

        return galleryItems;
    }


    @Override
    public List<GalleryItem> getItems() {
        return items;
    }

    @Override
    public void loadItems(long start, final long end, final Runnable startTimeRunnable) {
        Observable.create(new ObservableOnSubscribe<List<GalleryItem>>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<List<GalleryItem>> emitter) {
                List<Note> notes = NoteDbHelper.getNotesByTime(start, end);
                List<GalleryItem> items = buildGalleryItems(2, notes);
                // Placeholders are added only when at least one note was found, so an empty range
                // emits no placeholders.
                if (!ListUtils.isEmpty(items)) {
                    addPlaceholderItems(items);
                }
                NoteUtils.sortGalleryItems(items, 2);
                emitter.onNext(items);
                emitter.onComplete();
            }
        })
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(List<GalleryItem> items) throws Exception {
                        // observeOn has moved this call to the main thread; the runnable, when
                        // given, runs after the view has the items.
                        view.showItems(items);

                        if (startTimeRunnable != null) {
                            startTimeRunnable.run();
                        }
                    }
                });
    }

    @Override
    public void clear() {
        // checkNo is reset on every kept item before the list is emptied, so item objects held
        // elsewhere no longer carry an old index.
        for (GalleryItem item : items) {
            item.setCheckNo(-1);
        }
        items.clear();
    }

}
