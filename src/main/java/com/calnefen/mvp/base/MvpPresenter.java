package com.calnefen.mvp.base;

/**
 * Marker for the presenter side of a screen contract, typed by the view it drives.
 */
public interface MvpPresenter<V extends MvpView> {
}
