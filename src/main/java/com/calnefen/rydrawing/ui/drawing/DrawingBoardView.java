/*
 * Combines the result, progress and MVP view callbacks into one view interface.
 */
package com.calnefen.rydrawing.ui.drawing;

import app.listener.ProgressListener;
import app.listener.ResultListener;

import com.calnefen.mvp.base.MvpView;

public interface DrawingBoardView extends ResultListener, ProgressListener, MvpView {
}
