package com.calnefen.rydrawing.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountTestSupport;
import com.calnefen.rydrawing.base.DrawingApplication;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The account tests' support (servers, fresh account, screens) with the router started again for
 * each test's application.
 */
public abstract class WebTestSupport extends AccountTestSupport {

    /**
     * ARouter keeps its application and services for the process; each test has a new
     * application, so the router starts again with it (as at the app's start).
     */
    @Before
    public void routerForThisApplication() {
        ARouter.openDebug();
        ARouter.getInstance().destroy();
        ((DrawingApplication) RuntimeEnvironment.getApplication()).initServices("");
    }

    /** Opens the screen the app started (no screen of the test was open). */
    protected <T extends Activity> T openStarted(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }
}
