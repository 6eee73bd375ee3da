package com.calnefen.rydrawing.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;

/**
 * Base of the home screen's tabs. The home screen hands them the board's connection events
 * (handleKeyEvent) and security results (handleTouchEvent). For a fragment declared as
 * BaseEventFragment&lt;SomePresenter&gt;, the presenter is created before initView, with
 * getMvpView() attached as its view.
 *
 * @param <P> the tab's presenter; leave it out for a tab without one
 */
public abstract class BaseEventFragment<P extends BaseViewModel> extends BaseFragment {

    protected P presenter;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Class<P> presenterClass = BaseViewModel.presenterClassOf(getClass(), BaseEventFragment.class);
        if (presenterClass != null) {
            presenter = new ViewModelProvider(this).get(presenterClass);
            presenter.attach(getMvpView());
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    /**
     * The view attached to the presenter; null by default.
     */
    public MvpView getMvpView() {
        return null;
    }

    /**
     * Whether the tab is the one shown: resumed and not hidden by the host.
     */
    public boolean isVisibleToUser() {
        return isResumed() && !isHidden();
    }

    /**
     * A board connection event; true when this tab handled it. False by default.
     */
    public boolean handleKeyEvent(DeviceStateEvent event) {
        return false;
    }

    /**
     * A board security result; true when this tab handled it. False by default.
     */
    public boolean handleTouchEvent(BleEvent event) {
        return false;
    }
}
