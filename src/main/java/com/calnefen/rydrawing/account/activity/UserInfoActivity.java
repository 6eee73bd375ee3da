/*
 * Shows the signed-in user's nickname, sex, cloud storage use and a row of four account-binding
 * icons. The user can change their sex, open the binding and account-cancellation screens, or sign
 * out. onCreate builds the views, registers UserInfoCallback with servletManager and asks
 * AccountManager for the user and an account sync. Results return through that callback, which
 * redraws the profile or saves binding data and then repaints the icons. Each onStart re-registers
 * the callback and rebuilds loginTypes and the storage line, and each onStop removes the callback
 * again.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.InputMethodLeakUtils;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.KeywordHighlighter;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.alertview.AlertView;
import com.calnefen.rydrawing.widget.alertview.AlertViewListener;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import com.calnefen.rydrawing.account.util.BindingInfoSaver;
import app.util.DeviceUtils;
import com.calnefen.rydrawing.component.NoteService;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with ARouter under this path, so the screen can also be opened through ARouter
 * navigation by path.
 */
@Route(path = "/login/userinfo")
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserInfoActivity";
    /**
     * Bundle key that records whether the gender sheet was open when state was saved, so
     * onRestoreInstanceState can reopen it after recreation.
     */
    private static final String GENDER_DIALOG_KEY = "KEY_GENDER_DIALOG";
    /**
     * The phone and mail codes share one numbering with the third-party codes in
     * getBindSourceTypes (1, 3, 4, 5), so one int list and one switch in updateBindIcon cover all
     * six binding kinds.
     */
    private static final int LOGIN_TYPE_PHONE = 6;
    private static final int LOGIN_TYPE_MAIL = 7;
    private View nickLayout;
    private View sexLayout;
    private View logoutLayout;
    private RelativeLayout accountBindLayout;
    private View accountCancellationLayout;
    private TextView nickText;
    private TextView sexText;
    private List<Integer> bindTypeList;
    /**
     * Binding types in display order: the current login type first, then every other source type;
     * only the first four entries get an icon.
     */
    private List<Integer> loginTypes;
    private List<Integer> bindSourceTypes;
    private ImageView backButton;
    private ImageView bindItemIcon0;
    private ImageView bindItemIcon1;
    private ImageView bindItemIcon2;
    private ImageView bindItemIcon3;
    private TextView cloudStorageText;
    private AlertView genderDialog;

    /**
     * Created in initAccountData; the same instance is passed to every registerObserver and
     * unregisterObserver call in this activity.
     */
    private UserInfoCallback accountListener;

    /**
     * 刷新存储空间信息
     */
    private void refreshCloudStorage() {
        // Totals come from the cached UserInfo when there is one. Otherwise the note service found
        // through ARouter is asked, and if that route yields nothing an empty UserCloudCapacity is
        // formatted.
        UserCloudCapacity cloudCapacity;
        UserInfo userInfo = AccountManager.getInstance().getUserInfo();
        if (userInfo != null) {
            cloudCapacity = new UserCloudCapacity();
            cloudCapacity.setTotalSpace(userInfo.getTotalStorage());
            cloudCapacity.setUsedSpace(userInfo.getUsedStorage());
        } else {
            NoteService noteService = (NoteService) ARouter.getInstance()
                    .build("/note/service").navigation();

            // A null here means the route resolved to no service.
            if (noteService != null) {
                cloudCapacity = noteService.getCloudCapacity();
            } else {
                cloudCapacity = new UserCloudCapacity();
            }
        }

        // usedSpace is kept as its own string because it is both the left half of "used/total" and
        // the text the highlighter below has to find.
        String usedSpace = CommonUtils.formatCloudDataSize(cloudCapacity.getUsedSpace(), "");
        String text = String.format(getResources().getString(R.string.cloud_storage_sync_content13),
                usedSpace + "/" + CommonUtils.formatCloudDataSize(cloudCapacity.getTotalSpace(), "500MB"));

        // Marks the used-size substring in the theme colour, e.g. the "120MB" part of a sentence
        // holding "120MB/500MB".
        KeywordHighlighter keywordHighlighter = new KeywordHighlighter(this, text, usedSpace, R.color.color_theme);
        cloudStorageText.setText(keywordHighlighter.highlight().getSpannable());
    }

    /**
     * Maps the stored sex code to a label: "1" is male, "2" is female, and "0" or any other string
     * is unknown. A null argument would throw from the switch, which is why showUserInfo replaces
     * null with "0" first.
     */
    private String sexToText(String sex) {
        switch (sex) {
            case "1":
                sex = getResources().getString(R.string.user_info_male);
                break;
            case "2":
                sex = getResources().getString(R.string.user_info_female);
                break;
            case "0":
            default:
                sex = getResources().getString(R.string.user_info_sex_unknow);
                break;
        }
        return sex;
    }

    /**
     * 初始化帐号数据
     */
    private void initAccountData() {
        // The observer is registered before the two requests are issued, so their results can
        // reach it.
        accountListener = new UserInfoCallback(this);
        servletManager.registerObserver(accountListener);

        AccountManager am = AccountManager.getInstance();
        am.requestUserInfo();
        am.requestSyncAccount();
    }

    /**
     * 加载第三方绑定状态
     */
    private void loadBindStatus() {
        // Rebuilt from scratch on every onStart, so a login type saved since the last visit moves
        // to the front.
        loginTypes = new ArrayList<>();
        LogUtils.debug("status_of_bind_qq", "login_type :" + PreferenceHelper.getDefault().getInt("login_type"));
        // -1 means no login type is stored. The account extra from the launching intent then
        // decides between mail and phone, e.g. an account that DeviceUtils.isEmail accepts puts 7
        // first.
        if (PreferenceHelper.getDefault().getIntOrDefault("login_type", -1) == -1) {

            String account = getIntent().getStringExtra("account");
            if (DeviceUtils.isEmail(account)) {
                loginTypes.add(LOGIN_TYPE_MAIL);
            } else {
                loginTypes.add(LOGIN_TYPE_PHONE);
            }

        } else {
            loginTypes.add(PreferenceHelper.getDefault().getInt("login_type"));
        }


        if (ListUtils.sizeOf(loginTypes) == 0) {
            return;
        }

        // Appends every source type except the one already first, so no type appears twice.
        // Example: stored login type 3 (QQ) gives [3, 6, 7, 1, 5, 4], and the icons show QQ,
        // phone, mail and WeChat. An unrecognised stored value such as 9 gives seven entries with
        // 9 first.
        List<Integer> sources = getBindSourceTypes();
        for (Integer source : sources) {
            if (!source.equals(loginTypes.get(0))) {
                LogUtils.debug("status_of_bind_qq", "source " + source);
                loginTypes.add(source);
            }
        }

        refreshBindIcons();
    }

    /**
     * Looks up every view from login_activity_user_info and wires the clickable rows to onClick.
     * It must run after setContentView and before anything reads these fields.
     */
    private void initViews() {
        nickLayout = findViewById(R.id.nick_layout);
        sexLayout = findViewById(R.id.sex_layout);
        logoutLayout = findViewById(R.id.logout_layout);
        nickLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        nickText = findViewById(R.id.nick_tv);
        sexText = findViewById(R.id.sex_tv);

        accountBindLayout = findViewById(R.id.account_bind_layout);
        accountBindLayout.setOnClickListener(this);

        accountCancellationLayout = findViewById(R.id.account_cancellation_layout);
        accountCancellationLayout.setOnClickListener(this);

        bindItemIcon0 = findViewById(R.id.bind_item_icon_0);
        bindItemIcon1 = findViewById(R.id.bind_item_icon_1);
        bindItemIcon2 = findViewById(R.id.bind_item_icon_2);
        bindItemIcon3 = findViewById(R.id.bind_item_icon_3);

        cloudStorageText = findViewById(R.id.cloud_storage_sync_content13);
    }

    /**
     * Null user info leaves the labels as they are.
     */
    private void showUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }

        nickText.setText(userInfo.getProcessedNickname());
        String sex = userInfo.getSex();
        // sexToText switches on the string, and a switch on a null String throws a
        // NullPointerException, so null is mapped to the unknown code.
        if (sex == null) {
            sex = "0";
        }
        sexText.setText(sexToText(sex));
    }

    /**
     * Empty override: no work is done here when the base class reports a logout.
     */
    @Override
    protected void onLogout() {
        // do nothing
    }

    /**
     * An inner class, so its callbacks can call the activity's showUserInfo and refreshBindIcons
     * directly. Each overridden method receives a result code and data from the account layer.
     */
    class UserInfoCallback extends AccountObserver {

        public UserInfoCallback(Context context) {
            super(context);
        }

        @Override
        public void onThirdPartBindingsResult(int code, ArrayList<ThirdPartBindingInfo> infos) {
            super.onThirdPartBindingsResult(code, infos);

            // A null list skips both saving and repainting. Otherwise the save runs on an io
            // thread, and the icons are repainted on the main thread only after it completes, so
            // refreshBindIcons rereads the preferences once the save has run.
            if (infos != null) {
                Completable.create(new CompletableOnSubscribe() {
                    @Override
                    public void subscribe(CompletableEmitter emitter) throws Exception {
                        BindingInfoSaver.saveBindings(infos);
                        emitter.onComplete();
                    }
                }).compose(bindUntilEvent(ActivityEvent
                        .DESTROY))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                refreshBindIcons();
                            }
                        });
            }
        }

        @Override
        public void onCurrentUserResult(int code, UserInfo userInfo) {
            // Only code 0 updates the labels; any other code leaves the current text.
            if (code == 0) {
                showUserInfo(userInfo);
            }
        }

        @Override
        public void onSyncResult(int resultCode, String error) {
            super.onSyncResult(resultCode, error);
        }

        @Override
        public void onUpdatedUserInfoResult(int code, UserInfo info) {
            // Same rule as above: an update reply with a non-zero code keeps the previous labels.
            if (code == 0) {
                showUserInfo(info);
            }
        }
    }

    /**
     * Returns a new list on each call and also stores it in bindSourceTypes. Its order sets which
     * icons follow the first: phone, mail, WeChat, QQ, Facebook, Google, minus whichever one
     * leads.
     */
    public List<Integer> getBindSourceTypes() {
        bindSourceTypes = new ArrayList<>();
        bindSourceTypes.add(LOGIN_TYPE_PHONE);
        bindSourceTypes.add(LOGIN_TYPE_MAIL);
        bindSourceTypes.add(1); // WeChat
        bindSourceTypes.add(3); // QQ
        bindSourceTypes.add(5); // Facebook
        bindSourceTypes.add(4); // Google
        return bindSourceTypes;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.nick_layout) {
            // no action for the nickname row
        } else if (v.getId() == R.id.sex_layout) {
            showGenderDialog();
        } else if (v.getId() == R.id.account_bind_layout) {
            startActivity(new Intent(this, ThirdPartBindActivity.class));
        } else if (v.getId() == R.id.logout_layout) {
            // Logs out first, then opens the login entry screen and finishes this one, so back
            // does not return to the signed-out profile.
            AccountManager.getInstance().logout(true);
            Intent intent = new Intent(this, LoginEntryActivity.class);
            intent.putExtra("from_ac", 100);
            intent.putExtra("is_from_user_info", true);
            intent.putExtra("keep_alive", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // The analytics event is sent after finish(); finish only schedules the close, so this
            // activity is still a usable context here.
            MobclickAgent.onEvent(this, "tap_sign_out");
        } else if (v.getId() == R.id.account_cancellation_layout) {
            startActivity(new Intent(this, AccountCancellationActivity.class));
            MobclickAgent.onEvent(this, "tap_account_cancellation");
        }
    }

    /**
     * setContentView must precede initViews, and initViews must precede initAccountData, since
     * callbacks from the account requests write to the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_user_info);
        initViews();
        initAccountData();
    }

    @Override
    protected void onDestroy() {
        servletManager.unregisterObserver(accountListener);
        InputMethodLeakUtils.fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart. If the sheet was open when state was saved, a new one is built
        // and shown, because the old AlertView does not survive recreation.
        boolean genderDialogState = savedInstanceState.getBoolean(GENDER_DIALOG_KEY, false);
        if (genderDialogState) {
            showGenderDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from AccountManager's cached user each time the screen returns to the
        // foreground, without waiting for a network reply.
        UserInfo userInfo = AccountManager.getInstance().getUserInfo();
        showUserInfo(userInfo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True only when a sheet exists and is showing; genderDialog stays null until the sex row
        // is first tapped.
        outState.putBoolean(GENDER_DIALOG_KEY, genderDialog != null && genderDialog.isShowing());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already registered the listener before the first onStart, so it is removed
        // before being added again; after an onStop it is simply added back.
        servletManager.unregisterObserver(accountListener);
        servletManager.registerObserver(accountListener);
        // Bind status and storage are reloaded on every start because the callback is unregistered
        // while the activity is stopped.
        loadBindStatus();

        refreshCloudStorage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        servletManager.unregisterObserver(accountListener);
    }

    /**
     * Status value 2 under the type's preference key selects the coloured icon; any other value
     * selects the grey one. Types outside these six cases leave the image unchanged.
     */
    private void updateBindIcon(ImageView icon, int type) {
        switch (type) {
            case 1: // WeChat
                if (PreferenceHelper.getDefault().getInt("status_of_bind_wechat") == 2) {
                    icon.setImageResource(R.drawable.icon_little_wechat);
                } else {
                    icon.setImageResource(R.drawable.icon_gray_wechat);
                }
                break;
            case 3: // QQ
                LogUtils.debug("status_of_bind_qq", "" + PreferenceHelper.getDefault().getInt("status_of_bind_qq"));
                if (PreferenceHelper.getDefault().getInt("status_of_bind_qq") == 2) {
                    icon.setImageResource(R.drawable.icon_little_qq);
                    LogUtils.debug("status_of_bind_qq", "true");
                } else {
                    icon.setImageResource(R.drawable.icon_gray_qq);
                    LogUtils.debug("status_of_bind_qq", "false");
                }
                break;
            case 4: // Google
                if (PreferenceHelper.getDefault().getInt("status_of_bind_google") == 2) {
                    icon.setImageResource(R.drawable.icon_little_google);
                } else {
                    icon.setImageResource(R.drawable.icon_gray_google);
                }
                break;
            case 5: // Facebook
                if (PreferenceHelper.getDefault().getInt("status_of_bind_facebook") == 2) {
                    icon.setImageResource(R.drawable.icon_little_facebook);
                } else {
                    icon.setImageResource(R.drawable.icon_gray_facebook);
                }
                break;
            case LOGIN_TYPE_PHONE:
                if (PreferenceHelper.getDefault().getInt("status_of_bind_phone") == 2) {
                    icon.setImageResource(R.drawable.icon_little_phone);
                } else {
                    icon.setImageResource(R.drawable.icon_gray_phone);
                }
                break;
            case LOGIN_TYPE_MAIL:
                if (PreferenceHelper.getDefault().getInt("status_of_bind_mail") == 2) {
                    icon.setImageResource(R.drawable.icon_little_mail);
                } else {
                    icon.setImageResource(R.drawable.icon_gray_mail);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new action sheet on every call and keeps it in genderDialog so onSaveInstanceState
     * can check whether it is showing.
     */
    private void showGenderDialog() {
        genderDialog = new AlertView(
                null,
                null,
                getString(R.string.common_cancel),
                null,
                new String[]{
                        getString(R.string.user_info_male),
                        getString(R.string.user_info_female)
                },
                this,
                AlertView.ActionSheetStyle.ActionSheet,
                new AlertViewListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Without a network only a toast is shown and no update request is sent.
                        if (!NetworkUtils.isNetworkAvailable(UserInfoActivity.this)) {
                            ToastUtil.makeToastFromResource(
                                    UserInfoActivity.this,
                                    R.string.system_msg_no_network,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            AccountManager am = AccountManager.getInstance();
                            UserInfo userInfo = new UserInfo();
                            UserInfo cachedUser = am.getUserInfo();
                            // Position 0 (male) sends "1" and position 1 (female) sends "2",
                            // matching sexToText. The current nickname, if any, is sent with the new sex.
                            // The new value reaches the screen through onUpdatedUserInfoResult.
                            if (position == 0) {
                                userInfo.setSex(String.valueOf(1));
                                userInfo.setNickname(cachedUser != null ? cachedUser.getNickname() : null);
                                am.requestUpdateProfile(userInfo);
                            } else if (position == 1) {
                                userInfo.setSex(String.valueOf(2));
                                userInfo.setNickname(cachedUser != null ? cachedUser.getNickname() : null);
                                am.requestUpdateProfile(userInfo);
                            }
                        }
                    }
                });

        genderDialog.show();
    }

    /**
     * Paints the four icon slots from the first four loginTypes entries. loadBindStatus fills at
     * least six entries (the login type plus five or six others), so indexes 0 to 3 exist once it
     * has run.
     */
    private void refreshBindIcons() {
        if (ListUtils.sizeOf(loginTypes) == 0) {
            return;
        }
        updateBindIcon(bindItemIcon0, loginTypes.get(0));
        updateBindIcon(bindItemIcon1, loginTypes.get(1));
        updateBindIcon(bindItemIcon2, loginTypes.get(2));
        updateBindIcon(bindItemIcon3, loginTypes.get(3));
    }
}
