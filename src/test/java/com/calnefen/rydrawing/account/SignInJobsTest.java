package com.calnefen.rydrawing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.activity.PasswordActivity;
import com.calnefen.rydrawing.account.activity.RegisterActivity;
import com.calnefen.rydrawing.account.activity.VerifyActivity;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DbHelper;
import java.time.Duration;

import localserver.AccountServer;

/**
 * Start-up login state, sign-in by phone and code and by email and password, registration and
 * password reset, through the account screens against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends AccountTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginStateAtStartFollowsTheSessionAndMovesTheNotesIntoTheUsersDatabase() {
        DrawingApplication app = (DrawingApplication) RuntimeEnvironment.getApplication();
        // first start, nobody logged in: the shared database is opened
        assertEquals(115, app.getLoginState());
        assertTrue(DbHelper.databaseExists(context, "note-db"));

        registerByEmail("state@example.com", "abcd1234");
        // the login renamed the shared database to the user's own, with the user in it
        String userDb = DbHelper.getDatabaseName(LoginHelper.getUid());
        assertTrue(DbHelper.databaseExists(context, userDb));
        assertFalse(DbHelper.databaseExists(context, "note-db"));
        assertEquals("state@example.com",
                DbHelper.getInstance().getDaoSession().getUserInfoDao().loadAll().get(0).getEmail());
        assertEquals(111, app.getLoginState());

        AccountManager.getInstance().logout(false);
        assertEquals(113, app.getLoginState());
        PreferenceHelper.getDefault().putBoolean("has_bind_device", true);
        assertEquals(112, app.getLoginState());
    }

    @Test
    public void phoneAndCodeLogIn() {
        PreferenceHelper.getDefault().putString("app_locale", "zh_CN");
        registerByPhone("13800000001");
        AccountManager.getInstance().logout(false);

        LoginEntryActivity entry = open(LoginEntryActivity.class, new Intent());
        type(entry, R.id.login_account_phone, "13800000001");
        tap(entry, R.id.login_btn);
        // the account exists: a code goes to the phone and the code screen opens in login mode
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        assertTrue(verify.getIntent().getBooleanExtra("isLogin", false));
        // titled for a phone too (the Java sets it for an email only)
        assertEquals(string(R.string.login_view_pls_phone_verify_code_android), text(verify, R.id.account_verify_textview));
        type(verify, R.id.verify_edit, AccountServer.lastCodeSent());
        tap(verify, R.id.next_btn);

        waitForToast(R.string.login_view_login_success);
        assertTrue(LoginHelper.isLogin());
        assertEquals("13800000001", AccountManager.getInstance().getUserInfo().getPhone());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void emailAndPasswordLogIn() {
        registerByEmail("reader@example.com", "abcd1234");
        AccountManager.getInstance().logout(false);

        LoginEntryActivity entry = open(LoginEntryActivity.class, new Intent());
        Drawable nextBeforeAddress = entry.findViewById(R.id.login_btn).getBackground().getCurrent();
        type(entry, R.id.login_account_phone, "reader@example.com");
        // Next looks other (grey before) once it can be pressed
        assertNotSame(nextBeforeAddress, entry.findViewById(R.id.login_btn).getBackground().getCurrent());
        tap(entry, R.id.login_btn);
        PasswordActivity password = followWhenStarted(PasswordActivity.class);
        type(password, R.id.pwd_edit, "abcd1234");
        tap(password, R.id.login_btn);

        waitForToast(R.string.login_view_login_success);
        assertTrue(LoginHelper.isLogin());
        assertEquals("reader@example.com", AccountManager.getInstance().getUserInfo().getEmail());
    }

    @Test
    public void registerANewPhoneAccount() {
        PreferenceHelper.getDefault().putString("app_locale", "zh_CN");
        LoginEntryActivity entry = open(LoginEntryActivity.class, new Intent());
        type(entry, R.id.login_account_phone, "13900000002");
        tap(entry, R.id.login_btn);
        // a new number: the code screen opens to bind (register) it
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        assertTrue(verify.getIntent().getBooleanExtra("isBinding", false));
        type(verify, R.id.verify_edit, AccountServer.lastCodeSent());
        tap(verify, R.id.next_btn);

        idleUntil(LoginHelper::isLogin);
        idleUntil(verify::isFinishing);
        assertEquals("13900000002", AccountManager.getInstance().getUserInfo().getPhone());
    }

    @Test
    public void registerANewEmailAccount() throws Exception {
        LoginEntryActivity entry = open(LoginEntryActivity.class, new Intent());
        type(entry, R.id.login_account_phone, "newcomer@example.com");
        tap(entry, R.id.login_btn);
        // a new address: the code screen checks the mailed code, then the password screen
        // registers the account with that code
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        assertTrue(verify.getIntent().getBooleanExtra("isBinding", false));
        type(verify, R.id.verify_edit, AccountServer.lastCodeSent());
        tap(verify, R.id.next_btn);
        RegisterActivity register = followWhenStarted(RegisterActivity.class);
        type(register, R.id.pwd_edit, "abcd1234");
        tap(register, R.id.iv_check);
        tap(register, R.id.next_btn);

        idleUntil(register::isFinishing);
        assertTrue(LoginHelper.isLogin());
        assertEquals("newcomer@example.com", AccountManager.getInstance().getUserInfo().getEmail());
        // home again with CLEAR_TOP alone, for a home screen of standard launch mode: Android makes
        // a new one, which loads this user's notebooks (not the earlier user's, via onNewIntent)
        Intent home = shadowOf(register).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, context.getPackageManager()
                .getActivityInfo(home.getComponent(), 0).launchMode);
    }

    @Test
    public void wrongCodeKeepsTheUserOnTheCodeScreen() {
        PreferenceHelper.getDefault().putString("app_locale", "zh_CN");
        LoginEntryActivity entry = open(LoginEntryActivity.class, new Intent());
        type(entry, R.id.login_account_phone, "13900000003");
        tap(entry, R.id.login_btn);
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        String code = AccountServer.lastCodeSent();
        type(verify, R.id.verify_edit, code.equals("000000") ? "111111" : "000000");
        tap(verify, R.id.next_btn);

        waitForToast(R.string.server_user_info_verify_code_incorrect);
        assertEquals("", text(verify, R.id.verify_edit));
        assertFalse(LoginHelper.isLogin());
    }

    @Test
    public void resetThePasswordFromThePasswordScreen() {
        registerByEmail("forgot@example.com", "abcd1234");
        AccountManager.getInstance().logout(false);

        Intent intent = new Intent().putExtra("account", "forgot@example.com").putExtra("isLogin", true);
        PasswordActivity password = open(PasswordActivity.class, intent);
        tap(password, R.id.forget_pwd_tv);
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        assertTrue(verify.getIntent().getBooleanExtra("reset_pwd", false));
        type(verify, R.id.verify_edit, AccountServer.lastCodeSent());
        tap(verify, R.id.next_btn);
        RegisterActivity register = followWhenStarted(RegisterActivity.class);
        type(register, R.id.pwd_edit, "newpass99");
        tap(register, R.id.next_btn);

        waitForToast(R.string.login_view_login_success);
        assertTrue(LoginHelper.isLogin());
        assertTrue(register.isFinishing());
    }

    /** Once the countdown ends, the reset's code is sent again, and the countdown starts over. */
    @Test
    public void theResetCodeIsSentAgainAfterTheCountdown() {
        registerByEmail("again@example.com", "abcd1234");
        AccountManager.getInstance().logout(false);
        Intent intent = new Intent().putExtra("account", "again@example.com").putExtra("isLogin", true);
        tap(open(PasswordActivity.class, intent), R.id.forget_pwd_tv);
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        tap(verify, R.id.count_down_tips);

        // the email's countdown of 120 s starts over
        idleUntil(() -> text(verify, R.id.count_down_tips).contains("119"));
        assertFalse(verify.findViewById(R.id.count_down_tips).isClickable());
        // the password screen behind opens no second code screen
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
