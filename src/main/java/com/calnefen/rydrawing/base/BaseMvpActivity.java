package com.calnefen.rydrawing.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.calnefen.mvp.base.MvpPresenter;

/**
 * A screen built in fixed steps: the layout of getLayoutId(), then initViews, initData, the
 * presenter from newPresenter (so it sees what initData read) and initListeners.
 */
public abstract class BaseMvpActivity extends BaseActivity {

    private MvpPresenter mvpPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
        initData();
        mvpPresenter = newPresenter();
        initListeners();
    }

    protected abstract int getLayoutId();

    public abstract MvpPresenter newPresenter();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();
}
