/*
 * Runs the login screen's account logic. It records which social apps are on the device and starts
 * third-party sign-in through the Umeng share API or Google Sign-In. The resulting profile goes to
 * AccountManager.requestThirdPartyLogin. Account-server replies come back through the inner
 * LoginCallback, which is registered as an observer in onStart and removed in onStop. It turns
 * result codes into view calls that open the verify, password or bind screens, or that show a
 * toast. The kind of the last login is kept in the "login_type" preference, which several paths
 * write. initThirdPartLogin must run before onThirdPartLoginClick, because it builds authListener
 * and fills the installed flags.
 */
package com.calnefen.rydrawing.account.mvp.login;

import androidx.annotation.NonNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.LogUtils;
import app.util.DeviceUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class LoginEntryPresenter extends BaseViewModel<LoginContract.Presenter, LoginContract.View> implements LoginContract.Presenter {

    /**
     * Package-private so the fragment can use the same key when it saves and restores the button's
     * enabled state.
     */
    static final String NEXT_BTN_ENABLED_KEY = "is_next_btn_enabled";
    private static final String UID_KEY = "uid";
    private static final String NAME_KEY = "name";
    private static final String GENDER_KEY = "gender";
    private static final String ICON_URL_KEY = "iconurl";
    /**
     * Compared with the "gender" entry of the auth data map: a MALE_TEXT match gives gender 1, a
     * FEMALE_TEXT match gives 2, and anything else, including a missing entry, gives 0.
     */
    private static final String MALE_TEXT = "男";
    private static final String FEMALE_TEXT = "女";
    /**
     * Item ids accepted by onThirdPartLoginClick. They are numbered apart from the loginType codes
     * (1, 3, 4, 5) sent to the server.
     */
    private static final int LOGIN_WECHAT = 0;
    private static final int LOGIN_QQ = 1;
    private static final int LOGIN_FACEBOOK = 2;
    private static final int LOGIN_GOOGLE = 3;
    private static final String TAG = "LoginEntryPresenter";
    /**
     * Values of loginMode, which getBindStep returns and the fragment forwards to the next
     * screens.
     */
    private static final int LOGIN_MODE_PHONE = 1;
    private static final int LOGIN_MODE_EMAIL = 2;
    static final String LOGIN_MODE_KEY = "login_mode";
    /**
     * Comes from the "from_ac" intent extra or fragment argument. It stays -1 when that value is
     * absent, and getLoginType returns it.
     */
    private int fromAccount = -1;
    /**
     * Comes from the "from_item" argument, and -1 means it was never supplied. getLoginStep
     * returns it, and onSaveState uses it to choose loginMode.
     */
    private int fromItem = -1;
    /**
     * Comes from the "from_item" intent extra, defaulting to 0. A successful login writes it to
     * "login_type".
     */
    private int initialItem = 0;
    private int loginMode = LOGIN_MODE_PHONE;
    private String account;
    private LoginCallback loginCallback;
    private boolean wechatInstalled;
    private boolean qqInstalled;
    private boolean facebookInstalled;
    private boolean googleInstalled;
    /**
     * Platform code of the third-party attempt in progress. onComplete and handleGoogleSignIn set
     * it, onHasUserInfoResult reads it, and handleLoginType sets it back to 0.
     */
    private int loginType = 0;
    private UMAuthListener authListener;

    public LoginEntryPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Returns true only when getPackageInfo resolves the package. NameNotFoundException is logged
     * and counted as not installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.info(TAG, "isInstallApp: " + e.getMessage());
            packageInfo = null;
        }
        return packageInfo != null;
    }

    private void initAuthListener() {
        authListener = new UMAuthListener() {
            /**
             * @desc 授权开始的回调
             * @param platform 平台名称
             */
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            /**
             * @desc 授权成功的回调
             * @param platform 平台名称
             * @param action 行为序号
             * @param data 用户资料返回
             */
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                String id = null;
                // Null data ends the callback without hiding the progress indicator and without
                // sending a login request.
                if(data == null){
                    LogUtils.debug("nameuid","null");
                   return;
                }else {
                    // Maps the platform to a server code: WEIXIN gives 1, QQ gives 3, GOOGLEPLUS
                    // gives 4 and FACEBOOK gives 5. Any other platform keeps 0 with an empty id.
                    loginType = 0;
                    switch(platform) {
                        case WEIXIN:
                            loginType = 1;
                            id = "uid_of_wechat";
                            break;
                        case QQ:
                            loginType = 3;
                            id = "uid_of_qq";
                            break;
                        case GOOGLEPLUS:
                            loginType = 4;
                            id = "uid_of_google";
                            break;
                        case FACEBOOK:
                            loginType = 5;
                            id = "uid_of_facebook";
                            break;
                        default:
                            id = "";
                            break;
                    }
                    int gender = 0;
                    if (MALE_TEXT.equals(data.get(GENDER_KEY))) {
                        gender = 1;
                    } else if (FEMALE_TEXT.equals(data.get(GENDER_KEY))) {
                        gender = 2;
                    }
                    // Stores the platform uid under its per-platform key. The default case's empty
                    // id skips this write.
                    if(!TextUtils.isEmpty(id))
                        PreferenceHelper.getDefault().putString(id, data.get(UID_KEY));
                    PreferenceHelper.getDefault().putInt("login_type", loginType);
                    // The server's answer arrives later through LoginCallback. That only works if
                    // onStart has registered the callback before this point.
                    AccountManager.getInstance().requestThirdPartyLogin(
                            data.get(UID_KEY),
                            data.get(NAME_KEY),
                            gender,
                            data.get(ICON_URL_KEY),
                            loginType);

                    LogUtils.debug("Mapoutput:uid",
                            ""+data.get(UID_KEY));
                    LogUtils.debug("Mapoutput:name",
                            ""+data.get(NAME_KEY));
                    LogUtils.debug("Mapoutput:gender",
                            ""+data.get(GENDER_KEY));
                    LogUtils.debug("Mapoutput:iconurl",
                            ""+data.get(ICON_URL_KEY));
                }
            }

            /**
             * @desc 授权失败的回调
             * @param platform 平台名称
             * @param action 行为序号
             * @param t 错误原因
             */
            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                // Error and cancel both end the progress state through hideProgress. Only an error
                // also shows a toast.
                view.hideProgress();
                view.showToast(R.string.system_msg_networking_error, 0);
            }

            /**
             * @desc 授权取消的回调
             * @param platform 平台名称
             * @param action 行为序号
             */
            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                view.hideProgress();

            }
        };
    }

    private void startGoogleSignIn() {
        // Default sign-in options with the email scope added. The view launches the flow, and its
        // result comes back through handleGoogleSignIn.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        view.startGoogleSignIn(gso);
    }

    @Override
    public void onStart() {
        // A fresh observer is created on each start. onStop unregisters it and clears the field.
        loginCallback = new LoginCallback(getApplication());
        servletManager.registerObserver(loginCallback);
    }

    /**
     * Observer for account-server results. It reads and writes the enclosing presenter's fields
     * (loginMode, fromAccount, loginType, initialItem) and drives the presenter's attached view.
     */
    class LoginCallback extends AccountObserver {

        public LoginCallback(Context application) {
            super(application);
        }

        @Override
        public void onLoginSucceeded() {
            onLoginSuccess();
        }

        @Override
        public void onThirdPartBindResult(boolean isSuccess, int codeNumber, int code) {
            // On success with code 0, the login type becomes 6 in phone mode or 7 in email mode.
            // saveLoginType stores it only if the stored type is already 6 or 7. The view then
            // moves on with codeNumber.
            if (isSuccess) {
                if (code == 0) {
                    int loginType = loginMode == LOGIN_MODE_PHONE ? 6 : 7;
                    saveLoginType(loginType);
                    view.onDateSelected(loginMode, fromAccount, codeNumber);
                } else {
                    LogUtils.error("onSendVerifyCodeResponse", "result code = " + code);

                    // Codes 1302 and 1304 get their own toasts. Any other code shows the generic
                    // server message with the code appended.
                    if (code == 1302) {

                        view.showToast(R.string.login_view_pls_input_valid_mobile, 0);

                    } else if (code == 1304) {

                        view.showToast(R.string.server_user_info_get_verify_code_too_frequently, 0);

                    } else {
                        showServerError(code);

                    }
                }
            } else {
                // On failure only 1302 has a dedicated toast. Every other code goes to
                // showServerError.
                if (code == 1302) {

                    view.showToast(R.string.login_view_pls_input_valid_mobile, 0);

                } else {
                    showServerError(code);

                }
            }
        }

        @Override
        public void onHasUserInfoResult(int tag, boolean result) {
            if (tag == 0) {
                if (result) {
                    onLoginSuccess();
                } else {
                    handleLoginType(loginType);
                }
            } else if (tag == 1700) {
                handleLoginType(loginType);
            } else {
                view.hideProgress();
                String content = getApplication().getString(R.string.server_user_info_can_not_conn_server);
                content += "(" + tag + ")";
                view.showToast(content, 0);
            }
        }

        /**
         * The parameter shadows the field. The field is zeroed, then the parameter, which still
         * holds the old code, is stored and passed to openBindEntry. For a Google attempt,
         * "login_type" becomes 4 and the field becomes 0.
         */
        private void handleLoginType(int loginType) {
            view.hideProgress();
            LoginEntryPresenter.this.loginType = 0;
            PreferenceHelper.getDefault().putInt("login_type", loginType);
            view.openBindEntry(loginType);
        }

        @Override
        public void onUserInfoResult(int tag, boolean result, String userId, String userEmail, String nickName) {
            // onNextStep runs before the tag is examined, so the button leaves its loading state
            // whatever the outcome.
            view.onNextStep();
            // With tag 1300, a password change is requested for the typed account with mode 0.
            // With tag 1301, email mode (7) opens password login and phone mode (6) requests mode
            // 3.
            if (tag == 1300) {

                AccountManager.getInstance().requestChangePassword(view.getAccount(), 0);

            } else if (tag == 1301) {

                int loginType = loginMode == LOGIN_MODE_PHONE ? 6 : 7;
                saveLoginType(loginType);
                if (loginType == 7) {
                    view.openPasswordLogin(loginMode, fromAccount);
                } else {
                    AccountManager.getInstance().requestChangePassword(view.getAccount(), 3);
                }
            } else {
                showServerError(tag);
            }
        }

        @Override
        public void onEmailBound(int codeNumber) {
            super.onEmailBound(codeNumber);
        }

        private void showServerError(int tag) {
            // Appends the numeric code in parentheses to the generic message. For example, code
            // 1500 shows the message followed by "(1500)".
            String content = getApplication().getString(R.string.server_user_info_can_not_conn_server);
            content += "(" + tag + ")";
            view.showToast(content, 0);
        }

        void onLoginSuccess() {
            view.hideProgress();
            // On success the stored login type is overwritten with initialItem, which is 0 unless
            // the intent supplied "from_item".
            PreferenceHelper.getDefault().putInt("login_type", initialItem);
            view.showToast(R.string.login_view_login_success, 0);
            view.openGallery();
        }
    }

    @Override
    public int getLoginType() {
        // Returns fromAccount, the "from_ac" value, which the fragment saves back under "from_ac".
        return fromAccount;
    }

    @Override
    public int getFromItem() {
        return initialItem;
    }

    @Override
    public void onThirdPartLoginClick(int itemId) {
        // Each known id shows a toast when its app flag is false. Otherwise it shows progress,
        // logs an analytics event and starts authorization. Unknown ids do nothing. All flags are
        // false until initThirdPartLogin runs, so earlier clicks only show the toast.
        switch (itemId) {
            case LOGIN_WECHAT:
                if (!wechatInstalled) {
                    view.showToast(R.string.user_info_account_download_wechat, 0);
                } else {
                    view.showProgress(R.string.login_view_logging);
                    MobclickAgent.onEvent(getApplication(), "tap_wechat_login");
                    UMShareAPI.get(getApplication()).getPlatformInfo(view.getActivityInstance(), SHARE_MEDIA.WEIXIN, authListener);
                }
                break;
            case LOGIN_QQ:
                if (!qqInstalled) {
                    view.showToast(R.string.user_info_account_download_qq, 0);
                } else {
                    view.showProgress(R.string.login_view_logging);
                    MobclickAgent.onEvent(getApplication(), "tap_QQ_login");
                    UMShareAPI.get(getApplication()).getPlatformInfo(view.getActivityInstance(), SHARE_MEDIA.QQ, authListener);
                }
                break;
            case LOGIN_FACEBOOK:
                if (!facebookInstalled) {
                    view.showToast(R.string.user_info_account_download_facebook, 0);
                } else {
                    view.showProgress(R.string.login_view_logging);
                    MobclickAgent.onEvent(getApplication(), "tap_Facebook_login");
                    UMShareAPI.get(getApplication()).getPlatformInfo(view.getActivityInstance(), SHARE_MEDIA.FACEBOOK, authListener);
                }
                break;
            case LOGIN_GOOGLE:
                if (!googleInstalled) {
                    view.showToast(R.string.user_info_account_download_google, 0);
                } else {
                    view.showProgress(R.string.login_view_logging);
                    MobclickAgent.onEvent(getApplication(), "tap_Google_login");
                    startGoogleSignIn();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initThirdPartLogin() {
        // authListener must exist before the Umeng branches of onThirdPartLoginClick pass it to
        // getPlatformInfo.
        initAuthListener();
        wechatInstalled = isAppInstalled("com.tencent.mm");
        // QQ counts as present if either package resolves. The flags are read only here, so an app
        // installed afterwards is not seen until this runs again.
        qqInstalled = isAppInstalled("com.tencent.qqlite") || isAppInstalled("com.tencent.mobileqq");
        facebookInstalled = isAppInstalled("com.facebook.katana");
        googleInstalled = isAppInstalled("com.google.android.gm");

    }

    @Override
    public void handleGoogleSignIn(Task<GoogleSignInAccount> account) {
        try {
            // getResult throws ApiException when sign-in failed, and the catch hides progress and
            // shows a toast. A null account ends the method with progress still showing.
            GoogleSignInAccount signInAccount = account.getResult(ApiException.class);
            if (signInAccount != null) {
                String personName = signInAccount.getDisplayName();
                String personGivenName = signInAccount.getGivenName();
                String personFamilyName = signInAccount.getFamilyName();
                String personEmail = signInAccount.getEmail();
                String personId = signInAccount.getId();
                String personIdToken = signInAccount.getIdToken();
                Uri personPhoto = signInAccount.getPhotoUrl();
                LogUtils.debug("GoogleSignInAccount personName", personName);
                LogUtils.debug("GoogleSignInAccount personGivenName", personGivenName);
                LogUtils.debug("GoogleSignInAccount personFamilyName", personFamilyName);
                LogUtils.debug("GoogleSignInAccount personEmail", personEmail);
                LogUtils.debug("GoogleSignInAccount personId", personId);
                if(personIdToken != null){
                    // the token itself is a credential and is not written to the log
                    LogUtils.debug("GoogleSignInAccount personIdToken", "<present>");
                }
                // 4 is the same code the GOOGLEPLUS branch of onComplete uses. The request below
                // always sends gender 0 and passes the photo as a string, or null when there is
                // none.
                loginType = 4;
                PreferenceHelper.getDefault().putInt("login_type", loginType);
                if (personPhoto != null) {
                    LogUtils.debug("GoogleSignInAccount personPhoto", personPhoto.toString());
                    AccountManager.getInstance().requestThirdPartyLogin(
                            personId, personName, 0, personPhoto.toString(), loginType);
                } else {
                    AccountManager.getInstance().requestThirdPartyLogin(
                            personId, personName, 0, null, loginType);
                }
            }
        } catch (ApiException e) {
            view.hideProgress();
            view.showToast(R.string.system_msg_networking_error, 0);
        }
    }

    @Override
    public void onSaveState(Bundle bundle) {
        // Each read keeps the current field as its default, so missing keys leave values
        // unchanged.
        fromAccount = bundle.getInt("from_ac", fromAccount);
        account = bundle.getString("account", account);
        fromItem = bundle.getInt("from_item", fromItem);
        // from_item 7 gives email and 6 gives phone. -1 or any other value falls back to phone
        // under a China locale and to email elsewhere. For example, the fragment turns step 0 into
        // 6, which gives phone mode.
        if (fromItem == -1) {
            loginMode = DeviceUtils.isChinaLocale() ? LOGIN_MODE_PHONE : LOGIN_MODE_EMAIL;
        } else {
            if (fromItem == 7) {
                loginMode = LOGIN_MODE_EMAIL;
            } else if (fromItem == 6) {
                loginMode = LOGIN_MODE_PHONE;
            } else {
                loginMode = DeviceUtils.isChinaLocale() ? LOGIN_MODE_PHONE : LOGIN_MODE_EMAIL;
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // A null intent leaves both fields untouched. Missing extras reset fromAccount to -1 and
        // initialItem to 0.
        if (intent != null) {
            fromAccount = intent.getIntExtra("from_ac", -1);
            initialItem = intent.getIntExtra("from_item", 0);
        }
    }

    @Override
    public void attachView(LoginContract.View view) {
        this.view.attachView(view);
    }

    /**
     * Only overwrites the stored login type while it is 6 or 7.
     *
     * @param loginType
     */
    public void saveLoginType(int loginType) {
        // For example, if the stored type is 6, a call with 7 stores 7. If the stored type is 4
        // from a Google login, it stays 4.
        if (PreferenceHelper.getDefault().getInt("login_type") == 6
                ||
                PreferenceHelper.getDefault().getInt("login_type") == 7) {
            PreferenceHelper.getDefault().putInt("login_type", loginType);
        }
    }

    @Override
    public String getAccountName() {
        return this.account;
    }

    @Override
    public int getLoginStep() {
        return fromItem;
    }

    @Override
    public void detachView(LoginContract.View view) {
        this.view.detachView(view);
    }

    @Override
    public void onStop() {
        // The null check and reset make a repeated call, such as the one from onDestroy, do
        // nothing.
        if (loginCallback != null) {
            servletManager.unregisterObserver(loginCallback);
            loginCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs onStop so the observer is unregistered even when destruction happens without a
        // prior onStop call.
        onStop();
    }

    @Override
    public int getBindStep() {
        // Returns loginMode, 1 for phone or 2 for email.
        return this.loginMode;
    }
}
