package com.calnefen.rydrawing.component;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.calnefen.login.api.KickInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

/**
 * The login module's service at ARouter "/login/service", for the other parts of the app.
 */
public interface LoginService extends IProvider {

    /**
     * The signed-in user, null when nobody is signed in.
     */
    UserInfo getUserInfo();

    /**
     * Signs the user out, telling the server.
     */
    void logout();

    /**
     * The server ended the session: shows why (another device, or expired) and signs the user out.
     * A null kickInfo means the session expired.
     */
    void handleKick(KickInfo kickInfo);

    /**
     * As handleKick, for an answer whose code ends the session (401, 1308, 1309, 1401, 1402,
     * 1409); other codes are ignored.
     */
    void handleKickCode(int code, KickInfo kickInfo);

    /**
     * Reports the connected board (name and firmware version) to the account server.
     */
    void login(String deviceName, String version);

    /**
     * The user help page's address for the language and region.
     */
    Observable<ResultData<String>> fetchUserHelpUrl(String language, String country);

    /**
     * True when the activity is one of the sign-in screens.
     */
    boolean isLoginActivity(Activity activity);

    void setAutoLogin(boolean autoLogin);
}
