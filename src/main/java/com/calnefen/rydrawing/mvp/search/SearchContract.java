/*
 * Declares the date-search MVP contract: an empty presenter type and a view that can pop up a date
 * picker.
 */
package com.calnefen.rydrawing.mvp.search;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;

public interface SearchContract {

    interface Presenter extends MvpPresenter<View> {
    }

    interface View extends MvpView {

        /**
         * 弹出日期选择器
         */
        void showDatePicker();
    }
}
