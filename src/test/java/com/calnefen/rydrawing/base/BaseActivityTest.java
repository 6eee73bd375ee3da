/*
 * Checks how BaseActivity and BaseViewModel pair up. A screen has its presenter, with the screen
 * as its view, by the time initData runs inside super.onCreate. Streams bound to the screen's
 * DESTROY or to the presenter's CLEAR complete when the screen is destroyed. By then their
 * upstream subscription is gone and a delayed presenter runnable no longer runs.
 */
package com.calnefen.rydrawing.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.observers.TestObserver;
import java.time.Duration;
import io.reactivex.subjects.PublishSubject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Records the view field as initData sees it, to show the view is attached before initData
     * runs.
     */
    public static class NotesPresenter extends BaseViewModel<MvpPresenter, MvpView> {
        MvpView viewSeenByInitData;

        public NotesPresenter(@NonNull Application application) {
            super(application);
        }

        @Override
        protected void initData() {
            viewSeenByInitData = view;
        }
    }

    public static class NotesScreen extends BaseActivity<NotesPresenter> implements MvpView {
        /**
         * Read right after super.onCreate returns, showing the presenter already exists at that
         * point.
         */
        NotesPresenter presenterAfterSuperOnCreate;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            presenterAfterSuperOnCreate = presenter;
        }
    }

    @Test
    public void screenGetsItsPresenterWithItselfAsViewDuringSuperOnCreate() {
        NotesScreen screen = Robolectric.buildActivity(NotesScreen.class).create().get();
        NotesPresenter presenter = screen.presenterAfterSuperOnCreate;
        assertSame(screen, presenter.viewSeenByInitData);
        // The activity's app field is the same object that AppGlobals hands out.
        assertSame(screen.app, AppGlobals.getApplication());
    }

    @Test
    public void boundStreamsEndWithTheScreenAndItsPresenter() {
        ActivityController<NotesScreen> controller = Robolectric.buildActivity(NotesScreen.class).setup();
        NotesScreen screen = controller.get();
        NotesPresenter presenter = screen.presenter;
        PublishSubject<String> source = PublishSubject.create();
        TestObserver<String> screenStream =
                source.compose(screen.<String>bindUntilEvent(ActivityEvent.DESTROY)).test();
        TestObserver<String> presenterStream =
                source.compose(presenter.<String>bindUntilEvent(LifecycleEvent.CLEAR)).test();
        Runnable pending = new Runnable() {
            @Override
            public void run() {
                throw new AssertionError("ran after the presenter was cleared");
            }
        };
        // Posted to run 1 s later; idling 2 s after destroy would run it and throw, unless
        // clearing the presenter dropped it.
        presenter.postDelayed(pending, 1000);

        source.onNext("a");
        // Pause and stop do not end either stream, so "b" still gets through both.
        controller.pause().stop();
        source.onNext("b");
        // The screen is finished and then destroyed, as the system ends a screen the user left.
        screen.finish();
        controller.destroy();
        source.onNext("c");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        screenStream.assertValues("a", "b").assertComplete();
        presenterStream.assertValues("a", "b").assertComplete();
        assertFalse(presenter.isViewAttached());
        // Both bound streams have unsubscribed from the subject, so neither keeps a reference to
        // the destroyed screen.
        assertFalse(source.hasObservers());
    }
}
