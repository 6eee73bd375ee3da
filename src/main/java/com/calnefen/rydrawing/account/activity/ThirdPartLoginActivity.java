/*
 * Presents the login choice screen: phone and email buttons that hand off to LoginActivity, plus
 * icons for WeChat, QQ, Facebook and Google sign-in. WeChat, QQ and Facebook go through the Umeng
 * share API, whose auth listener turns the returned profile map into a numeric login type and a
 * gender. Google sign-in runs through startActivityForResult and is read back in onActivityResult.
 * Both paths end in AccountManager.requestThirdPartyLogin, and the server's answer reaches the
 * LoginResultHandler observer, which either opens the gallery or continues to LoginActivity. The
 * current login type is kept in the loginType field and also written to preferences under
 * "login_type".
 */
package com.calnefen.rydrawing.account.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.account.view.ThirdPartLogIconView;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.LoadingButton;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.SocializeUtils;

import com.calnefen.rydrawing.component.NoteService;

import java.util.Map;

/**
 * Acts as its own click listener for the back button and the two login buttons; the platform icon
 * row gets a separate listener in setupLogViewListener.
 */
public class ThirdPartLoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ThirdPartLogin";

    public static final String KEY_UID = "uid";
    public static final String KEY_NAME = "name";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_ICON_URL = "iconurl";
    /**
     * Compared against the gender value in the platform profile map: a match gives gender 1 or 2,
     * and anything else gives 0.
     */
    public static final String MALE = "男";
    public static final String FEMALE = "女";
    /**
     * A time zone name with this value is one of three conditions that turn on the phone login
     * option in updatePhoneLoginVisibility.
     */
    public static final String TIME_ZONE_CHINA = "GMT+08:00";
    /**
     * Index values that the icon view reports to onLoginIconClick; they pick the platform branch
     * in the switch in setupLogViewListener.
     */
    private static final int TYPE_WECHAT = 0;
    private static final int TYPE_QQ = 1;
    private static final int TYPE_FACEBOOK = 2;
    private static final int TYPE_GOOGLE = 3;
    /**
     * Request code that marks the Google sign-in result inside onActivityResult.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 10001;
    private LoginResultHandler loginListener;
    private UMAuthListener authListener;
    /**
     * Read only in onDestroy, and only when fromSource is 100; if it is false there, the whole app
     * is exited.
     */
    private boolean keepAlive = true;
    /**
     * Login type of the current attempt. The auth callbacks set it, it is stored under
     * "login_type", and it is passed to openLoginActivity when the server reports no user info.
     */
    private int loginType = 0;

    /**
     * Value of the "from_ac" extra. It is forwarded to LoginActivity, and a value of 100 hides the
     * back button and lets keepAlive decide whether the app exits.
     */
    private int fromSource;
    /**
     * Holds 0, 1 or 2, derived from the platform profile in onComplete and sent with the login
     * request.
     */
    private int gender = 0;
    /**
     * Set once in checkInstalledApps; when false, the matching icon shows a download prompt
     * instead of starting sign-in.
     */
    private boolean hasWechat;
    private boolean hasQq;
    private boolean hasFacebook;

    ImageView backButton;

    ImageView logoIcon;

    private CommonDialog.CustomProgressDialog loadingDialog;

    private ProgressDialog progressDialog;

    ThirdPartLogIconView thirdPartLogView;
    private LoadingButton phoneLoginButton;
    private LoadingButton emailLoginButton;

    private boolean hasGoogle;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded to Umeng so its platform auth flows can complete; the Google result is handled
        // separately through its own request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    /**
     * getResult rethrows a failed sign-in as ApiException. On success, the account id, display
     * name and photo URL go to requestThirdPartyLogin with gender 0, and the server reply arrives
     * through loginListener.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                String personName = account.getDisplayName();
                String personGivenName = account.getGivenName();
                String personFamilyName = account.getFamilyName();
                String personEmail = account.getEmail();
                String personId = account.getId();
                Uri personPhoto = account.getPhotoUrl();

                LogUtils.debug("GoogleSignInAccount personName", personName);
                LogUtils.debug("GoogleSignInAccount personGivenName", personGivenName);
                LogUtils.debug("GoogleSignInAccount personFamilyName", personFamilyName);
                LogUtils.debug("GoogleSignInAccount personEmail", personEmail);
                LogUtils.debug("GoogleSignInAccount personId", personId);

                // Type 4 is the same value onComplete assigns to the GOOGLEPLUS platform, so both
                // routes store the same login type.
                loginType = 4;
                PreferenceHelper.getDefault().putInt("login_type", loginType);
                AccountManager accountManager = AccountManager.getInstance();
                // The photo is optional; when it is absent, null is sent as the icon URL.
                if (personPhoto != null) {
                    LogUtils.debug("GoogleSignInAccount personPhoto", personPhoto.toString());
                    accountManager.requestThirdPartyLogin(personId, personName, 0, personPhoto.toString(), loginType);
                } else {
                    accountManager.requestThirdPartyLogin(personId, personName, 0, null, loginType);
                }
            }
        } catch (ApiException e) {
            // A failed Google sign-in closes the loading dialog that was opened when the Google
            // icon was tapped, then shows a network error toast.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            ToastUtil.makeToastFromResource(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Only when opened with from_ac 100 does back read the "keep_alive" argument, which
        // defaults to true; onDestroy then exits the app if it is false.
        if (fromSource == 100) {
            keepAlive = getBooleanArg("keep_alive", true);
        }
        finish();
    }

    @Override
    public void onClick(final View v) {
        // With no network, every button except back is blocked with a toast.
        if (!NetworkUtils.isNetworkAvailable(ThirdPartLoginActivity.this) && v.getId() != R.id.back_btn) {
            ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.getId() == R.id.back_btn) {
            MobclickAgent.onEvent(this, "tap_cancel_login");
            finish();
        } else if (v.getId() == R.id.login_btn_1) {
            // login_btn_1 carries phone login (type 6) in a Chinese region and email login (type
            // 7) otherwise; the number is passed on to LoginActivity.
            if (RegionUtils.isChinese()) {
                MobclickAgent.onEvent(this, "tap_phone_login");
                openLoginActivity(6);
            } else {
                openLoginActivity(7);
                MobclickAgent.onEvent(this, "tap_email_login");
            }
        } else if (v.getId() == R.id.login_btn_2) {
            // When phone login is offered, login_btn_2 takes the opposite role from login_btn_1,
            // matching the swap done in initViews. Otherwise it is the only visible button and
            // opens email login.
            if (PreferenceHelper.getDefault().getBoolean("is_china_mainland_phone_login_show")) {
                if (RegionUtils.isChinese()) {
                    openLoginActivity(7);
                    MobclickAgent.onEvent(this, "tap_email_login");
                } else {
                    openLoginActivity(6);
                    MobclickAgent.onEvent(this, "tap_phone_login");
                }
            } else {
                openLoginActivity(7);
                MobclickAgent.onEvent(this, "tap_email_login");
            }
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity_third_part_log);
        // Must run before initViews, which reads the "is_china_mainland_phone_login_show" flag
        // that this method writes.
        updatePhoneLoginVisibility();
        initViews();
        // Also creates progressDialog and authListener, which the icon click handler uses.
        checkInstalledApps();
        // Also creates loginListener; onCreate completes before onStart, so onStart always has a
        // listener to register.
        setupLogViewListener();
        initNoteService();
    }

    @SuppressLint("CheckResult")
    private void initNoteService() {
        // Looks up a service by its ARouter path; a null result simply skips the attach.
        NoteService noteService = (NoteService) ARouter.getInstance().build("/note/service").navigation();
        if (noteService != null) {
            noteService.attach(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        UMShareAPI.get(this).release();

        // With from_ac 100 and keepAlive cleared by onBackPressed, destroying this screen also
        // exits the app through app.exitApp.
        if (fromSource == 100 && !keepAlive) {
            app.exitApp();
        }
    }

    @Override
    protected void onLoginSuccess() {
        // Avoids a second finish when the activity is already closing, for example after
        // navigateToGallery has called finish.
        if (isFinishing()) {
            return;
        }

        finish();
    }

    @Override
    protected void onLogout() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the "is_from_login_activity" flag is set, stored third-party login data and bind
        // status are reset. The flag is cleared either way, so the reset happens once per setting.
        if (PreferenceHelper.getDefault().getBoolean("is_from_login_activity")) {
            AccountManager accountManager = AccountManager.getInstance();
            accountManager.clearThirdPartLoginInfo();
            accountManager.resetBindStatus();
        }
        PreferenceHelper.getDefault().putBoolean("is_from_login_activity", false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any exception from Umeng's state saving is only logged, so the rest of the save still
        // goes ahead.
        try {
            UMShareAPI.get(this).onSaveInstanceState(outState);
        } catch (final Exception e) {
            LogUtils.error(TAG, "onSaveInstanceState " + e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing before adding keeps loginListener registered at most once, however many times
        // onStart runs.
        servletManager.unregisterObserver(loginListener);
        servletManager.registerObserver(loginListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart, so loginListener observes results only between start and stop.
        servletManager.unregisterObserver(loginListener);
    }

    private void checkInstalledApps() {
        progressDialog = new ProgressDialog(this);
        createAuthListener();

        hasWechat = isAppInstalled("com.tencent.mm");

        // Either of the two QQ package names is enough to enable the QQ icon.
        hasQq = isAppInstalled("com.tencent.qqlite") || isAppInstalled("com.tencent.mobileqq");

        hasFacebook = isAppInstalled("com.facebook.katana");
        hasGoogle = isAppInstalled("com.google.android.gm");
    }

    private void initViews() {
        LogUtils.debug("system timezone", "" + RegionUtils.getTimeZoneName());
        // Falls back to -1 when the launching intent carries no "from_ac" extra.
        fromSource = getIntArg("from_ac", -1);


        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        thirdPartLogView = findViewById(R.id.view_3rd_part_log_item);

        // When phone login is offered, the two buttons swap roles by region, with phone first in a
        // Chinese region. Otherwise login_btn_1 is hidden and login_btn_2 becomes the selected
        // email button.
        if (PreferenceHelper.getDefault().getBoolean("is_china_mainland_phone_login_show")) {
            if (RegionUtils.isChinese()) {
                phoneLoginButton = findViewById(R.id.login_btn_1);
                emailLoginButton = findViewById(R.id.login_btn_2);
            } else {
                emailLoginButton = findViewById(R.id.login_btn_1);
                phoneLoginButton = findViewById(R.id.login_btn_2);
            }
        } else {
            phoneLoginButton = findViewById(R.id.login_btn_1);
            phoneLoginButton.setVisibility(View.GONE);
            emailLoginButton = findViewById(R.id.login_btn_2);
            emailLoginButton.setSelected(true);
        }

        phoneLoginButton.setText(R.string.login_view_phone_login_button);
        // login_btn_1 is always marked selected, whichever role it took above.
        findViewById(R.id.login_btn_1).setSelected(true);
        phoneLoginButton.setOnClickListener(this);

        emailLoginButton.setText(R.string.login_view_email_login_button);
        emailLoginButton.setEnabled(true);
        emailLoginButton.setOnClickListener(this);

        // With fromSource 100 the back button is hidden, leaving only the system back key, which
        // goes through onBackPressed.
        if (fromSource == 100) {
            backButton.setVisibility(View.GONE);
        }
        logoIcon = findViewById(R.id.third_part_logo_icon);
        GlideApp.with(this).load(R.drawable.preview_third_login).diskCacheStrategy(DiskCacheStrategy
                .NONE).dontAnimate().into(logoIcon);

        // A single dialog is created here and reused: icon clicks show it, and failures, cancels,
        // hand-offs and navigation dismiss it.
        loadingDialog = new CommonDialog.CustomProgressDialog(this, true);
        loadingDialog.setMessage(getString(R.string.login_view_logging));
    }

    /**
     * Returns true only when getPackageInfo finds the package; a NameNotFoundException leaves info
     * null, so the method returns false.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(uri, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            app_installed = true;
        }
        return app_installed;
    }

    /**
     * The parameter shadows the loginType field, so this method leaves the field unchanged and
     * updates only the "login_type" preference and the "from_item" extra.
     */
    private void openLoginActivity(int loginType) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        Intent intent = new Intent(ThirdPartLoginActivity.this, LoginActivity.class);
        intent.putExtra("from_ac", fromSource);
        // keep_alive is the inverse of "is_from_user_info"; that argument defaults to false, so
        // LoginActivity receives true unless it is set.
        boolean isFromUserInfo = getBooleanArg("is_from_user_info", false);
        if (!isFromUserInfo) {
            intent.putExtra("keep_alive", true);
        } else {
            intent.putExtra("keep_alive", false);
        }
        PreferenceHelper.getDefault().putInt("login_type", loginType);
        intent.putExtra("from_item", loginType);

        startActivity(intent);
    }

    private void setupLogViewListener() {
        loginListener = new LoginResultHandler(this);
        thirdPartLogView.setOnThirdPartLogViewListener(new ThirdPartLogIconView.OnThirdPartLogListener() {
            @Override
            public void onLoginIconClick(int index) {
                // With no network, no icon starts an auth flow, and the loading dialog is never
                // shown.
                if (!NetworkUtils.isNetworkAvailable(ThirdPartLoginActivity.this)) {
                    ToastUtil.makeToastFromResource(getApplicationContext(), R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (index) {
                    case TYPE_WECHAT:
                        // Each platform branch first checks its installed flag; if the app is
                        // missing, it shows a download prompt and returns before the loading
                        // dialog opens.
                        if (!hasWechat) {
                            ToastUtil.makeToastFromResource(getApplicationContext(), R.string.user_info_account_download_wechat, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_wechat_login");
                        // getPlatformInfo returns asynchronously, and the user's profile map
                        // arrives in authListener.onComplete.
                        UMShareAPI.get(getApplicationContext()).getPlatformInfo(ThirdPartLoginActivity.this,
                                SHARE_MEDIA.WEIXIN, authListener);
                        break;
                    case TYPE_QQ:
                        if (!hasQq) {
                            ToastUtil.makeToastFromResource(getApplicationContext(), R.string.user_info_account_download_qq, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_QQ_login");
                        UMShareAPI.get(getApplicationContext()).getPlatformInfo(ThirdPartLoginActivity.this, SHARE_MEDIA.QQ, authListener);
                        break;
                    case TYPE_FACEBOOK:
                        if (!hasFacebook) {
                            ToastUtil.makeToastFromResource(getApplicationContext(), R.string.user_info_account_download_facebook, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_Facebook_login");
                        UMShareAPI.get(getApplicationContext()).getPlatformInfo(ThirdPartLoginActivity.this, SHARE_MEDIA.FACEBOOK, authListener);
                        break;
                    case TYPE_GOOGLE:
                        if (!hasGoogle) {
                            ToastUtil.makeToastFromResource(getApplicationContext(), R.string
                                    .user_info_account_download_google, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_Google_login");
                        // Google does not go through Umeng; its result comes back through
                        // onActivityResult with REQUEST_GOOGLE_SIGN_IN.
                        startGoogleSignIn();
                        break;
                }
            }
        });

    }

    private void updatePhoneLoginVisibility() {
        // Phone login is offered if any of three conditions holds: a Chinese region, a GMT+08:00
        // time zone, or a stored "is_china_mainland_phone_login" flag, which defaults to false.
        // The result is saved for initViews and onClick to read.
        if (RegionUtils.isChinese() || RegionUtils.getTimeZoneName().equals(TIME_ZONE_CHINA) ||
                PreferenceHelper.getDefault().getBooleanOrDefault("is_china_mainland_phone_login", false)) {
            PreferenceHelper.getDefault().putBoolean("is_china_mainland_phone_login_show", true);
        } else {
            PreferenceHelper.getDefault().putBoolean("is_china_mainland_phone_login_show", false);
        }
    }

    private void createAuthListener() {
        authListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                // A null profile map ends the callback after a debug log, with no login request.
                if (data == null) {
                    LogUtils.debug("nameuid", "null");
                    return;
                }
                loginType = 0;
                String uidType = "";
                // Example: a WEIXIN result sets login type 1 and saves the uid under
                // "uid_of_wechat". A platform not listed keeps type 0 and an empty key, so no uid
                // is stored.
                switch (platform) {
                    case WEIXIN:
                        loginType = 1;
                        uidType = "uid_of_wechat";
                        break;
                    case QQ:
                        loginType = 3;
                        uidType = "uid_of_qq";
                        break;
                    case FACEBOOK:
                        loginType = 5;
                        uidType = "uid_of_facebook";
                        break;
                    case GOOGLEPLUS:
                        loginType = 4;
                        uidType = "uid_of_google";
                        break;
                    default:
                        loginType = 0;
                        break;
                }

                // The gender arrives as a text value; for example, "女" gives 2, and a missing or
                // unrecognised value gives 0.
                if (MALE.equals(data.get(KEY_GENDER))) {
                    gender = 1;
                } else if (FEMALE.equals(data.get(KEY_GENDER))) {
                    gender = 2;
                } else {
                    gender = 0;
                }

                if (!TextUtils.isEmpty(uidType)) {
                    PreferenceHelper.getDefault().putString(uidType, data.get(KEY_UID));
                }

                PreferenceHelper.getDefault().putInt("login_type", loginType);
                // The server's reply reaches loginListener, which is what dismisses the loading
                // dialog shown at the icon click.
                AccountManager.getInstance().requestThirdPartyLogin(data.get(KEY_UID),
                        data.get(KEY_NAME), gender, data.get(KEY_ICON_URL), loginType);

                SocializeUtils.safeCloseDialog(progressDialog);
                LogUtils.debug("Mapoutput:uid", data.get(KEY_UID) + "");
                LogUtils.debug("Mapoutput:name", data.get(KEY_NAME) + "");
                LogUtils.debug("Mapoutput:gender", data.get(KEY_GENDER) + "");
                LogUtils.debug("Mapoutput:iconurl", data.get(KEY_ICON_URL) + "");
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                // An auth error closes the loading dialog and shows a network error toast; a
                // cancel (below) only closes the dialog.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                ToastUtil.makeToastFromResource(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };
    }

    private void startGoogleSignIn() {
        GoogleSignInClient mGoogleSignInClient;
        // DEFAULT_SIGN_IN plus requestEmail supplies the id, name, email and photo that
        // handleGoogleSignInResult reads.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    }

    /**
     * Receives AccountManager results for this screen. It uses the outer activity's dialog,
     * loginType and navigation methods, so it is an inner class.
     */
    private class LoginResultHandler extends AccountObserver {
        public LoginResultHandler(final Context context) {
            super(context);
        }

        @Override
        public void onLoginSucceeded() {
            navigateToGallery();
        }

        @Override
        public void onHasUserInfoResult(final int errCode, final boolean hasUserInfo) {
            // Error code 0 with user info opens the gallery. Code 0 without user info, and code
            // 1700, both continue to LoginActivity with the current loginType, for example 1 after
            // WeChat. Any other code shows a toast with the code appended.
            if (errCode == 0) {
                if (hasUserInfo) {
                    navigateToGallery();
                } else {
                    openLoginActivity(loginType);
                }
            } else if (errCode == 1700) {
                openLoginActivity(loginType);
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                final String msg = getString(R.string.server_user_info_can_not_conn_server) + "(" + errCode + ")";
                ToastUtil.makeToastFromText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }

        void navigateToGallery() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            PreferenceHelper.getDefault().putInt("login_type", loginType);
            // CLEAR_TOP removes any activities above an existing gallery instance, and finish then
            // closes this screen as well.
            ARouter.getInstance().build("/note/gallery")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(ThirdPartLoginActivity.this);
            finish();
            // The toast uses the application context, so it is still valid after this activity has
            // finished.
            ToastUtil.makeToastFromText(getApplicationContext(), getResources().getString(R.string.login_view_login_success), Toast.LENGTH_SHORT).show();
        }
    }
}
