/*
 * Pairs the category-management screen with its presenter: the view renders lists, removes rows
 * and shows or hides a progress dialog, while the presenter loads, deletes, looks up and queues
 * category changes and saves them with an optional completion callback.
 */
package com.calnefen.rydrawing.ui.category.manage;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.model.Category;

import java.util.List;

public interface CategoryManageContract {

    interface View extends MvpView {

        void showCategories(List<Category> categories);

        void removeCategoryAt(int position);

        void dismissLoading();

        void showLoading();


    }

    interface Presenter extends MvpPresenter<View> {

        void clearAndReload();

        void loadCategories();

        void deleteCategory(Category category, int position);

        Category findCategory(String categoryUuid);

        void addPendingUpdate(Category category);

        void saveSortChanges(Runnable callback);

    }
}
