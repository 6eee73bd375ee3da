package com.calnefen.rydrawing.presenter;

import android.app.Activity;

import com.calnefen.rydrawing.contract.DrawingContract;

/**
 * The simple drawing screen's presenter: the screen and the page it was opened for (the uuid of
 * a note, or of a shared one by uuidType).
 */
public class DrawingPresenterImpl implements DrawingContract.DrawingPresenter {

    private final Activity activity;

    private final int uuidType;

    private final String uuid;

    public DrawingPresenterImpl(Activity activity, int uuidType, String uuid) {
        this.activity = activity;
        this.uuidType = uuidType;
        this.uuid = uuid;
    }
}
