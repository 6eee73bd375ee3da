/*
 * Lets the signed-in user link or unlink WeChat, QQ, Facebook and Google accounts, and opens other
 * screens to change the phone number or email. The rows are first drawn from bind statuses saved
 * in PreferenceHelper, and later updated from user info and binding lists that arrive through the
 * BindingCallback observer. A bind starts in onClick, then goes through a UMShareAPI listener or a
 * Google sign-in result, which fills the shared current* fields, statusKey, nicknameKey, uidKey
 * and bindType before calling AccountManager. Observer callbacks then apply success to whichever
 * row those shared fields point at. As a result, only the most recent bind or unbind can be
 * finished correctly.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import com.calnefen.rydrawing.account.util.BindingInfoSaver;
import app.util.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Map;

public class ThirdPartBindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys read from the map that UMShareAPI hands to bindAuthListener.onComplete.
     */
    public static final String KEY_GENDER = "gender";
    public static final String KEY_NAME = "name";
    public static final String KEY_UID = "uid";
    public static final String KEY_ICON_URL = "iconurl";
    /**
     * Request code passed to startActivityForResult for the Google sign-in screen;
     * onActivityResult compares against it to pick out that result.
     */
    public static final int REQUEST_CODE_GOOGLE_SIGN_IN = 10001;


    /**
     * Gender strings compared with the platform's gender value; a match gives 1 for male or 2 for
     * female, and any other value, including a missing key, gives 0.
     */
    public static final String GENDER_MALE = "男";
    public static final String GENDER_FEMALE = "女";
    private TextView notBindPhoneNumber;
    private TextView notBindEmailAccount;
    private TextView notBindWechatAccount;
    private TextView notBindQqAccount;
    private TextView notBindFacebookAccount;
    private TextView boundPhoneNumber;
    private TextView boundEmailAccount;
    private TextView boundWechatAccount;
    private TextView boundQqAccount;
    private TextView boundFacebookAccount;
    private TextView phoneNumber;
    private TextView emailLoginName;
    private TextView wechatLoginName;
    private TextView qqLoginName;
    private TextView facebookLoginName;
    private TextView phoneBindButton;
    private TextView emailBindButton;
    private TextView wechatBindButton;
    private TextView qqBindButton;
    private TextView facebookBindButton;

    private UMAuthListener bindAuthListener;
    private UMAuthListener unbindAuthListener;

    /**
     * These four views are the row of the platform being bound or unbound right now. The listeners
     * or the Google paths set them, and onBindStateChanged reads them later, so a second operation
     * begun before the first finishes moves them to the new row.
     */
    private TextView currentBindButton;     //方便绑定清理工作
    private TextView currentNotBindView;
    private TextView currentBoundView;
    private TextView currentLoginNameView;

    /**
     * Filled once in initSdkAndChecks by package lookups; onClick refuses to bind or unbind a
     * platform whose flag is false.
     */
    private boolean wechatInstalled;
    private boolean qqInstalled;
    private boolean facebookInstalled;
    private boolean googleInstalled;
    int gender = 0;   //性別
    private String nickname = "unknown";    //昵称

    /**
     * Platform code sent with requests and used by restoreBindStatus: 1 WeChat, 3 QQ, 4 Google, 5
     * Facebook; 0 when a bind callback names no known platform.
     */
    private int bindType = 0;

    private ImageView backButton;
    private BindingCallback accountCallback;

    /**
     * Passed to restoreBindStatus for the phone and email rows. That switch has no case for 6 or
     * 7, so both always return false there, and only updateAccountInfo can show these rows as
     * bound.
     */
    private final int phoneBindType = 6;
    private final int emailBindType = 7;

    //用于区分第三方账号的绑定状态键
    private String statusKey;
    //用于区分第三方账号的名称键
    private String nicknameKey;
    //用于区分第三方账号的uid键
    private String uidKey = "unknown";

    /**
     * Kept in a field only so the latest confirm dialog stays referenced; each unbind request
     * builds a new one.
     */
    private CommonDialog unbindDialog;
    private TextView googleBindButton;
    private TextView notBindGoogleAccount;
    private TextView boundGoogleAccount;
    private TextView googleLoginName;
    private TextView thirdPartBindTip;


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the
     * catch turns absence into false instead of an error.
     */
    private boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }

    /**
     * Only marks the phone or email row bound when a value is present. A null phone or email
     * changes the text to the unbound string but leaves the row's visibility and button state as
     * they were. Returns at once on null user info.
     */
    private void updateAccountInfo(UserInfo userInfo) {
        if (userInfo == null) return;
        phoneNumber.setText(userInfo.getPhone() == null ? getResources().getString(R.string.user_info_unbind) : DeviceUtils.maskPhone(userInfo.getPhone()));
        if (userInfo.getPhone() != null) {
            setBindRowVisibility(notBindPhoneNumber, boundPhoneNumber, phoneNumber, true);
            phoneBindButton.setSelected(true);
            phoneBindButton.setText(R.string.user_info_account_modify);
        }
        emailLoginName.setText(userInfo.getEmail() == null ? getResources().getString(R.string.user_info_unbind) : DeviceUtils.maskEmail(userInfo.getEmail()));
        if (userInfo.getEmail() != null) {
            setBindRowVisibility(notBindEmailAccount, boundEmailAccount, emailLoginName, true);
            emailBindButton.setSelected(true);
            emailBindButton.setText(R.string.user_info_account_modify);
        }
    }

    /**
     * Applies the finished operation to the current row. On success it shows the nickname, marks
     * the button selected, and saves the nickname and status 2 under the current keys. On failure
     * it saves status 1, which restoreBindStatus reads as not bound, so the row switches back to
     * its unbound layout.
     */
    private void onBindStateChanged(boolean success) {
        if (success) {
            // All current* views are null until a listener or Google path has set them, so a
            // callback that arrives before any bind attempt changes nothing.
            if (currentLoginNameView != null && currentBindButton != null && !statusKey.equals(null)) {       //用于检测绑定操作
                currentLoginNameView.setText(nickname);
                currentBindButton.setSelected(true);
                currentBindButton.setText(R.string.user_info_bound);
                setBindRowVisibility(currentNotBindView, currentBoundView, currentLoginNameView, true);
                // Persisting here lets restoreBindStatus show the row as bound on the next launch
                // without waiting for the server binding list.
                PreferenceHelper.getDefault().putString(nicknameKey, nickname);
                PreferenceHelper.getDefault().putInt(statusKey, 2);

            }
            //绑定成功保存信息
        } else {
            if (currentLoginNameView != null && currentBindButton != null && !statusKey.equals(null)) {       //用于检测解绑操作
                PreferenceHelper.getDefault().putInt(statusKey, 1);
                currentBindButton.setSelected(false);
                currentBindButton.setText(R.string.user_info_go_bind);
                // statusKey was just set to 1, so restoreBindStatus returns false here and the row
                // switches to its unbound layout. The call also leaves the button's text alone,
                // since it only writes text when the status is 2.
                setBindRowVisibility(currentNotBindView, currentBoundView, currentLoginNameView, restoreBindStatus(bindType));
                //解绑后清掉保存的uid
                PreferenceHelper.getDefault().putString(uidKey, "unknown");
            }
        }
    }

    /**
     * Shows either the "not bound" label or the "bound" label plus login name; the two layouts
     * never show at the same time.
     */
    private void setBindRowVisibility(TextView notBindView, TextView boundView, TextView loginNameView, boolean bound) {
        if (bound) {
            notBindView.setVisibility(View.GONE);
            boundView.setVisibility(View.VISIBLE);
            loginNameView.setVisibility(View.VISIBLE);
        } else {
            notBindView.setVisibility(View.VISIBLE);
            boundView.setVisibility(View.GONE);
            loginNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after initViews, because createAuthListeners and the later callbacks write to the
     * view fields set there.
     */
    private void initSdkAndChecks() {
        accountCallback = new BindingCallback(this);
        // Registers the observer right away so the replies to the two requests below can reach it;
        // onStart registers it again, and onStop removes it.
        servletManager.registerObserver(accountCallback);
        final AccountManager accountManager = AccountManager.getInstance();
        accountManager.requestUserInfo();
        accountManager.requestSyncAccount();
        // QQ counts as installed if either of two package names is present; each other platform is
        // checked against one package name.
        wechatInstalled = isAppInstalled("com.tencent.mm");
        qqInstalled = isAppInstalled("com.tencent.qqlite") || isAppInstalled("com.tencent.mobileqq");
        facebookInstalled = isAppInstalled("com.facebook.katana");
        googleInstalled = isAppInstalled("com.google.android.gm");

        createAuthListeners();
    }

    private void createAuthListeners() {
        // The bind listener runs when UMShareAPI returns profile data from getPlatformInfo. It
        // maps the platform to its row and keys, saves the platform uid, and sends uid, name,
        // gender and icon to AccountManager.requestRegisterFull. The row is only marked bound
        // later, by onAvatarUploaded.
        bindAuthListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                // A null data map only logs and stops, so no row or key is changed.
                if (data == null) {
                    LogUtils.debug("nameuid", "null");
                    return;
                }
                // Reset first so a platform outside the three cases sends bindType 0 rather than
                // the code of an earlier operation.
                bindType = 0;
                switch (platform) {
                    case WEIXIN:
                        bindType = 1;
                        statusKey = "status_of_bind_wechat";
                        currentBindButton = wechatBindButton;
                        currentNotBindView = notBindWechatAccount;
                        currentBoundView = boundWechatAccount;
                        currentLoginNameView = wechatLoginName;
                        nicknameKey = "nickname_of_bind_wechat";
                        //得到唯一id
                        uidKey = "uid_of_wechat";
                        break;
                    case QQ:
                        bindType = 3;
                        statusKey = "status_of_bind_qq";
                        currentBindButton = qqBindButton;
                        currentNotBindView = notBindQqAccount;
                        currentBoundView = boundQqAccount;
                        currentLoginNameView = qqLoginName;
                        nicknameKey = "nickname_of_bind_qq";
                        uidKey = "uid_of_qq";
                        break;
                    case FACEBOOK:
                        bindType = 5;
                        statusKey = "status_of_bind_facebook";
                        currentBindButton = facebookBindButton;
                        currentNotBindView = notBindFacebookAccount;
                        currentBoundView = boundFacebookAccount;
                        currentLoginNameView = facebookLoginName;
                        nicknameKey = "nickname_of_bind_facebook";
                        uidKey = "uid_of_facebook";
                        break;
                    default:
                        break;
                }
                //性别
                if (GENDER_MALE.equals(data.get(KEY_GENDER))) {
                    // Example: a gender value of "男" gives 1 and "女" gives 2, and any other value
                    // gives 0, including the key being absent, because the equals calls run on the
                    // constants.
                    gender = 1;
                } else if (GENDER_FEMALE.equals(data.get(KEY_GENDER))) {
                    gender = 2;
                } else {
                    gender = 0;
                }
                //储存uid
                if (!"unknown".equals(uidKey)) {
                    // Stored under the platform key so the unbind listener can later read the uid
                    // back from PreferenceHelper; the check skips storing while uidKey still holds
                    // its initial "unknown".
                    PreferenceHelper.getDefault().putString(uidKey, data.get(KEY_UID));
                }
                //姓名
                nickname = data.get(KEY_NAME);

                //绑定到第三方登录成功
                AccountManager.getInstance().requestRegisterFull(data.get(KEY_UID), data.get(KEY_NAME), gender, data.get(KEY_ICON_URL), bindType, false);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                ToastUtil.makeToastFromResource(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {

            }
        };

        // The unbind listener runs after UMShareAPI.deleteOauth. It points the shared fields at
        // the platform's row and sends the saved uid to requestUpdateAvatar. The row only switches
        // to unbound later, when onCounterResult gets code 0.
        unbindAuthListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

                // Despite its name this holds the preference key under which the uid was saved,
                // not the uid itself; the saved value is looked up below.
                String uidToSend = "";
                AccountManager manager = AccountManager.getInstance();
                switch (platform) {
                    case WEIXIN:
                        bindType = 1;
                        statusKey = "status_of_bind_wechat";
                        currentBindButton = wechatBindButton;
                        currentNotBindView = notBindWechatAccount;
                        currentBoundView = boundWechatAccount;
                        currentLoginNameView = wechatLoginName;
                        nicknameKey = "nickname_of_bind_wechat";
                        //得到唯一id
                        uidToSend = "uid_of_wechat";
                        break;
                    case QQ:
                        bindType = 3;
                        statusKey = "status_of_bind_qq";
                        currentBindButton = qqBindButton;
                        currentNotBindView = notBindQqAccount;
                        currentBoundView = boundQqAccount;
                        currentLoginNameView = qqLoginName;
                        nicknameKey = "nickname_of_bind_qq";
                        //得到唯一id
                        uidToSend = "uid_of_qq";

                        break;
                    case FACEBOOK:
                        bindType = 5;
                        statusKey = "status_of_bind_facebook";
                        currentBindButton = facebookBindButton;
                        currentNotBindView = notBindFacebookAccount;
                        currentBoundView = boundFacebookAccount;
                        currentLoginNameView = facebookLoginName;
                        nicknameKey = "nickname_of_bind_facebook";
                        //得到唯一id
                        uidToSend = "uid_of_facebook";

                        break;
                    default:
                        break;
                }
                // uidKey changes only for a known platform; onBindStateChanged(false) later resets
                // the value stored under this key to "unknown".
                if (!uidToSend.isEmpty()) {
                    uidKey = uidToSend;
                }
                // Sends the uid saved at bind time for this platform, along with its bindType
                // code.
                manager.requestUpdateAvatar(PreferenceHelper.getDefault().getString(uidToSend), bindType);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                ToastUtil.makeToastFromResource(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {

            }
        };
    }

    /**
     * type uses the same platform codes as bindType; shareMedia is only used for codes 1, 3 and 5,
     * so Google passes null.
     */
    private void showUnbindConfirm(int type, SHARE_MEDIA shareMedia) {
        String nickName = null;
        switch (type) {
            case 1:
                nickName = getResources().getString(R.string.user_info_wechat_account_unbind);
                break;
            case 3:
                nickName = getResources().getString(R.string.user_info_QQ_account_unbind);
                break;
            case 4:
                nickName = getResources().getString(R.string.user_info_Google_account_unbind1);
                break;
            case 5:
                nickName = getResources().getString(R.string.user_info_Facebook_account_unbind1);
                break;
            default:   //错误
                break;
        }
        // The platform label picked above goes into a format string to build the dialog text.
        String AccountNickName = String.format(getResources().getString(R.string.user_info_account_bind_login_android), nickName);
        unbindDialog = new CommonDialog.Builder(this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(AccountNickName)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The chat and social platforms revoke the UMShareAPI authorization and
                        // finish in unbindAuthListener. Google has no share-media entry and uses a
                        // sign-out instead.
                        if(type == 1 || type == 3 || type == 5){
                            if (shareMedia != null) {
                                UMShareAPI.get(getApplicationContext()).deleteOauth(ThirdPartBindActivity.this, shareMedia, unbindAuthListener);
                            }
                        }else if(type == 4){
                            silentGoogleSignIn();
                        }
                    }
                }).create();
        unbindDialog.show();
    }

    /**
     * Redraws every row from saved statuses; restoreBindStatus also sets button text and login
     * names for bound platforms as a side effect. The phone and email rows always come back
     * unbound here, for the reason given at phoneBindType.
     */
    private void refreshAllBindRows() {
        setBindRowVisibility(notBindPhoneNumber, boundPhoneNumber, phoneNumber, restoreBindStatus(phoneBindType));
        setBindRowVisibility(notBindEmailAccount, boundEmailAccount, emailLoginName, restoreBindStatus(emailBindType));
        setBindRowVisibility(notBindWechatAccount, boundWechatAccount, wechatLoginName, restoreBindStatus(1));
        setBindRowVisibility(notBindQqAccount, boundQqAccount, qqLoginName, restoreBindStatus(3));
        setBindRowVisibility(notBindFacebookAccount, boundFacebookAccount, facebookLoginName, restoreBindStatus(5));
        setBindRowVisibility(notBindGoogleAccount, boundGoogleAccount, googleLoginName, restoreBindStatus(4));
    }



    /**
     * Builds a client that asks for the email scope and starts the interactive sign-in; the result
     * comes back through onActivityResult with REQUEST_CODE_GOOGLE_SIGN_IN.
     */
    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);

        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
    }




    /**
     * 用于解绑
     */
    private void silentGoogleSignIn() {
        //解绑
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The unbind path signs out of Google on the device, then tells the server. The shared
        // fields are set only inside the completion listener, after the sign-out task ends.
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        if (googleSignInClient == null)
            return;
        // The activity-scoped listener is not called once the activity has stopped. The listener
        // does not check the task, so it runs whether or not the sign-out succeeded.
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                //解绑
                bindType = 4;
                statusKey = "status_of_bind_google";
                currentBindButton = googleBindButton;
                currentNotBindView = notBindGoogleAccount;
                currentBoundView = boundGoogleAccount;
                currentLoginNameView = googleLoginName;
                nicknameKey = "nickname_of_bind_google";
                //得到唯一id
                uidKey = "uid_of_google";
                // Reads the uid saved under the Google key and sends it with bindType 4, the same
                // request the other unbind paths use.
                String uid = PreferenceHelper.getDefault().getString(uidKey);
                AccountManager.getInstance().requestUpdateAvatar(uid, bindType);
            }
        });
    }

    /**
     * getResult(ApiException.class) throws when sign-in failed or was cancelled, which ends in the
     * network-error toast. A non-null account sets the shared fields for the Google row and
     * registers the binding with gender 0, because no gender is read from the account.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
            if (signInAccount != null) {

                String personName = signInAccount.getDisplayName();
                String id = signInAccount.getId();
                Uri personPhoto = signInAccount.getPhotoUrl();
                // Saved so that onBindStateChanged(true) can show this name and store it under
                // nicknameKey.
                nickname = personName;  //昵称插入
                bindType = 4;
                statusKey = "status_of_bind_google";
                currentBindButton = googleBindButton;
                currentNotBindView = notBindGoogleAccount;
                currentBoundView = boundGoogleAccount;
                currentLoginNameView = googleLoginName;
                nicknameKey = "nickname_of_bind_google";
                //得到唯一id
                uidKey = "uid_of_google";
                if(personPhoto != null){
                    LogUtils.debug("GoogleSignInAccount personPhoto", personPhoto.toString());
                }
                //绑定到第三方登录成功
                AccountManager manager = AccountManager.getInstance();
                // The photo URL is optional; without one, the request is sent with a null icon.
                if(personPhoto != null) {
                    LogUtils.debug("GoogleSignInAccount personPhoto", personPhoto.toString());
                    manager.requestRegisterFull(id, personName, 0, personPhoto.toString(), bindType, false);
                }else{
                    manager.requestRegisterFull(id, personName, 0, null, bindType, false);
                }
            }
        } catch (ApiException e) {
            ToastUtil.makeToastFromResource(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds every row view by id, adjusts text sizes for some languages, attaches click handling
     * and draws the saved bind state. All later methods assume these fields are non-null.
     */
    private void initViews() {
        notBindPhoneNumber = (TextView)findViewById(R.id.not_bind_phone_number) ;
        notBindEmailAccount = (TextView) findViewById(R.id.not_bind_email_account) ;
        notBindWechatAccount = (TextView) findViewById(R.id.not_bind_wechat_account);
        notBindQqAccount = (TextView) findViewById(R.id.not_bind_qq_account) ;
        notBindFacebookAccount = (TextView) findViewById(R.id.not_bind_facebook_account) ;
        notBindGoogleAccount = (TextView) findViewById(R.id.not_bind_google_account);
        boundPhoneNumber = (TextView) findViewById(R.id.bound_phone_number);
        boundEmailAccount = (TextView) findViewById(R.id.bound_email_account);
        boundWechatAccount = (TextView) findViewById(R.id.bound_wechat_account);
        boundQqAccount = (TextView) findViewById(R.id.bound_qq_account);
        boundFacebookAccount = (TextView) findViewById(R.id.bound_facebook_account);
        boundGoogleAccount = (TextView) findViewById(R.id.bound_google_account);
        phoneNumber = (TextView) findViewById(R.id.phone_number);
        emailLoginName = (TextView) findViewById(R.id.email_login_name);
        wechatLoginName = (TextView) findViewById(R.id.wechat_login_name);
        qqLoginName = (TextView) findViewById(R.id.qq_login_name);
        facebookLoginName = (TextView) findViewById(R.id.facebook_login_name);
        googleLoginName = (TextView) findViewById(R.id.google_login_name);
        phoneBindButton = (TextView)findViewById(R.id.phone_bind_button) ;
        emailBindButton = (TextView) findViewById(R.id.email_bind_button) ;
        wechatBindButton = (TextView) findViewById(R.id.wechat_bind_button);
        qqBindButton = (TextView) findViewById(R.id.qq_bind_button) ;
        facebookBindButton = (TextView) findViewById(R.id.facebook_bind_button) ;
        googleBindButton = (TextView) findViewById(R.id.google_bind_button);

        // Both "nl" and "ja" switch every bind button to a separate dimension, applied in raw
        // pixels.
        if (RegionUtils.getLanguage().equals("nl") || RegionUtils.getLanguage().equals("ja")) { //荷兰语字体调整
            phoneBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(this, R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            emailBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(this, R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            wechatBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(this, R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            qqBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(this, R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            facebookBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(this, R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            googleBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimension(this, R.dimen.login_third_part_bind_bind_button_dutch_text_size));
        }

        backButton = (ImageView) findViewById(R.id.back_btn_third_part_bind);
        phoneBindButton.setOnClickListener(this);
        emailBindButton.setOnClickListener(this);
        wechatBindButton.setOnClickListener(this);
        qqBindButton.setOnClickListener(this);
        facebookBindButton.setOnClickListener(this);
        googleBindButton.setOnClickListener(this);
        thirdPartBindTip = (TextView)findViewById(R.id.third_part_bind_tip);
        // The tip text size is read as a pixel size and applied as pixels, so it does not scale
        // again.
        if(RegionUtils.isLanguageSupported() || RegionUtils.isJapanese()){
           thirdPartBindTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_third_part_bind_guide_tip_size));
        }
        backButton.setOnClickListener(this);
        LogUtils.error("failedToThisNode","failed");
        // The first draw uses only local preferences; server data updates the rows later through
        // the observer callbacks.
        refreshAllBindRows();
    }

    // 保存的绑定状态为2表示已绑定
    private boolean restoreBindStatus(int bindType) {
        // Returns true only when the stored int for the platform equals 2, and in that case also
        // marks its button bound and restores the saved nickname. Any other stored value,
        // including 1 after an unbind, returns false and leaves the button untouched.
        boolean status = false;
        switch (bindType) {
            case 1:
                if (PreferenceHelper.getDefault().getInt("status_of_bind_wechat") == 2) {
                    wechatBindButton.setSelected(true);
                    wechatBindButton.setText(R.string.user_info_bound);
                    wechatLoginName.setText(PreferenceHelper.getDefault().getString("nickname_of_bind_wechat"));
                    return true;
                }else {
                    return status;
                }
            case 3:
                if (PreferenceHelper.getDefault().getInt("status_of_bind_qq") == 2) {
                    qqBindButton.setSelected(true);
                    qqBindButton.setText(R.string.user_info_bound);
                    qqLoginName.setText(PreferenceHelper.getDefault().getString("nickname_of_bind_qq"));
                    LogUtils.debug("test_bind_activity", PreferenceHelper.getDefault().getString("nickname_of_bind_qq"));
                    return true;
                }else {
                    return status;
                }
            case 4:
                if (PreferenceHelper.getDefault().getInt("status_of_bind_google") == 2) {
                    googleBindButton.setSelected(true);
                    googleBindButton.setText(R.string.user_info_bound);
                    googleLoginName.setText(PreferenceHelper.getDefault().getString("nickname_of_bind_google"));
                    return true;
                }else {
                    return status;
                }
            case 5:
                if (PreferenceHelper.getDefault().getInt("status_of_bind_facebook") == 2) {
                    facebookBindButton.setSelected(true);
                    facebookBindButton.setText(R.string.user_info_bound);
                    facebookLoginName.setText(PreferenceHelper.getDefault().getString("nickname_of_bind_facebook"));
                    return true;
                }else {
                    return status;
                }
            // Covers the phone and email codes 6 and 7, as well as unknown codes.
            default:
                return status;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to UMShareAPI so its WeChat, QQ and Facebook auth flows can
        // finish; the Google result is handled separately, by its request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        // With no network every button except back only shows a toast, so no bind, unbind or
        // screen change starts offline.
        if (!NetworkUtils.isNetworkAvailable(this) && (v.getId() != R.id.back_btn_third_part_bind)) {
            ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.phone_bind_button) {
            // An existing phone number opens BindGuideActivity with that number; otherwise
            // NewBindActivity opens with account_type 1, or 2 for email below. getUserInfo() is
            // dereferenced without a null check.
            if (!TextUtils.isEmpty(AccountManager.getInstance().getUserInfo().getPhone())) {
                Intent intent = new Intent(this, BindGuideActivity.class);
                intent.putExtra("account", AccountManager.getInstance().getUserInfo().getPhone());
                startActivity(intent);
            }else {
                Intent intent = new Intent(this, NewBindActivity.class);
                intent.putExtra("account_type",1);
                startActivity(intent);
            }
            MobclickAgent.onEvent(this, "tap_change_phone");
        } else if(v.getId() == R.id.email_bind_button){
            if (!TextUtils.isEmpty(AccountManager.getInstance().getUserInfo().getEmail())) {
                Intent intent = new Intent(this, BindGuideActivity.class);
                intent.putExtra("account", AccountManager.getInstance().getUserInfo().getEmail());
                startActivity(intent);
            }else {
                Intent intent = new Intent(this, NewBindActivity.class);
                intent.putExtra("account_type",2);
                startActivity(intent);
            }
            MobclickAgent.onEvent(this, "tap_email");
        }
        else if (v.getId() == R.id.wechat_bind_button) {
            if(!wechatInstalled) {
                ToastUtil.makeToastFromResource(getApplicationContext(), R.string.user_info_account_download_wechat, Toast.LENGTH_SHORT).show();
                return;
            }
            // The button's selected state stands for "bound", set by restoreBindStatus and
            // onBindStateChanged, so it decides between the unbind dialog and a new authorization.
            if(wechatBindButton.isSelected()){
                MobclickAgent.onEvent(this, "tap_Wechat_unbind");
                showUnbindConfirm(1, SHARE_MEDIA.WEIXIN);
            }else{
                MobclickAgent.onEvent(this, "tap_Wechat_bind");
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, bindAuthListener);
            }
        } else if (v.getId() == R.id.qq_bind_button) {
            if(!qqInstalled) {
                ToastUtil.makeToastFromResource(getApplicationContext(), R.string.user_info_account_download_qq, Toast.LENGTH_SHORT).show();
                return;
            }
            if(qqBindButton.isSelected()){
                MobclickAgent.onEvent(this, "tap_QQ_unbind");
                showUnbindConfirm(3, SHARE_MEDIA.QQ);
            }else{
                MobclickAgent.onEvent(this, "tap_QQ_bind");
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, bindAuthListener);
            }
        } else if (v.getId() == R.id.facebook_bind_button) {
            if(!facebookInstalled) {
                ToastUtil.makeToastFromResource(ThirdPartBindActivity.this, R.string.user_info_account_download_facebook, Toast.LENGTH_SHORT).show();
                return;
            }
            if(facebookBindButton.isSelected()){
                //解绑
                MobclickAgent.onEvent(this, "tap_Facebook_unbind");
                showUnbindConfirm(5, SHARE_MEDIA.FACEBOOK);
            }else{
                //绑定
                MobclickAgent.onEvent(this, "tap_Facebook_bind");
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.FACEBOOK, bindAuthListener);
            }
        }else if(v.getId() == R.id.google_bind_button){
            if(!googleInstalled) {
                ToastUtil.makeToastFromResource(ThirdPartBindActivity.this, R.string.user_info_account_download_google, Toast.LENGTH_SHORT).show();
                return;
            }
            if(googleBindButton.isSelected()){
                //解绑
                MobclickAgent.onEvent(this, "tap_Google_unbind");
                // Google has no UMShareAPI media, so null is passed and the dialog takes the
                // sign-out path for code 4.
                showUnbindConfirm(4,null);
            }else{
                //绑定
                MobclickAgent.onEvent(this, "tap_Google_bind");
                startGoogleSignIn();
            }
        }else if(v.getId() == R.id.back_btn_third_part_bind){
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and initViews must run before
        // initSdkAndChecks, whose listeners write to those views.
        setContentView(R.layout.login_activity_third_part_bind);
        initViews();
        initSdkAndChecks();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the UMShareAPI instance tied to this activity once it is destroyed.
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the phone and email rows from the cached user info each time the screen returns,
        // for example after BindGuideActivity or NewBindActivity closes.
        AccountManager manager = AccountManager.getInstance();
        UserInfo userInfo = manager.getUserInfo();
        updateAccountInfo(userInfo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets UMShareAPI save its auth state, so a flow in progress can continue if the activity
        // is recreated.
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already registered the observer, so it is removed before being added again;
        // this leaves one registration per start, matched by the removal in onStop.
        servletManager.unregisterObserver(accountCallback);
        servletManager.registerObserver(accountCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the screen is stopped, results sent to the observer are not delivered here.
        servletManager.unregisterObserver(accountCallback);
    }

    /**
     * Receives AccountManager results and applies them to this activity's rows. Each handler acts
     * only on code 0, except onAvatarUploaded, which also shows a toast for three specific error
     * codes.
     */
    class BindingCallback extends AccountObserver {

        public BindingCallback(Context context) {
            super(context);
        }

        @Override
        public void onUpdatedUserInfoResult(int code, UserInfo userInfo) {
            // Phone and email rows are updated only when the request succeeded; other codes are
            // ignored here.
            if (code == 0) {
                updateAccountInfo(userInfo);
            }
        }

        @Override
        public void onCounterResult(int code, int tag) {
            super.onCounterResult(code, tag);
            // A counter result with code 0 is applied as an unbind of the current row.
            if (code == 0) {
                onBindStateChanged(false);
            }
        }

        @Override
        public void onAvatarUploaded(int code, int tag) {
            super.onAvatarUploaded(code, tag);
            // Code 0 finishes a bind for the row chosen by the most recent listener or Google
            // result.
            if (code == 0) {
                onBindStateChanged(true); //绑定操作
            }else if(code == 1702 || code == 1704 || code ==1707){  //该用户已经绑定
                    ToastUtil.makeToastFromResource(getApplicationContext(), R.string.user_info_bind_account_change_tips1, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onLoginFailed(int code, String error) {
            super.onLoginFailed(code, error);
        }

        @Override
        public void onSyncResult(int code, String message) {
            super.onSyncResult(code, message);
        }

        @Override
        public void onLoginSucceeded() {
            super.onLoginSucceeded();

        }

        @Override
        public void onCurrentUserResult(int code, final UserInfo userInfo) {
            if (code == 0) {
                updateAccountInfo(userInfo);
            }
        }

        @Override
        public int getActionCode() {
            return super.getActionCode();
        }

        @Override
        public void onThirdPartBindingsResult(int code, ArrayList<ThirdPartBindingInfo> infoList) {
            super.onThirdPartBindingsResult(code, infoList);
            LogUtils.debug("status_of_bind_qq", infoList + "");
            // A null list leaves both the stored statuses and the rows unchanged.
            if (infoList != null) {
                // The list is saved first so that refreshAllBindRows, inside the Observable, reads
                // the new statuses from preferences.
                BindingInfoSaver.saveBindings(infoList);
                // The redraw runs on the main thread through subscribeOn, and
                // bindUntilEvent(DESTROY) drops it if the activity is destroyed first. The single
                // TRUE it emits has no consumer.
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        refreshAllBindRows();
                        AccountManager manager = AccountManager.getInstance();
                        UserInfo userInfo = manager.getUserInfo();
                        updateAccountInfo(userInfo);
                        // updateAccountInfo runs after refreshAllBindRows because the refresh
                        // always marks the phone and email rows unbound; this call restores them
                        // from the user info.
                        emitter.onNext(Boolean.TRUE);
                        emitter.onComplete();
                    }
                }).compose(ThirdPartBindActivity.this.<Boolean>bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            }
        }
    }
}
