/*
 * Singleton for account state and login and logout on the client side. It holds the current
 * UserInfo and any pending third-party login info. Every account request becomes a DataBridge
 * carrying a numeric request code and positional extras, and is dispatched to AccountServlet
 * through ServletManager. The local side of login switches to a per-user greenDAO database, which
 * reloads the stored user and registers a connectivity receiver, before saving the new user.
 * Logout runs the reverse: it clears the token and user, posts a LoginEvent, unregisters the
 * receiver and resets the bind-status preferences. NoteService, injected by ARouter, is told about
 * each stage when it is present.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.KickInfo;
import com.calnefen.login.api.LoginEvent;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.model.ThirdPartLoginInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.utils.DateUtils;
import com.calnefen.rydrawing.utils.NoteOrderHelper;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import com.calnefen.rydrawing.component.NoteService;
import app.data.model.LegacyRxBus;
import app.db.DbHelper;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.AbstractDaoSession;

/**
 * Fields shared across threads are volatile. Dialog work is posted to the main handler, so the
 * dialog is only created and shown there.
 */
public final class AccountManager {
    private static final String TAG = "AccountManager";

    /**
     * Filled by the ARouter injector in the constructor. It may be null, so every use here is
     * null-checked.
     */
    @Autowired(name = "/note/service")
    NoteService noteService;

    /**
     * Keeps a kick dialog from being shown twice. It is reset to null when its button is pressed,
     * so a later kick can show a new one.
     */
    private volatile Dialog alertDialog;
    /**
     * Null after logout. loadUserFromDb sets it to a blank UserInfo before reading the database.
     */
    private volatile UserInfo userInfo;
    /**
     * Cached by requestThirdPartyLogin and cleared by clearThirdPartLoginInfo, which logout also
     * calls.
     */
    private volatile ThirdPartLoginInfo thirdPartLoginInfo;
    /**
     * volatile is needed so the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private volatile static AccountManager instance = null;
    private Context context;
    private ServletManager appDispatcher;

    /**
     * The same receiver object is used for both register and unregister, so unregister matches the
     * earlier registration.
     */
    private RyNetworkReceiver networkReceiver = new RyNetworkReceiver();

    /**
     * Injection runs first so noteService is set before any method can use it. The context comes
     * from ServletManager, not from a caller.
     */
    private AccountManager() {
        ARouter.getInstance().inject(this);
        appDispatcher = ServletManager.getInstance();
        context = appDispatcher.getContext();
    }

    /**
     * Double-checked locking: the lock is only taken while the instance is still null, and the
     * second check stops two threads that both saw null from each building one.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    /**
     * The first row of the UserInfo table becomes the current user. With no DAO session or no
     * rows, userInfo stays the blank object, not null. The network receiver is registered only
     * when a stored user is found.
     */
    public void loadUserFromDb() {
        userInfo = new UserInfo();
        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
        if (daoSession == null) {
            return;
        }

        if (noteService != null) {
            noteService.prepare();
        }

        List<UserInfo> list = daoSession.getUserInfoDao().loadAll();
        if (list != null && list.size() != 0) {
            userInfo = list.get(0);
            registerNetworkReceiver();
        }

    }

    /**
     * Does nothing unless logged in. A non-null KickInfo shows the other-device message; null
     * shows the login-expired message.
     */
    public void onKickedOut(KickInfo kickInfo) {
        if (!LoginHelper.isLogin()) {
            return;
        }

        if (noteService != null) {
            noteService.setLoggingOut(true);
        }

        if (kickInfo != null) {
            showKickedByOtherDevice(kickInfo.getDevIdentity(), kickInfo.getLastLoginTime());
        } else {
            showLoginExpired();
        }
    }

    private void showKickedByOtherDevice(String devIdentity, long lastLoginTime) {
        // The message is built as the localized prefix, a newline, the second ';'-separated field
        // of devIdentity, a space and the time. For example, "a;b" contributes "b", and a string
        // with no ';' adds no device part.
        StringBuilder stringBuilder = new StringBuilder(200);
        stringBuilder.append(context.getString(R.string.login_view_alert_other_device));
        stringBuilder.append("\n");
        String[] infos = devIdentity.split(";");
        if (infos.length >= 2) {
            stringBuilder.append(infos[1]);
        }
        // lastLoginTime is in seconds and is multiplied by 1000 to get the milliseconds that Date
        // expects.
        String time = DateUtils.format(new Date(lastLoginTime * 1000L), "yyyy-MM-dd HH:mm");
        stringBuilder.append(" ");
        stringBuilder.append(time);

        showKickDialog(stringBuilder.toString());
    }

    private void showLoginExpired() {
        showKickDialog(AppGlobals.getAppContext().getString(R.string.login_view_alert_login_expire));
    }

    private void showKickDialog(final String message) {
        // This first check runs on the caller's thread and skips posting when a dialog is already
        // up.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        DrawingApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, where dialogs are created one at a time.
                if (alertDialog != null && alertDialog.isShowing()) {
                    return;
                }
                // With no current activity, nothing is shown and no logout happens here.
                final Activity activity = AppGlobals.getApplication().getCurrentActivity();
                if (activity == null) {
                    return;
                }

                // A finishing activity cannot host a dialog, so the else branch logs out at once
                // without asking.
                if (!activity.isFinishing()) {
                    CommonDialog.Builder builder = new CommonDialog.Builder(activity)
                            .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // NoteService is notified before the dialog closes and the
                                    // account is cleared.
                                    if (noteService != null) {
                                        noteService.onKickConfirmed(context);
                                    }
                                    dialog.dismiss();
                                    alertDialog = null;

                                    // A live activity launches the login screen itself and
                                    // finishes. Otherwise the application context is used, which
                                    // needs FLAG_ACTIVITY_NEW_TASK to start an activity outside an
                                    // activity.
                                    if (activity != null && !activity.isFinishing()) {
                                        Intent intent = new Intent(activity, LoginEntryActivity.class);
                                        intent.putExtra("from_ac", 100);
                                        intent.putExtra("keep_alive", false);
                                        activity.startActivity(intent);
                                        activity.finish();
                                        // logout(false) only acts while LoginHelper still reports
                                        // a login, and then runs performLogout without the server
                                        // request.
                                        logout(false);
                                    } else {
                                        Intent intent = new Intent(context, LoginEntryActivity.class);
                                        intent.putExtra("from_ac", 100);
                                        intent.putExtra("keep_alive", false);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        logout(false);
                                    }
                                }
                            });
                    alertDialog = builder.create();
                    // Not cancelable, and not closed by an outside touch, so the OK button is the
                    // only way out.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    logout(false);
                }
            }
        });
    }

    /**
     * Every request method follows one pattern: a fresh DataBridge, a request code, and arguments
     * under positional keys. What each key holds depends on the code; str_arg_1 is a phone for
     * 50001 but a mail for 30001.
     */
    public void requestSyncAccount() {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50003);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestRegisterFull(String phone,
                                       String password,
                                       int registerType,
                                       String verifyCode,
                                       int vCodeType,
                                       boolean canUseCrossBorder) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50001);
        dataBridge.putExtra("str_arg_1", phone);
        dataBridge.putExtra("str_arg_2", password);
        dataBridge.putExtra("str_arg_3", verifyCode);
        dataBridge.putExtra("int_arg_1", registerType);
        dataBridge.putExtra("int_arg_2", vCodeType);
        dataBridge.putExtra("boolean_arg_1", canUseCrossBorder);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    /**
     * The account is lowercased before sending; the password and the code are sent as given.
     */
    public void requestLoginByPhone(String phone, String password, String vcode) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30002);
        dataBridge.putExtra("str_arg_1", phone.toLowerCase());
        dataBridge.putExtra("str_arg_2", password);
        dataBridge.putExtra("str_arg_3", vcode);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestLoginByMail(String mail, String password, String vcode) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30001);
        dataBridge.putExtra("str_arg_1", mail.toLowerCase());
        dataBridge.putExtra("str_arg_2", password);
        dataBridge.putExtra("str_arg_3", vcode);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestLoginByThirdPartyUid(String uid, String vcode, int sourceType) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30000);
        dataBridge.putExtra("str_arg_1", uid.toLowerCase());
        dataBridge.putExtra("str_arg_2", vcode);
        dataBridge.putExtra("int_arg_1", sourceType);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestLoginWithCode(String mail, String phone, String verifyCode, int loginType) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30012);
        // Null-safe lowercasing: either identifier may be null and is passed on as null.
        dataBridge.putExtra("str_arg_1", mail == null ? mail : mail.toLowerCase());
        dataBridge.putExtra("str_arg_2", phone == null ? phone : phone.toLowerCase());
        dataBridge.putExtra("str_arg_3", verifyCode);
        dataBridge.putExtra("int_arg_1", loginType);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    /**
     * The info is cached before dispatch so getThirdPartLoginInfo can return it while the request
     * is handled. The uid is sent as given, not lowercased.
     */
    public void requestThirdPartyLogin(String uid, String nickname, int sex, String smallAvatarUrl, int sourceType) {
        thirdPartLoginInfo = new ThirdPartLoginInfo();
        thirdPartLoginInfo.setUid(uid);
        thirdPartLoginInfo.setNickname(nickname);
        thirdPartLoginInfo.setHeadImgUrl(smallAvatarUrl);
        thirdPartLoginInfo.setSex(sex);
        thirdPartLoginInfo.setSource(sourceType);
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50000);
        dataBridge.putExtra("str_arg_1", uid);
        dataBridge.putExtra("str_arg_2", nickname);
        dataBridge.putExtra("str_arg_3", smallAvatarUrl);
        dataBridge.putExtra("int_arg_1", sex);
        dataBridge.putExtra("int_arg_2", sourceType);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public ThirdPartLoginInfo getThirdPartLoginInfo() {
        return thirdPartLoginInfo;
    }

    public void clearThirdPartLoginInfo() {
        thirdPartLoginInfo = null;
    }

    public void requestVerifyCode(String account, int vCodeType) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30007);
        dataBridge.putExtra("int_arg_1", vCodeType);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestBindThirdParty(String cipherText, String uid, int token, int type) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30006);
        // The uid goes in str_arg_1 and the cipher text in str_arg_2, the reverse of the parameter
        // order.
        dataBridge.putExtra("str_arg_1", uid.toLowerCase());
        dataBridge.putExtra("str_arg_2", cipherText);
        dataBridge.putExtra("int_arg_1", token);
        dataBridge.putExtra("int_arg_2", type);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestUserInfo() {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30005);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestUpdateProfile(UserInfo userInfo) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30008);
        // The user id is sent as a string built with String.valueOf.
        dataBridge.putExtra("str_arg_1", String.valueOf(userInfo.getUserId()));
        dataBridge.putExtra("str_arg_2", userInfo.getNickname());
        dataBridge.putExtra("str_arg_3", userInfo.getSex());
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    /**
     * A null user is ignored. detachAll empties greenDAO's identity cache so stale cached entities
     * are not handed back. insertOrReplace then writes the row by its key.
     */
    public void saveUserInfoToDb(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
        if (daoSession != null) {
            daoSession.getUserInfoDao().detachAll();
            daoSession.getUserInfoDao().insertOrReplace(userInfo);
        }
    }

    /**
     * Memory is always updated, but the row is stored only when a DAO session exists.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        saveUserInfoToDb(userInfo);
    }

    /**
     * Skipped while no user object is held, for example after logout.
     */
    public void refreshLoginStatus() {
        if (this.userInfo == null) {
            return;
        }
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30016);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestCheckMail(String mail) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30019);
        dataBridge.putExtra("str_arg_1", mail.toLowerCase());
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestRegisterMail(String mail, String password, String verifyCode) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30009);
        dataBridge.putExtra("str_arg_1", mail.toLowerCase());
        dataBridge.putExtra("str_arg_2", password);
        dataBridge.putExtra("str_arg_3", verifyCode);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void sendFeedback(String verifyCode) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30013);
        dataBridge.putExtra("str_arg_1", verifyCode);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestBindMail(String mail, String verifyCode) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30040);
        // The mail is sent unchanged here, unlike the other mail requests, which lowercase it.
        dataBridge.putExtra("str_arg_1", mail);
        dataBridge.putExtra("str_arg_2", verifyCode);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestResetPassword(String verifyCode, String mail) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30020);
        // The extras follow the key order, mail then code, not the parameter order.
        dataBridge.putExtra("str_arg_1", mail.toLowerCase());
        dataBridge.putExtra("str_arg_2", verifyCode);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void requestChangePassword(String account, int vCodeType) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30003);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        // int_arg_1 is always 1 for this request; only the code type varies.
        dataBridge.putExtra("int_arg_1", 1);
        dataBridge.putExtra("int_arg_2", vCodeType);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    /**
     * A no-op when not logged in. true sends request 30004 before the local logout; false does
     * only the local logout.
     */
    public void logout(boolean shouldForceToLogin) {
        if (LoginHelper.isLogin()) {
            if (noteService != null) {
                noteService.setLoggingOut(true);
            }
            if (shouldForceToLogin) {
                logoutAndRestart();
            } else {
                performLogout();
            }
        }
    }

    /**
     * The database switch comes first, so the new user is written into the per-user database just
     * opened. setUserInfo then replaces whatever the switch's reload put in userInfo.
     */
    public void onLoginSuccess(UserInfo userInfo) {
        switchUserDb();
        setUserInfo(userInfo);
        if (noteService != null) {
            noteService.onLogin(0);
        }
    }

    /**
     * Returns one of six codes, where the even one of each pair means a device is bound. A token
     * gives 110/111 after switching to the user's database. No token, no shared "note-db" and not
     * a first login gives 112/113. Otherwise the first-login flag is cleared and "note-db" is
     * opened, giving 114/115; for example, a first launch with a bound device returns 114.
     */
    public int checkLoginState() {
        boolean hasDevice = PreferenceHelper.getDefault().getBooleanOrDefault("has_bind_device", false);
        boolean isLoggedIn = !TextUtils.isEmpty(LoginHelper.getToken());
        if (isLoggedIn) {
            switchUserDb();
            return hasDevice ? 110 : 111;
        } else {
            if (!DbHelper.databaseExists(context, "note-db") && !LoginHelper.isFirstLogin()) {
                return hasDevice ? 112 : 113;
            } else {
                LoginHelper.setIsFirstLogin(false);
                DbHelper.getInstance().initDatabase(context, "note-db");
                return hasDevice ? 114 : 115;
            }
        }
    }

    /**
     * When the shared "note-db" exists, it is moved to the per-user database name. The open
     * session is closed before the rename, the renamed file is opened, and NoteOrderHelper is told
     * about the migration. Without it, the per-user database is opened directly. Both paths reload
     * the user and end in markDeviceBound.
     */
    public void switchUserDb() {
        if (DbHelper.databaseExists(context, "note-db")) {
            File file = context.getDatabasePath("note-db");
            String toDbPath = DbHelper.getDatabaseName(LoginHelper.getUid());
            AbstractDaoSession daoSession = DbHelper.getInstance().getDaoSession();
            if (daoSession != null) {
                daoSession.getDatabase().close();
            }
            file.renameTo(new File(file.getParent(), toDbPath));
            DbHelper.getInstance().initDatabase(context, toDbPath);
            initUserData();
            NoteOrderHelper.onDatabaseMigrated();
        } else {
            DbHelper.getInstance().initDatabase(context, DbHelper.getDatabaseName(LoginHelper.getUid()));
            initUserData();
        }
        markDeviceBound();
    }

    private void markDeviceBound() {
        // Only ever raises the flag to true, and only when a "b_d" entry exists in the default
        // shared preferences.
        boolean oldBound = PreferenceHelper.getDefault().getBooleanOrDefault("has_bind_device", false);
        if (!oldBound) {
            String boundDevice = PreferenceHelper.getDefaultSharedPreferences().getString("b_d", null);
            if (boundDevice != null) {
                PreferenceHelper.getDefault().putBoolean("has_bind_device", true);
            }
        }
    }

    private void initUserData() {
        // getInstance returns this same singleton, so this reloads userInfo here. It also
        // registers the receiver when a stored user exists.
        AccountManager.getInstance().loadUserFromDb();
        if (noteService != null) {
            noteService.onUserDataLoaded();
        }
    }

    /**
     * The 30004 request is dispatched before performLogout clears the token.
     */
    private void logoutAndRestart() {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30004);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
        performLogout();
    }

    private void clearLocalUser() {
        // setToken(null) runs while userInfo is still set, so the cleared token is also written
        // into the stored user row before the field is dropped.
        setToken(null);
        userInfo = null;
        clearThirdPartLoginInfo();
    }

    private void performLogout() {
        // Order: sign out of Umeng analytics, clear the local user, post a LoginEvent of type 101,
        // unregister the receiver, notify NoteService, then reset the bind preferences.
        MobclickAgent.onProfileSignOff();
        clearLocalUser();
        LoginEvent loginEvent = new LoginEvent();
        loginEvent.setLoginEventType(101);
        LegacyRxBus.getInstance().post(loginEvent);
        unregisterNetworkReceiver();
        if (noteService != null) {
            noteService.onLogout();
        }
        resetBindStatus();
    }

    /**
     * LoginHelper always gets the token. The user object and its database row are updated only
     * when a user is loaded.
     */
    public void setToken(String token) {
        LoginHelper.setToken(token);
        if (userInfo == null) {
            return;
        }
        userInfo.setToken(token);
        setUserInfo(userInfo);
    }

    /**
     * Errors are printed and swallowed, so a failed registration leaves login working without
     * connectivity refreshes.
     */
    void registerNetworkReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            //网络变化广播
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appDispatcher.getContext().registerReceiver(networkReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void unregisterNetworkReceiver() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example on logout without a stored user. It is caught here.
            appDispatcher.getContext().unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateAvatar(String file, int type) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50002);
        dataBridge.putExtra("int_arg_1", type);
        dataBridge.putExtra("str_arg_1", file);
        appDispatcher.dispatch(AccountServlet.class, dataBridge);
    }

    public void resetBindStatus() {
        // login_type is set to -1, and each of the six bind-status keys is set to 1.
        PreferenceHelper.getDefault().putInt("login_type", -1);
        PreferenceHelper.getDefault().putInt("status_of_bind_phone", 1);
        PreferenceHelper.getDefault().putInt("status_of_bind_mail", 1);
        PreferenceHelper.getDefault().putInt("status_of_bind_wechat", 1);
        PreferenceHelper.getDefault().putInt("status_of_bind_qq", 1);
        PreferenceHelper.getDefault().putInt("status_of_bind_facebook", 1);
        PreferenceHelper.getDefault().putInt("status_of_bind_google", 1);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * An inner class so it can call refreshLoginStatus on the enclosing manager. When a network is
     * available and a user is logged in, it schedules that refresh 2000 ms later on the main
     * handler. Otherwise it only logs under the tag NETSTATUE.
     */
    public class RyNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                LogUtils.log("NETSTATUE", "无网络连接");
            } else {
                if (LoginHelper.isLogin()) {
                    DrawingApplication.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLoginStatus();
                        }
                    }, 2000);
                }
                int nType = activeNetworkInfo.getType();
                if (nType == ConnectivityManager.TYPE_WIFI) {
                    LogUtils.log("NETSTATUE", "当前网络状态为-wifi");

                } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                    LogUtils.log("NETSTATUE", "当前网络状态为-mobile");
                }
            }

        }
    }
}
