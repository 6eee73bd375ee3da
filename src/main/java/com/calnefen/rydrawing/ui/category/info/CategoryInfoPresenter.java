/*
 * Holds the category being created or edited, which is loaded once from the launch intent, and
 * writes it to the database off the main thread. saveCategory inserts a new category or merges the
 * edits onto the stored copy, updates sourceIndex, and reports to the view on the main thread.
 * deleteCategory marks the category deleted in the same way. Both streams are disposed on the
 * CLEAR lifecycle event. The change flags set during a merge are read by the activity when it
 * finishes.
 */
package com.calnefen.rydrawing.ui.category.info;

import androidx.annotation.NonNull;

import android.app.Application;

import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class CategoryInfoPresenter extends
    BaseViewModel<CategoryInfoContract.Presenter, CategoryInfoContract.View> implements
    CategoryInfoContract.Presenter {

  /**
   * Intent keys shared with the activity: the category to edit comes in under EXTRA_CATEGORY,
   * EXTRA_SOURCE_INDEX goes in and comes back out, and EXTRA_CATEGORY_DELETED marks a delete
   * result.
   */
  public static final String EXTRA_CATEGORY = "k_c";
  public static final String EXTRA_SOURCE_INDEX = "k_s_i";
  public static final String EXTRA_CATEGORY_DELETED = "key_cate_deleted";

  private static final String TAG = "b";

  private boolean isNew;
  private int sourceIndex;
  /**
   * Either 1 or 2 for a new category, or the stored type of an edited one; fixed after initData.
   */
  private int categoryType;
  /**
   * Both flags are set only by mergeCategory.
   */
  private boolean nameChanged;
  private boolean defaultChanged;
  private Category category;

  public CategoryInfoPresenter(@NonNull Application application) {
    super(application);
  }

  /**
   * Loads the stored copy by uuid and copies the cover, name, type and sort timestamp onto it;
   * returns null when no stored copy has that uuid.
   */
  private Category mergeCategory(Category source) {
    Category target;
    target = CategoryDBHelper.getCategoryByUuid(source.getUuid());
    if (target != null) {
      nameChanged = !target.getName().equals(source.getName());
      // Counts only a switch from not default to default; turning default off leaves the flag
      // false.
      defaultChanged = !target.isDefault() && source.isDefault();
      CategoryDBHelper.refreshCategory(target);
      target.setCoverId(source.getCoverId());
      target.setName(source.getName());
      target.setCategoryType(source.getCategoryType());
      target.setSortTimeStamp(source.getSortTimeStamp());
    }
    return target;
  }

  @Override
  public boolean isDefaultChanged() {
    return defaultChanged;
  }

  @Override
  public void deleteCategory() {
    if (category == null) {
      return;
    }
    // Loading is hidden on the item, on error and on completion; the activity's hideLoading
    // ignores the repeated call.
    view.showLoading();
    Observable.create(new ObservableOnSubscribe<Long>() {
      @Override
      public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
        // a type 1 category is never deleted
        if (1 == categoryType) {
          // Completing without an item skips onDeleteSuccess, so only the loading is hidden and
          // the screen stays open.
          emitter.onComplete();
          return;
        }
        // Marks the category deleted by its id.
        CategoryDBHelper.setDeleteStatusByKey(category.getId());
        Analytics.getInstance().trackDeleteCategory();
        emitter.onNext(0L);
        emitter.onComplete();
      }
    }).compose(bindUntilEvent(LifecycleEvent.CLEAR))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Long>() {
          @Override
          public void accept(Long aLong) throws Exception {
            view.hideLoading();
            view.onDeleteSuccess();
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            view.hideLoading();
            LogUtils.error(TAG, "delete category throw exception");
          }
        }, new Action() {
          @Override
          public void run() throws Exception {
            view.hideLoading();
          }
        });
  }

  @Override
  public boolean isNameChanged() {
    return nameChanged;
  }

  @Override
  public int getSourceIndex() {
    return sourceIndex;
  }

  @Override
  public int getCategoryType() {
    return categoryType;
  }

  @Override
  public void saveCategory() {

    // Does the database work on an io thread and delivers the result on the main thread.
    Observable.create(new ObservableOnSubscribe<Boolean>() {
      @Override
      public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {

        if (isNew()) {
          Analytics.getInstance().trackCreateCategory();
          // insertCategory returning -1 counts as a failure.
          boolean res = CategoryDBHelper.insertCategory(category) != -1;
          sourceIndex = category.isDefault() ? 0 : 1;
          emitter.onNext(res);
        } else {
          Analytics.getInstance().trackEditCategory();
          Category target = mergeCategory(category);
          // An edit keeps the launch index unless the merged category is default, in which case it
          // becomes 0.
          sourceIndex = target.isDefault() ? 0 : sourceIndex;
          // Emits whatever removeCategory returns for the merged copy; only true leads to
          // onCreateSuccess.
          emitter.onNext(CategoryDBHelper.removeCategory(target));
        }
      }
    }).compose(bindUntilEvent(LifecycleEvent.CLEAR))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Boolean>() {
          @Override
          public void accept(Boolean isSuccess) throws Exception {
            if (isSuccess) {
              view.onCreateSuccess();
            } else {
              view.onCreateFailed();
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            // Exceptions thrown inside subscribe also arrive here and are reported as a failed
            // save.
            view.onCreateFailed();
            LogUtils.error(TAG, "insert category throw exception");
          }
        });
  }

  @Override
  public Category getCategory() {
    return category;
  }

  @Override
  protected void initData() {
    // The guard makes loading happen once, so later calls keep the edits already made to the
    // category.
    if (category != null) {
      return;
    }
    category = view.getActivity().getIntent().getParcelableExtra(EXTRA_CATEGORY);
    isNew = (category == null);
    // Falls back to index 0 when the extra is missing.
    sourceIndex = view.getActivity().getIntent().getIntExtra(EXTRA_SOURCE_INDEX, 0);
    // The count of stored categories decides the type of a new category below.
    long size = CategoryDBHelper.getCategoryCount();
    if (isNew) {
      category = new Category(null);
      // the first category created gets type 1
      categoryType = size != 0 ? 2 : 1;
      category.setCategoryType(categoryType);
    } else {
      categoryType = category.getCategoryType();
    }

  }

  @Override
  public boolean isNew() {
    return isNew;
  }
}
