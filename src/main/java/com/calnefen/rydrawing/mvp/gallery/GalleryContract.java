/*
 * Pairs the gallery view, which receives GalleryItem lists through showItems, with a presenter
 * that loads items for a time range, exposes its kept list and clears it.
 */
package com.calnefen.rydrawing.mvp.gallery;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.model.GalleryItem;

import java.util.List;

public interface GalleryContract {

    public interface View extends MvpView {

        /**
         * 显示图库列表
         */
        void showItems(List<GalleryItem> items);
    }

    public interface Presenter extends MvpPresenter<View> {

        List<GalleryItem> getItems();

        void loadItems(long start, long end, Runnable startTimeRunnable);

        void clear();
    }
}
