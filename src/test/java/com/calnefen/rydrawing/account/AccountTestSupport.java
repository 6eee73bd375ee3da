/*
 * Base class for the account tests: each test starts with reset statics, running local servers, no
 * AccountManager instance and no bus observers, and every screen it opens is closed after it in
 * reverse order. The helpers drive the UI on Robolectric's main looper, and idleUntil is the one
 * wait: it pumps the looper and polls a condition for up to 10 s, so answers from background
 * threads can arrive. registerByEmail and registerByPhone create a logged-in account without any
 * screen by calling AccountManager and waiting for each bus answer in turn.
 */
package com.calnefen.rydrawing.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IObserver;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.AccountServer;
import localserver.LocalServers;

/**
 * Starts the account server stand-in, gives each test a fresh AccountManager (a process
 * singleton) and an empty request bus, and plays the user: typing, tapping, reading the code the
 * server "sent", following the screens the app starts.
 */
public abstract class AccountTestSupport {

    /**
     * Controllers of every opened screen in opening order; the last entry is treated as the
     * current screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServerAndFreshAccount() throws Exception {
        // Runs first, so cached preferences, tap guards and the bus executor left by an earlier
        // test cannot leak in.
        com.calnefen.rydrawing.TestStatics.reset();
        LocalServers.start();
        // Clears the static instance field by reflection, so no AccountManager built in an earlier
        // test is reused.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Observers still registered by an earlier test's screens would otherwise receive this
        // test's answers.
        Field observers = ServletManager.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((List<?>) observers.get(ServletManager.getInstance())).clear();
    }

    @After
    public void closeScreens() {
        // Closed newest first, the reverse of opening, as a back stack unwinds.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // on screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Opens the screen the current one started, stopping the current one as Android does. */
    protected <T extends Activity> T follow(Class<T> screen) {
        // getNextStartedActivity consumes the intent, so a second follow needs a newly started
        // screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(screen.getName()));
        // The current screen is paused and stopped before the next one opens.
        screens.get(screens.size() - 1).pause().stop();
        return open(screen, intent);
    }

    /** Waits until the current screen starts the given one, then opens it. */
    protected <T extends Activity> T followWhenStarted(Class<T> screen) {
        // peek, not get, so the intent stays queued for follow() to take.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(screen);
    }

    protected static void idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 10,000 ms; each round idles the main looper, checks the
        // condition, then sleeps 20 ms so background threads can post results.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition fails, so a condition that holds at the deadline
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void tap(Activity screen, int id) {
        // Fails with the resource entry name if the view is disabled rather than clicking a button
        // the user could not press; the looper is idled afterwards so work posted by the click
        // runs.
        assertTrue("not enabled: " + screen.getResources().getResourceEntryName(id), screen.findViewById(id).isEnabled());
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether a toast with the text was shown (the app's toasts are custom views, ToastUtil). */
    public static boolean toastShown(String text) {
        // Reads the text from the message TextView inside each shown toast's view; a toast with no
        // view never matches.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            CharSequence shown = view == null ? null : ((TextView) view.findViewById(R.id.message)).getText();
            if (shown != null && shown.toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Matches any toast shown since the application started, not only one shown after this call.
     */
    protected static void waitForToast(int stringId) {
        idleUntil(() -> toastShown(string(stringId)));
    }

    /** Registers an account by email through AccountManager (code by mail, then 30001) and waits for the login. */
    protected static void registerByEmail(String email, String password) {
        // Mode 0 makes the server send a code, which is read only after the 30003 answer arrives.
        AccountManager.getInstance().requestChangePassword(email, 0);
        awaitAnswer(30003);
        AccountManager.getInstance().requestLoginByMail(email, password, AccountServer.lastCodeSent());
        awaitAnswer(30001);
        assertTrue(LoginHelper.isLogin());
    }

    /** Registers a phone account through AccountManager (code, check, register) and waits for the login. */
    protected static void registerByPhone(String phone) {
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.requestChangePassword(phone, 0);
        awaitAnswer(30003);
        // The code is checked through requestBindThirdParty with 0, 0; its 30006 answer carries
        // the sign extra that the final login uses with the fixed password.
        accountManager.requestBindThirdParty(AccountServer.lastCodeSent(), phone, 0, 0);
        String sign = awaitAnswer(30006).getStringExtra("sign");
        accountManager.requestLoginByMail(phone, "Ry123456", sign);
        awaitAnswer(30001);
        assertTrue(LoginHelper.isLogin());
    }

    /** Waits for the bus to deliver the answer to the request code and returns it. */
    protected static DataBridge awaitAnswer(int requestCode) {
        // One-element array, so the anonymous observer can store the answer from inside update().
        DataBridge[] answer = new DataBridge[1];
        IObserver observer = new IObserver() {
            @Override
            public void update(DataBridge dataBridge) {
                // Answers for other request codes are ignored, so unrelated traffic cannot end the
                // wait.
                if (dataBridge.getRequestCode() == requestCode) {
                    answer[0] = dataBridge;
                }
            }

            @Override
            public int getActionCode() {
                return 1000;
            }
        };
        ServletManager.getInstance().registerObserver(observer);
        try {
            idleUntil(() -> answer[0] != null);
        } finally {
            // Unregistered in finally, so a timed-out wait leaves no observer behind to fire in
            // later waits.
            ServletManager.getInstance().unregisterObserver(observer);
        }
        return answer[0];
    }
}
