/*
 * Moves a list of notes into a category and feeds category lists to a MoveToView, delivering view
 * callbacks on the Android main thread. Every subscription is added to one CompositeDisposable, so
 * dispose() cancels all pending loads and moves together, and any subscription added after that is
 * disposed as soon as it is added. chooseCategory reads a category on the io scheduler and hands
 * it to moveNotes. On a successful move, moveNotes notifies the view and posts the target category
 * id on RxBus.
 */
package com.calnefen.rydrawing.ui.category.move;

import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;

import app.data.model.LongArrayData;
import app.data.model.RxBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MoveToPresenterImpl implements MoveToContract.MoveToPresenter {

    private static final String TAG = "MoveToPresenter.java";

    public MoveToContract.MoveToView view;
    private CompositeDisposable disposables;

    public MoveToPresenterImpl(MoveToContract.MoveToView view) {
        this.disposables = new CompositeDisposable();
        this.view = view;
    }

    @Override
    public void moveNotes(List<Note> notes, Category category) {
        if (ListUtils.isEmpty(notes) || category == null) {
            return;
        }
        // Only the first note's parent uuid is passed as the source, alongside the whole list.
        Observable<Boolean> observable = NoteDbHelper.moveNotesToCategory(notes.get(0).getParentUuid(), notes, category);
        if (observable == null) {
            return;
        }
        // There is no subscribeOn here, so the database work runs on whatever scheduler the
        // helper's observable uses; only the result is moved to the main thread.
        disposables.add(observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(moved -> {
                    if (moved) {
                        view.onNotesMoved(category);
                        // The posted array holds a single element, the target category id.
                        RxBus.getInstance().post(new LongArrayData(new long[]{category.getId()}));
                    }
                }, Functions.ON_ERROR_MISSING));
    }

    @Override
    public void loadCategories() {
        disposables.add(Observable.<List<Category>>create(emitter -> {
            emitter.onNext(CategoryDBHelper.getAllCategories());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(categories -> {
                    if (ListUtils.isEmpty(categories)) {
                        LogUtils.error(TAG, "rowrite2 没有笔记本？ 考虑其他地方可能出错");
                    }
                    // An empty list is still forwarded to the view after the error is logged.
                    view.showCategories(categories);

                }, Functions.ON_ERROR_MISSING));
    }

    @Override
    public void dispose() {
        disposables.dispose();
    }

    @Override
    public void chooseCategory(List<Note> notes) {
        // There is no observeOn, so moveNotes runs on an io thread and switches to the main thread
        // itself before touching the view. The create call is untyped, which is why the result is
        // cast to Category.
        disposables.add(Observable.create(emitter -> {
            emitter.onNext(CategoryDBHelper.getTopFavorite());
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .subscribe(category -> {
                    moveNotes(notes, (Category) category);
                }, Functions.ON_ERROR_MISSING));
    }
}
