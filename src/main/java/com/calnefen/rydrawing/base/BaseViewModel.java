package com.calnefen.rydrawing.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Base of the screens' presenters. A presenter is a ViewModel of the screen that shows it (see
 * BaseActivity.createPresenter), so it outlives a configuration change. The screen attaches
 * itself as the view on each creation and detaches on destroy; initData runs on each attach.
 * When the screen finishes for good the presenter is cleared: LifecycleEvent.CLEAR ends the
 * streams bound with bindUntilEvent, pending posts are dropped and onDestroy runs.
 *
 * @param <P> the presenter contract this class implements
 * @param <V> the view contract
 */
public abstract class BaseViewModel<P extends MvpPresenter, V extends MvpView> extends AndroidViewModel {

    private final BehaviorSubject<LifecycleEvent> lifecycleSubject = BehaviorSubject.create();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The attached view, null while none is attached.
     */
    protected V view;

    /**
     * The request bus, for the presenters' account observers.
     */
    protected final ServletManager servletManager = ServletManager.getInstance();

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    @SuppressWarnings("unchecked")
    void attach(MvpView view) {
        this.view = (V) view;
        initData();
    }

    /**
     * Runs each time a view is attached, with the view already set.
     */
    protected void initData() {
    }

    public void detachView() {
        view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    /**
     * The application context with the app's locale (AppGlobals.getAppContext).
     */
    public Context getAppContext() {
        return AppGlobals.getAppContext();
    }

    /**
     * The same context, under the name the recognition presenter uses.
     */
    public Context getContext() {
        return getAppContext();
    }

    /**
     * Runs the action at once when called on the main thread, otherwise posts it there.
     */
    public void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    public void postDelayed(Runnable action, long delayMillis) {
        handler.postDelayed(action, delayMillis);
    }

    public final <T> LifecycleTransformer<T> bindUntilEvent(@NonNull LifecycleEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    /**
     * Called once when the presenter is cleared, before onDestroy: a presenter removes the
     * observers it registered.
     */
    protected void unregisterCallback() {
    }

    /**
     * Called once when the presenter is cleared, after its bound streams have ended.
     */
    protected void onDestroy() {
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        lifecycleSubject.onNext(LifecycleEvent.CLEAR);
        handler.removeCallbacksAndMessages(null);
        unregisterCallback();
        onDestroy();
        view = null;
    }

    /**
     * The presenter class a screen names as the first type argument of its base class (for
     * example DrawingMvpActivity extends BleBaseActivity&lt;DrawingBoardPresenter&gt;), looked up
     * from the screen's class up to the given base; null when none is named.
     */
    @SuppressWarnings("unchecked")
    static <P> Class<P> presenterClassOf(Class<?> screenClass, Class<?> base) {
        for (Class<?> c = screenClass; c != base && c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof Class
                        && BaseViewModel.class.isAssignableFrom((Class<?>) argument)) {
                    return (Class<P>) argument;
                }
            }
        }
        return null;
    }
}
