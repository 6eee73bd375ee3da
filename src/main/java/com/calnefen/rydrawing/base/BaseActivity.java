package com.calnefen.rydrawing.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.LoginEvent;
import com.calnefen.mvp.base.MvpView;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import app.data.model.LegacyRxBus;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Base of the app's screens. It emits the RxLifecycle activity events for bindUntilEvent, reports
 * the screen's sessions to analytics, applies the status bar colour, calls onLoginSuccess and
 * onLogout when a LoginEvent (100 / 101) is posted on LegacyRxBus and, for a screen declared as
 * BaseActivity&lt;SomePresenter&gt;, creates that presenter with this screen as its view before
 * the subclass's onCreate goes on.
 *
 * @param <P> the screen's presenter; leave it out for a screen without one
 */
public class BaseActivity<P extends BaseViewModel> extends AppCompatActivity {

    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * The application.
     */
    protected DrawingApplication app;

    /**
     * The presenter named by the type argument, created in onCreate; null for a screen without
     * one.
     */
    protected P presenter;

    /**
     * The request bus, for the screens' account observers.
     */
    protected final ServletManager servletManager = ServletManager.getInstance();

    private Observable<LoginEvent> loginEvents;

    private Disposable loginEventSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
        // the screen's @Autowired fields (its ARouter$$Autowired injector), e.g. the web service
        ARouter.getInstance().inject(this);
        app = (DrawingApplication) getApplication();
        setStatusBarColor(this);
        initPresenters();
        loginEvents = LegacyRxBus.getInstance().register(LoginEvent.class);
        loginEventSubscription = loginEvents.observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoginEvent);
    }

    private void onLoginEvent(LoginEvent event) {
        if (event.getLoginEventType() == 100) {
            onLoginSuccess();
        } else if (event.getLoginEventType() == 101) {
            onLogout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        if (loginEvents != null) {
            loginEventSubscription.dispose();
            LegacyRxBus.getInstance().unregister(LoginEvent.class, loginEvents);
        }
        destroyPresenters();
        super.onDestroy();
    }

    /**
     * Ends the stream it is composed into when this screen reaches the given lifecycle event.
     */
    @NonNull
    public final <T> LifecycleTransformer<T> bindUntilEvent(@NonNull ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    /**
     * Hook to colour the status bar (StatusBarUtils.setStatusBarColor); called in onCreate. The
     * theme's colour stays by default.
     */
    protected void setStatusBarColor(Activity activity) {
    }

    /**
     * Creates the presenter named by the type argument, if any. Subclasses that drive more
     * presenters create them here with createPresenter, after calling super.
     */
    @CallSuper
    protected void initPresenters() {
        Class<P> presenterClass = BaseViewModel.presenterClassOf(getClass(), BaseActivity.class);
        if (presenterClass != null) {
            presenter = createPresenter(presenterClass);
        }
    }

    /**
     * Detaches this screen from its presenter; a subclass detaches the presenters it created.
     */
    @CallSuper
    protected void destroyPresenters() {
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Returns this screen's presenter of the given class, created on the first call (it is kept
     * across configuration changes), with this screen attached as its view and its initData run.
     */
    protected <T extends BaseViewModel> T createPresenter(Class<T> presenterClass) {
        T created = new ViewModelProvider(this).get(presenterClass);
        created.attach((MvpView) this);
        return created;
    }

    /**
     * Hook called when the user has logged in.
     */
    protected void onLoginSuccess() {
    }

    /**
     * Hook called when the user has logged out.
     */
    protected void onLogout() {
    }

    public boolean getBooleanArg(String key, boolean defaultValue) {
        return getIntent().getBooleanExtra(key, defaultValue);
    }

    public int getIntArg(String key, int defaultValue) {
        return getIntent().getIntExtra(key, defaultValue);
    }
}
