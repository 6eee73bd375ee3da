package com.calnefen.login.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.AppGlobals;

/**
 * The login module's record of the session: the signed-in user's id and session token, kept in
 * the app's preferences so that a login lasts across starts. Logged in means a token is held.
 * Logging out drops the token and keeps the id of the last user.
 */
public final class LoginHelper {

    private static final String PREFS = "login_helper";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_UID = "uid";
    private static final String KEY_FIRST_LOGIN = "first_login";

    private LoginHelper() {
    }

    private static SharedPreferences prefs() {
        return AppGlobals.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    public static String getToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    public static void setToken(String token) {
        prefs().edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Id of the signed-in user, or of the last one after a logout; empty before any login.
     */
    public static String getUid() {
        return prefs().getString(KEY_UID, "");
    }

    /**
     * True until the app has once been started without a login (AccountManager.checkLoginState).
     */
    public static boolean isFirstLogin() {
        return prefs().getBoolean(KEY_FIRST_LOGIN, true);
    }

    public static void setIsFirstLogin(boolean firstLogin) {
        prefs().edit().putBoolean(KEY_FIRST_LOGIN, firstLogin).apply();
    }

    /**
     * Takes the signed-in user's id and token as the session; null ends the session.
     */
    public static void setUserInfo(UserInfo userInfo) {
        SharedPreferences.Editor editor = prefs().edit();
        if (userInfo == null) {
            editor.remove(KEY_UID).remove(KEY_TOKEN);
        } else {
            editor.putString(KEY_UID, userInfo.getUserId() == null ? "" : String.valueOf(userInfo.getUserId()))
                    .putString(KEY_TOKEN, userInfo.getToken());
        }
        editor.apply();
    }
}
