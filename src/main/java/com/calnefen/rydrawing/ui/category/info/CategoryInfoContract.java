/*
 * Defines the two sides of the category screen: the view reports save and delete outcomes and
 * shows or hides loading, while the presenter owns the category, saves or deletes it and exposes
 * its change flags.
 */
package com.calnefen.rydrawing.ui.category.info;

import androidx.appcompat.app.AppCompatActivity;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.model.Category;

public interface CategoryInfoContract {

  interface View extends MvpView {

    void onCreateSuccess();

    void onDeleteSuccess();

    void hideLoading();

    void showLoading();

    /**
     * The presenter reads the launch intent extras through this activity.
     */
    AppCompatActivity getActivity();

    void onCreateFailed();
  }

  interface Presenter extends MvpPresenter<View> {

    boolean isNew();

    boolean isNameChanged();

    boolean isDefaultChanged();

    int getSourceIndex();

    int getCategoryType();

    void saveCategory();

    void deleteCategory();

    Category getCategory();
  }
}
