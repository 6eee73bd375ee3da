/*
 * Drives the account screens through Robolectric against the local account and storage servers,
 * and inherits from AccountTestSupport the per-test reset, the tracking of opened screens and the
 * helpers that type, tap, wait and follow started activities. Most tests first register an account
 * through AccountManager so a session exists, then open a screen and assert on its views, the
 * toasts shown, the login state and the stored user. Answers come back from other threads, so each
 * assertion that depends on one is preceded by an idleUntil, waitForToast or awaitAnswer poll that
 * pumps the main looper.
 */
package com.calnefen.rydrawing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.activity.NewBindActivity;
import com.calnefen.rydrawing.account.activity.RebindActivity;
import com.calnefen.rydrawing.account.activity.ThirdPartBindActivity;
import com.calnefen.rydrawing.account.activity.UserInfoActivity;
import com.calnefen.rydrawing.account.activity.VerifyActivity;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import localserver.AccountServer;
import localserver.StorageServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Third-party sign-in and binding through the stand-ins (they refuse), rebinding a phone, the
 * profile and its changes, logout and a forced logout, against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AccountTestSupport {

    /**
     * Adds a bare PackageInfo for each name to Robolectric's shadow PackageManager, so lookups of
     * those packages succeed in this test's application; calling it with no names installs
     * nothing.
     */
    private static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void thirdPartySignInIsRefusedAndTheUserStaysOnTheLoginScreen() {
        // Installed before open(), so the packages are present from the entry screen's first
        // lifecycle call onward.
        install("com.facebook.katana", "com.google.android.gm");
        LoginEntryActivity entry = open(LoginEntryActivity.class, new Intent());
        // outside China the first icon is Facebook (share SDK stand-in), the second Google
        entry.findViewById(R.id.third_part_iv_item_0).performClick();
        waitForToast(R.string.system_msg_networking_error);

        entry.findViewById(R.id.third_part_iv_item_1).performClick();
        // The second icon starts an activity for result; its intent is taken from the shadow and
        // answered with RESULT_CANCELED and no data.
        Intent signIn = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms", signIn.getPackage());
        shadowOf(entry).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // The first icon already produced one toast, so waiting for a count of at least 2 shows
        // that the cancelled result produced a toast of its own.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() >= 2);
        assertTrue(toastShown(string(R.string.system_msg_networking_error)));
        // Neither refused sign-in leaves a session, and the entry screen stays open rather than
        // finishing.
        assertFalse(LoginHelper.isLogin());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void bindingAThirdPartyAccountIsRefusedAndTheRowStaysUnbound() {
        install("com.tencent.mm");
        // Registering by email first gives the binding screen a session and a bound email, which
        // the bound_email_account check below relies on.
        registerByEmail("binder@example.com", "abcd1234");
        ThirdPartBindActivity bindings = open(ThirdPartBindActivity.class, new Intent());
        tap(bindings, R.id.wechat_bind_button);

        waitForToast(R.string.system_msg_networking_error);
        // An unselected button and a visible not-bound label are how the row shows it stayed
        // unbound.
        assertFalse(bindings.findViewById(R.id.wechat_bind_button).isSelected());
        assertEquals(View.VISIBLE, bindings.findViewById(R.id.not_bind_wechat_account).getVisibility());
        // the email row shows the account the server lists
        assertEquals(View.VISIBLE, bindings.findViewById(R.id.bound_email_account).getVisibility());
    }

    @Test
    public void rebindThePhoneToANewNumber() {
        // The old number must already be registered; it goes in the account extra while the new
        // number is typed into new_phone_et.
        registerByPhone("13700000004");
        RebindActivity rebind = open(RebindActivity.class, new Intent().putExtra("account", "13700000004"));
        type(rebind, R.id.new_phone_et, "13700000005");
        tap(rebind, R.id.change_bind_btn);
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        assertTrue(verify.getIntent().getBooleanExtra("change_binding", false));
        // lastCodeSent() reads the most recent code the local server recorded, the one sent after
        // the change-bind tap.
        type(verify, R.id.verify_edit, AccountServer.lastCodeSent());
        tap(verify, R.id.next_btn);

        waitForToast(R.string.user_info_bind_phone_success);
        assertEquals("13700000005", AccountManager.getInstance().getUserInfo().getPhone());
        // Besides the new phone in the user info, the bind-phone status in the default preferences
        // must read 2.
        assertEquals(2, PreferenceHelper.getDefault().getInt("status_of_bind_phone"));
        // followWhenStarted fails on a timeout or on any other started screen, so this asserts the
        // binding screen comes next.
        followWhenStarted(ThirdPartBindActivity.class);
    }

    @Test
    public void rebindTheEmailToANewAddressKeepsThePhone() {
        registerByEmail("moving@example.com", "abcd1234");
        // RebindActivity also handles an email: the old address goes in the account extra and the
        // new address in the same new_phone_et field.
        RebindActivity rebind = open(RebindActivity.class, new Intent().putExtra("account", "moving@example.com"));
        type(rebind, R.id.new_phone_et, "moved@example.com");
        tap(rebind, R.id.change_bind_btn);
        VerifyActivity verify = followWhenStarted(VerifyActivity.class);
        type(verify, R.id.verify_edit, AccountServer.lastCodeSent());
        tap(verify, R.id.next_btn);

        waitForToast(R.string.user_info_bind_email_success);
        // The account was registered by email, so a null phone shows the email rebind did not set
        // one.
        assertEquals(null, AccountManager.getInstance().getUserInfo().getPhone());
    }

    @Test
    public void bindScreenIsTitledForTheAccountItBinds() {
        registerByPhone("13700000006");
        ThirdPartBindActivity bindings = open(ThirdPartBindActivity.class, new Intent());
        // The email row starts NewBindActivity, whose title is read after follow() opens it; the
        // phone variant is opened directly with account_type 1.
        tap(bindings, R.id.email_bind_button);
        assertEquals(string(R.string.login_view_email_bind), text(follow(NewBindActivity.class), R.id.new_bind_title));
        NewBindActivity phone = open(NewBindActivity.class, new Intent().putExtra("account_type", 1));
        assertEquals(string(R.string.login_view_phone_bind), text(phone, R.id.new_bind_title));
    }

    @Test
    public void profileShowsTheUserAndChangesGender() {
        registerByEmail("profile@example.com", "abcd1234");
        UserInfoActivity profile = open(UserInfoActivity.class, new Intent());
        // Waits until the nickname begins with "pr", the start of the registered address, since
        // the profile fills it in later.
        idleUntil(() -> "pr".equals(text(profile, R.id.nick_tv).substring(0, 2)));
        assertEquals(string(R.string.user_info_sex_unknow), text(profile, R.id.sex_tv));

        // The gender row opens a dialog; clickButton searches its decor view for the button
        // labelled female and clicks it.
        profile.findViewById(R.id.sex_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        clickButton((ViewGroup) sheet.getWindow().getDecorView(), string(R.string.user_info_female));
        // Polled rather than read at once, so a row that updates after the click still passes.
        idleUntil(() -> string(R.string.user_info_female).equals(text(profile, R.id.sex_tv)));
    }

    @Test
    public void profileShowsTheUsersCloudStorage() {
        // install() returns the handle used below to set this user's quota.
        StorageServer storage = StorageServer.install();
        registerByEmail("cloud@example.com", "abcd1234");
        // a sync put a note into the user's cloud; the user's quota is 1 GB
        storage.setTotalSpace(LoginHelper.getUid(), 1L << 30);
        // blockingFirst waits until the upload is answered, so the note is stored before the user
        // info is requested; it counts as 1KB used.
        CloudConnectClient.getInstance().getCloudServerApi()
                .updateNote(NoteProto.Note.newBuilder().setUuid("cloud-note").build()).blockingFirst();
        // Waiting for the 30005 answer makes the refreshed storage figures available before the
        // profile is opened.
        AccountManager.getInstance().requestUserInfo();
        awaitAnswer(30005);

        UserInfoActivity profile = open(UserInfoActivity.class, new Intent());
        // The format string is filled with used over total, "1KB/1GB".
        assertEquals(String.format(string(R.string.cloud_storage_sync_content13), "1KB/1GB"),
                text(profile, R.id.cloud_storage_sync_content13));
    }

    @Test
    public void logOutFromTheProfile() {
        registerByEmail("leaver@example.com", "abcd1234");
        UserInfoActivity profile = open(UserInfoActivity.class, new Intent());
        // The assertions follow the click without idling, so the logout, the cleared user info and
        // the start of the entry screen all happen inside the click.
        profile.findViewById(R.id.logout_layout).performClick();

        assertFalse(LoginHelper.isLogin());
        assertEquals(null, AccountManager.getInstance().getUserInfo());
        LoginEntryActivity entry = follow(LoginEntryActivity.class);
        assertEquals(100, entry.getIntent().getIntExtra("from_ac", -1));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void sessionTakenByAnotherDeviceLogsTheUserOut() throws Exception {
        registerByEmail("shared@example.com", "abcd1234");
        UserInfoActivity profile = open(UserInfoActivity.class, new Intent());
        // Waits for the nickname, so the profile's first user-info answer is in before the session
        // is taken.
        idleUntil(() -> text(profile, R.id.nick_tv).length() > 0);

        // the same account logs in on another phone
        Request login = new Request.Builder()
                .url(ServerSetting.resolve("https://dev.service.example/auth/account/login"))
                .header("devIdentity", "Android 14;Pixel 8")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"username\":\"shared@example.com\"}"))
                .build();
        // A raw OkHttp login outside the app, for the same account with a different devIdentity
        // header; a token header in the response shows the server issued a new session.
        assertNotNull(new OkHttpClient().newCall(login).execute().header("token"));

        AccountManager.getInstance().requestUserInfo();
        // The app's next user-info request makes a dialog appear; the loop waits until one is
        // showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message must name the device given in the other login's devIdentity header.
        assertTrue(text(dialog, R.id.message).contains("Pixel 8"));
        // Confirming the dialog logs the user out and starts the entry screen with from_ac 100.
        dialog.findViewById(R.id.positiveButton).performClick();

        assertFalse(LoginHelper.isLogin());
        assertEquals(100, followWhenStarted(LoginEntryActivity.class).getIntent().getIntExtra("from_ac", -1));
    }

    /**
     * Dialog counterpart of text(Activity, int); the view with that id must be a TextView, or the
     * cast throws.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals label. It returns only
     * from the level where the match sits, so outer levels keep scanning after a match inside a
     * nested group.
     */
    private static void clickButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            } else if (child instanceof ViewGroup) {
                clickButton((ViewGroup) child, label);
            }
        }
    }
}
