package com.calnefen.rydrawing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.TestStatics;
import com.calnefen.rydrawing.account.activity.ThirdPartLoginActivity;
import com.calnefen.rydrawing.account.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app started from the launcher: the splash reads the login state off the main thread and
 * opens the home screen for a signed-in user, the login screen for one who signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestStatics.reset();
    }

    @Test
    public void aSignedInUserReachesTheHomeScreen() throws Exception {
        signIn();
        assertEquals(GalleryActivity.class.getName(), screenOpenedByTheLauncher());
    }

    @Test
    public void aUserWhoSignedOutReachesTheLoginScreen() throws Exception {
        // an earlier start without a login cleared the first-start flag
        LoginHelper.setIsFirstLogin(false);
        assertEquals(ThirdPartLoginActivity.class.getName(), screenOpenedByTheLauncher());
    }

    @Test
    public void aSharedNoteLinkCutShortStillOpensTheHomeScreen() throws Exception {
        signIn();
        // a shared-note link without its note (cut short when pasted)
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.notes.example/share/note"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        assertEquals(GalleryActivity.class.getName(), screenOpenedBy(splash));
        assertTrue(splash.isFinishing());
    }

    private static void signIn() {
        UserInfo user = new UserInfo();
        user.setUserId(5001L);
        user.setToken("token-5001");
        LoginHelper.setUserInfo(user);
    }

    /** Starts the manifest's launcher activity and returns the class of the screen it opens. */
    private static String screenOpenedByTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        assertEquals(SplashActivity.class, launcher);
        return screenOpenedBy(Robolectric.buildActivity(launcher, launch).setup().get());
    }

    /** Waits for the splash screen to open the next screen and returns its class. */
    private static String screenOpenedBy(Activity splash) throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next.getComponent().getClassName();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return null;
    }
}
