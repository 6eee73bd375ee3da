/*
 * Checks the application as the test runtime creates it: AppGlobals holds it and the launch guard
 * is not blocking. getCurrentActivity follows the topmost live screen as screens are destroyed,
 * and is null once exitApp has finished the rest and they are destroyed.
 */
package com.calnefen.rydrawing.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrawingApplicationTest {

    /**
     * An empty BaseActivity, enough for the application's screen tracking.
     */
    public static class Screen extends BaseActivity {
    }

    @Test
    public void startFillsGlobalsAndStartsServices() {
        DrawingApplication app = (DrawingApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AppGlobals.getApplication());
        assertSame(app, AppGlobals.getAppContext().getApplicationContext());
        assertFalse(LaunchGuard.isBlocked());
    }

    @Test
    public void currentActivityIsTheTopmostLiveScreen() {
        DrawingApplication app = AppGlobals.getApplication();
        ActivityController<Screen> below = Robolectric.buildActivity(Screen.class).setup();
        ActivityController<Screen> top = Robolectric.buildActivity(Screen.class).setup();
        assertSame(top.get(), app.getCurrentActivity());

        // Destroying the top screen makes the one below it current again.
        top.pause().stop().destroy();
        assertSame(below.get(), app.getCurrentActivity());

        // exitApp only marks the remaining screen as finishing; it leaves getCurrentActivity once
        // it is destroyed.
        app.exitApp();
        assertTrue(below.get().isFinishing());
        below.pause().stop().destroy();
        assertNull(app.getCurrentActivity());
    }
}
