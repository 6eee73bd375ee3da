/*
 * Keeps a cached list of copied categories and a queue of categories whose sort or type changed.
 * Each operation does its database work on an io thread and reports to the view on the main
 * thread, and each stream is disposed when the presenter is cleared. loadCategories reads the
 * database only while the cache is null, and clearAndReload empties both caches before loading.
 * saveSortChanges writes the queued changes onto fresh database rows and then runs the caller's
 * callback.
 */
package com.calnefen.rydrawing.ui.category.manage;

import androidx.annotation.NonNull;

import android.app.Application;
import android.util.Log;

import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.utils.CategoryUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CategoryManagePresenter extends BaseViewModel<CategoryManageContract.Presenter, CategoryManageContract.View> implements CategoryManageContract.Presenter {

    private static final String TAG = "CategoryManagePresenter";

    /**
     * list data
     */
    private List<Category> categories;
    /**
     * Written from the main thread through addPendingUpdate and read on io threads. The
     * copy-on-write list lets that iteration run while entries are added or removed.
     */
    private List<Category> pendingUpdates = new CopyOnWriteArrayList<>();


    public CategoryManagePresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Copies six fields into a new Category. A null input yields an empty Category, so this never
     * returns null.
     */
    private Category copyCategory(Category category) {
        Category copy = new Category();
        if (category != null) {
            copy.setId(category.getId());
            copy.setUuid(category.getUuid());
            copy.setName(category.getName());
            copy.setSortTimeStamp(category.getSortTimeStamp());
            copy.setCoverId(category.getCoverId());
            copy.setCategoryType(category.getCategoryType());
        }
        return copy;
    }

    private List<Category> copyCategories(List<Category> categoryList) {

        // A null or empty list gives null, which loadCategories turns into an empty result. The
        // cache then stays null, so the next load queries the database again.
        if (ListUtils.isEmpty(categoryList)) return null;

        List<Category> copy = new ArrayList<>(ListUtils.sizeOf(categoryList));
        for (Category category : categoryList) {
            copy.add(copyCategory(category));
        }
        return copy;
    }

    @Override
    public void clearAndReload() {

        // clear runtime caches
        CategoryDBHelper.detachAll();
        // Drops queued changes so stale edits are not saved after the reload, and nulls the cache
        // to force a database read.
        pendingUpdates.clear();
        this.categories = null;

        // load categories
        loadCategories();
    }


    @Override
    public void loadCategories() {
        Observable
            .create(new ObservableOnSubscribe<List<Category>>() {
                @Override
                public void subscribe(ObservableEmitter<List<Category>> emitter) throws Exception {

                    // Later loads reuse the cached list instead of querying again.
                    if (categories == null) {
                        // query list data from db if it doesn't exists
                        categories = copyCategories(CategoryDBHelper.getAllCategories());
                    }

                    if (categories == null) {
                        // An empty list still reaches the view, which then shows only the two
                        // headers.
                        emitter.onNext(new ArrayList<Category>());
                        emitter.onComplete();
                        return;
                    }

                    // Sorts the cached list in place on the io thread and hands the same instance
                    // to the view.
                    CategoryUtils.sortCategories(categories, false);
                    emitter.onNext(categories);
                    emitter.onComplete();
                }
            })
            .compose(bindUntilEvent(LifecycleEvent.CLEAR))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<List<Category>>() {
                @Override
                public void accept(List<Category> data) throws Exception {
                    view.showCategories(data);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e(TAG, "load categories failed", throwable);
                }
            });
    }


    @Override
    public void deleteCategory(final Category category, final int position) {
        view.showLoading();
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // Default categories complete without emitting, so the row stays and only the
                // progress dialog closes.
                if (category.isDefault()) {
                    emitter.onComplete();
                    return;
                }
                // Removes any queued change for this category, so a later save does not touch the
                // deleted row.
                pendingUpdates.remove(category);
                CategoryDBHelper.setDeleteStatusByKey(category.getId());
                // The value is ignored; the emission only triggers the row removal.
                emitter.onNext(0L);
                emitter.onComplete();
            }
        })
            .compose(bindUntilEvent(LifecycleEvent.CLEAR))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    view.removeCategoryAt(position);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e(TAG, "delete category throw exception", throwable);
                    // An error skips the completion action, so the dialog must be closed here.
                    view.dismissLoading();
                }
            }, new Action() {
                @Override
                public void run() throws Exception {
                    view.dismissLoading();
                }
            });

    }

    @Override
    public Category findCategory(String categoryUuid) {
        // Reads on the caller's thread; an unknown uuid yields an empty copy rather than null.
        return copyCategory(CategoryDBHelper.getByUuid(categoryUuid));
    }

    @Override
    public void addPendingUpdate(Category category) {
        if (category == null) return;
        // Keeps each category queued once, by the equality Category defines.
        if (pendingUpdates.contains(category)) return;

        pendingUpdates.add(category);
    }

    @Override
    public void saveSortChanges(final Runnable callback) {
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // With nothing queued it completes at once, so the callback still runs.
                if (ListUtils.isEmpty(pendingUpdates)) {
                    emitter.onComplete();
                    return;
                }

                for (Category categoryChanges : pendingUpdates) {
                    // Re-reads each row by id and copies only the sort timestamp and type onto it;
                    // rows no longer found are skipped.
                    Category category = CategoryDBHelper.getCategoryById(categoryChanges.getId());
                    if (category == null) continue;

                    category.setSortTimeStamp(categoryChanges.getSortTimeStamp());
                    category.setCategoryType(categoryChanges.getCategoryType());
                    CategoryDBHelper.setModifyStatus(category);
                }
                Analytics.getInstance().onCategoriesModified();
                emitter.onComplete();
            }
        })
            .compose(bindUntilEvent(LifecycleEvent.CLEAR))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Functions.emptyConsumer(), new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e(TAG, "save sort changes failed", throwable);
                }
            }, new Action() {
                @Override
                public void run() throws Exception {
                    // Runs only on completion; after an error the callback is never invoked.
                    if (callback != null) callback.run();
                }
            });
    }

}
