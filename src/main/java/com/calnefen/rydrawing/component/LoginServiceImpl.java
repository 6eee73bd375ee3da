/*
 * Implements LoginService by forwarding each call to a singleton looked up at call time: session
 * and user calls go to AccountManager, the help-page request to AccountConnectClient, and the
 * auto-login flag to the default preferences. It keeps no state of its own, so any instance
 * behaves the same.
 */
package com.calnefen.rydrawing.component;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.login.api.KickInfo;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.activity.LoginActivity;
import com.calnefen.rydrawing.account.activity.ThirdPartLoginActivity;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.mvp.login.LoginBindEntryActivity;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.account.network.AccountConnectClient;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import io.reactivex.Observable;

/**
 * The login service at "/login/service": AccountManager's session for the rest of the app.
 */
@Route(path = "/login/service")
public class LoginServiceImpl implements LoginService {

    /**
     * Nothing needs setting up here, because no field is held and each method fetches its
     * collaborator when it is called.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public UserInfo getUserInfo() {
        return AccountManager.getInstance().getUserInfo();
    }

    @Override
    public void logout() {
        AccountManager.getInstance().logout(true);
    }

    @Override
    public void handleKick(KickInfo kickInfo) {
        AccountManager.getInstance().onKickedOut(kickInfo);
    }

    @Override
    public void handleKickCode(int code, KickInfo kickInfo) {
        // The six session-ending codes fall through to one onKickedOut call with the same
        // kickInfo. Any other code, for example 200, reaches default and does nothing, so another
        // session-ending code needs only one more case label here.
        switch (code) {
            case 401:
            case 1308:
            case 1309:
            case 1401:
            case 1402:
            case 1409:
                AccountManager.getInstance().onKickedOut(kickInfo);
                break;
            default:
                break;
        }
    }

    @Override
    public void login(String deviceName, String version) {
        // Forwards the board's name and firmware version unchanged to
        // AccountManager.requestBindMail.
        AccountManager.getInstance().requestBindMail(deviceName, version);
    }

    @Override
    public Observable<ResultData<String>> fetchUserHelpUrl(String language, String country) {
        return AccountConnectClient.getInstance().getUserHelpUrl(language, country);
    }

    @Override
    public boolean isLoginActivity(Activity activity) {
        // These are plain instanceof checks on the four sign-in classes, so their subclasses also
        // count as login screens. A new sign-in screen is only recognised once its class is added
        // here.
        return activity instanceof LoginEntryActivity || activity instanceof LoginBindEntryActivity
                || activity instanceof LoginActivity || activity instanceof ThirdPartLoginActivity;
    }

    /**
     * Kept in the preference "auto_login".
     */
    @Override
    public void setAutoLogin(boolean autoLogin) {
        PreferenceHelper.getDefault().putBoolean("auto_login", autoLogin);
    }
}
