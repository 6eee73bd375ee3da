package com.calnefen.rydrawing.contract;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;

/**
 * The contract of the simple drawing screen (activity/SimplifyDrawingActivity): its presenter,
 * made for the page the screen was opened with, and the zoom the screen is told of.
 */
public interface DrawingContract {

    interface DrawingPresenter extends MvpPresenter<MvpView> {
    }

    interface ZoomListener {
        void onZoomChanged(float zoom);
    }
}
