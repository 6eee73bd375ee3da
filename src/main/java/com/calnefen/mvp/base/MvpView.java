package com.calnefen.mvp.base;

/**
 * Marker for the view side of a screen contract. A presenter holds its view through this type.
 */
public interface MvpView {
}
