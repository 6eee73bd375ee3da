/*
 * Drives the settings tab: a profile header, a pen-device row that shows either battery or
 * no-connection text plus a firmware-update dot, an app-version row, a support row with an unread
 * dot, and a promotional banner filled from operation cards. initView binds the views that
 * initArguments and initData later use, so the base class must call initView before them.
 * initArguments subscribes to BLE bus events and probes the connection, and initData wires clicks,
 * starts the card load and registers a connectivity receiver. onResume and onHiddenChanged redraw
 * every section through refreshAll, while bus events and the handleKeyEvent and handleTouchEvent
 * overrides update device state as the pen answers. Fields such as deviceVersion, batteryLevel,
 * bannerStarted and bannerReady carry state between these callbacks.
 */
package com.calnefen.rydrawing.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.activity.AppSettingActivity;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DeviceSettingActivity;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseEventFragment;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.operation.OperationCardInfo;
import com.calnefen.rydrawing.operation.OperationCardManager;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.update.DfuUpdateInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.UrlUtils;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.SlideTwinklingRefreshLayout;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.transform.CircleCropTransformation;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.umeng.analytics.MobclickAgent;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import com.calnefen.rydrawing.ble.event.BatteryEvent;
import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import com.calnefen.rydrawing.component.LoginService;

import com.calnefen.rydrawing.support.event.SupportRedPointEvent;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;
import app.data.model.RxBus;

import com.calnefen.rydrawing.component.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Setting Tab
 */
public class SettingFragment extends BaseEventFragment implements View.OnClickListener {

    public static final String TAG = "SettingFragment";
    /**
     * Preference flag that defaults to true and selects the not_logged_in head icon; the first tap
     * on the account row writes false, so later logged-out views use logout_icon instead.
     */
    private static final String KEY_NOT_LOGGED_IN = "N_S_N_L_O_I";
    /**
     * Filled by ARouter injection from the "/web/service" route. Every use in this class checks it
     * for null, so banner links, the tutorial, the support dot and the default banner tap do
     * nothing when the route yields no service.
     */
    @Autowired(name = "/web/service")
    WebService webService;
    /**
     * Only configured in initRefreshLayout; onDestroy clears its refresh listener.
     */
    private SlideTwinklingRefreshLayout refreshLayout;
    private ImageView headIcon;
    private ImageView deviceRedPoint;
    private TextView deviceUpdateText;
    private TextView appUpdateText;
    private ImageView updateRedPoint;
    private View deviceLayout;
    private View helperLayout;
    private View appUpdateLayout;
    private ImageView deviceBatteryIcon;
    private TextView nickName;
    private View accountLayout;
    private View appSupportLayout;
    private ImageView supportRedPoint;
    private View adviceLayout;
    private ScrollView scrollView;

    private Banner banner;
    private ImageView bannerDefaultImage;
    /**
     * Parallel lists: index i of imageUrls, imageLinks and imageTitles comes from the same
     * operation card, so a banner position picks its link and title by the same index.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<String> imageLinks;
    private ArrayList<String> imageTitles;
    /**
     * Preference key under which onComplete saves the image of the first card from the latest
     * load.
     */
    private final static String KEY_FIRST_IMAGE_LINK = "first_image_link";
    /**
     * True once the banner has started with images or was shown through setBannerVisible(true),
     * and false after it is hidden. onStart and onStop only toggle autoplay while it is true, and
     * onComplete stops refilling the lists once it is set.
     */
    private boolean bannerStarted;
    /**
     * Set once the banner has shown images and never cleared in this class. It keeps a later empty
     * load from hiding a banner that already worked, and it lets NetBroadcastReceiver show the
     * banner again.
     */
    private boolean bannerReady;
    private RyDrawingManager drawingManager;
    private BleManager bleManager;

    /**
     * Firmware version code from the last DeviceInfoEvent. It stays 0 until one arrives, and
     * refreshDeviceUpdateDot reads 0 as unknown and asks for device info instead of comparing.
     */
    private int deviceVersion;
    /**
     * Last level taken from a BatteryEvent with DEFAULT_PRIORITY; it is passed to
     * DeviceSettingActivity as the "battery_info" extra.
     */
    private int batteryLevel;
    /**
     * Built lazily on the first showLoginDialog call and reused after that.
     */
    private CommonDialog loginDialog;
    /**
     * Head icon drawable shown while logged out. It is chosen from KEY_NOT_LOGGED_IN in initView
     * and switched to logout_icon on the first account-row tap.
     */
    private int loginIconRes;

    /**
     * Created and registered in initData; onDestroy unregisters it only when it is non-null.
     */
    private NetBroadcastReceiver networkReceiver;

    /**
     * Support page URL from refreshUserHelpUrl. It stays null until a fetch returns error code 0,
     * and while it is empty the support row shows a network toast and retries.
     */
    private String userHelpUrl;

    /**
     * Analytics event names for banner positions 0 to 4; a click at position 5 or higher only logs
     * the generic purchase event.
     */
    private String[] bannerEventNames = {
            "tap_banner1_times", "tap_banner2_times", "tap_banner3_times", "tap_banner4_times",
            "tap_banner5_times"
    };

    /**
     * These icons and titles are bound in initView and are only used to re-apply dimensions in
     * onConfigurationChanged.
     */
    private ImageView applicationSettingsIcon;
    private ImageView deviceSettingsIcon;
    private ImageView feedbackIcon;
    private ImageView tutorialsIcon;

    private ImageView supportIcon;
    private TextView appSettingTitle;
    private TextView deviceTitle;
    private TextView feedbackTitle;
    private TextView tutorialsTitle;
    private TextView supportTitle;

    /**
     * Resolves the "/login/service" route on every call and returns that service's user info, or
     * null when the route yields no service.
     */
    private UserInfo loadUserInfo() {
        LoginService loginService = ((LoginService) ARouter.getInstance().build("/login/service").navigation());
        return loginService != null ? loginService.getUserInfo() : null;
    }

    /**
     * Caches the BleManager singleton and its drawing manager. refreshDeviceConnection,
     * handleKeyEvent, handleTouchEvent and the delayed requests dereference these, which is why
     * initArguments calls this before refreshDeviceConnection.
     */
    private void initBleManager() {
        bleManager = BleManager.getInstance();
        drawingManager = bleManager.getDrawingManager();
    }

    /**
     * When connected, asks the pen for battery and device info, but only if a connected device
     * object exists and its connection mode, computed with the manager's security-connection
     * support, is not -1. The answers come back later as BatteryEvent and DeviceInfoEvent. When
     * disconnected, the battery icon is hidden and the no-connection text is shown instead.
     */
    private void refreshDeviceConnection() {
        boolean isConnected = bleManager.isConnected();
        if (isConnected) {
            BleDevice connectedDevice = BleManager.getInstance().getConnectedBleDevice();
            if (connectedDevice != null && connectedDevice.getConnMode(drawingManager
                    .doesSupportSecurityConnection(), true) != -1) {
                requestDeviceInfo();
            }
        } else {
            deviceBatteryIcon.setVisibility(View.GONE);
            deviceUpdateText.setVisibility(View.VISIBLE);
            deviceUpdateText.setText(R.string.settings_no_connect);
        }
    }

    /**
     * Subscribes to three bus events and handles them on the main thread. bindUntilEvent(DETACH)
     * ends each subscription when the fragment detaches, so these callbacks stop touching the
     * views after that.
     */
    private void subscribeEvents() {
        LegacyRxBus.getInstance().register(BatteryEvent.class)
                .compose(bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers
                .mainThread()).subscribe(new Consumer<BatteryEvent>() {
            @Override
            public void accept(@NonNull BatteryEvent batteryEvent) throws Exception {
                // Events that arrive while the tab is hidden are dropped. When the tab shows
                // again, refreshAll re-requests the battery through refreshDeviceBattery.
                if (!isVisibleToUser()) {
                    return;
                }
                // Only events with priority 10000 update the battery view. Any other code leaves
                // the previous state on screen.
                if (batteryEvent.priority == ResultBase.DEFAULT_PRIORITY) {
                    // Stored for the device-settings screen; the same level also picks the icon
                    // through CommonUtils.getBatteryIconRes.
                    batteryLevel = batteryEvent.level;
                    deviceUpdateText.setVisibility(View.GONE);
                    deviceBatteryIcon.setVisibility(View.VISIBLE);
                    deviceBatteryIcon.setBackgroundResource(CommonUtils.getBatteryIconRes
                            (batteryEvent.level));
                }
            }
        });

        LegacyRxBus.getInstance().register(DeviceInfoEvent.class)
                .compose(bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers
                .mainThread()).subscribe(new Consumer<DeviceInfoEvent>() {
            @Override
            public void accept(@NonNull DeviceInfoEvent deviceInfoEvent) throws Exception {
                if (!isVisibleToUser()) {
                    return;
                }
                // Stored before the update check so that refreshDeviceUpdateDot compares the
                // update against this firmware version.
                deviceVersion = deviceInfoEvent.firmwareVersionCode;
                BleDevice connectedDevice = BleManager.getInstance().getConnectedBleDevice();
                // Stays empty when no device is connected; the update check still runs with it.
                String deviceName = "";
                if (connectedDevice != null) {
                    deviceName = connectedDevice.getName();
                }
                // A cached update result with return code 0 is reused directly. Otherwise a fresh
                // check starts with the reported version, firmware code, hardware version and
                // name, and the dot is refreshed only when that check also returns code 0.
                DfuUpdateInfo info = DfuUpdateManager.getInstance().getUpdateInfo();
                if (info != null && info.returnCode == 0) {
                    refreshDeviceUpdateDot();
                } else {
                    DfuUpdateManager.getInstance().checkUpdate(deviceInfoEvent.version, deviceVersion,
                            deviceInfoEvent.hardwareVersion, deviceName, new DfuUpdateManager.OnCheckUpdateListener
                                    () {
                                @Override
                                public void onCheckComplete(DfuUpdateInfo dfuUpdateInfo) {
                                    if (dfuUpdateInfo.returnCode == 0) {
                                        refreshDeviceUpdateDot();
                                    }
                                }
                            });
                }
            }
        });
        // Uses RxBus rather than LegacyRxBus and has no visibility check, so the dot changes even
        // while the tab is hidden. Mode 1 shows the support dot, mode 2 hides it, and any other
        // mode leaves it as it is.
        RxBus.getInstance().toObservable(SupportRedPointEvent.class)
                .compose(bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SupportRedPointEvent>() {
                    @Override
                    public void accept(@NonNull SupportRedPointEvent s) throws Exception {
                        switch (s.mode) {
                            case 1:
                                supportRedPoint.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                supportRedPoint.setVisibility(View.GONE);
                                break;
                        }
                    }
                });
    }


    /**
     * The positive button opens the login route and forwards the host activity's "from_ac" intent
     * extra, defaulting to -1; both buttons dismiss the dialog. The isShowing check keeps repeated
     * taps from showing it twice.
     */
    private void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new CommonDialog.Builder(getContext())
                    .setPositiveButton(R.string.login_view_login, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                            ARouter.getInstance().build("/login/login").withInt("from_ac", activity
                                    .getIntent().getIntExtra("from_ac", -1))
                                    .navigation(context);
                            loginDialog.dismiss();
                        }
                    }).setPositiveBackground(R.drawable.loading_btn_selector).setNegativeButton
                            (R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    loginDialog.dismiss();
                                }
                            }).setNegativeBackground(R.drawable.dialog_negative_btn_bg)
                    .setMessage(R.string.write_board_state_app_connect_connect_pop_up_windows)
                    .setMessageSize(R.dimen.x45).setMessageColor(R.color.black).create();
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }


    /**
     * Receives the result of an operation-card load. loadOperationCards registers it and onDestroy
     * clears it. Both callbacks return early once the host activity is destroyed, because they
     * touch the banner views.
     */
    private OperationCardManager.OnLoadingListener cardLoadingListener = new OperationCardManager
            .OnLoadingListener() {

        // Holds the card array from the most recent completed load.
        private OperationCardInfo.Data[] cards;

        @Override
        public void onError(Throwable throwable) {
            Log.d("OperationCardManager", "error");
            if (activity.isDestroyed()) {
                return;
            }
            // A failed load hides the banner and shows the default image, even if the banner had
            // shown images before.
            setBannerVisible(false);
        }

        @Override
        public void onComplete() {
            if (activity.isDestroyed()) {
                return;
            }
            cards = OperationCardManager.getInstance().getCardInfo().data;
            // With no cards, the banner is hidden only if it never showed images; a banner that
            // already worked stays on screen.
            if (cards == null || cards.length == 0) {
                if (!bannerReady) {
                    setBannerVisible(false);
                }
                return;
            }

            // Once bannerStarted is set, later completions leave the lists and the banner as they
            // are.
            if (bannerStarted) {
                return;
            }

            // Saves the first card's image even if that card is skipped below for a missing field.
            PreferenceHelper.getDefault().putString(KEY_FIRST_IMAGE_LINK,
                    OperationCardManager.getInstance().getCardInfo().data[0].image);

            //image, link, title
            for (int i = 0; i < cards.length; i++) {
                // A card missing its image, link or title is skipped, so the three lists stay
                // aligned. Example: cards A, B with no link, and C give the lists [A, C], and
                // banner positions 0 and 1 map to A and C.
                if (TextUtils.isEmpty(cards[i].image) || TextUtils.isEmpty(cards[i].link) ||
                        TextUtils.isEmpty(cards[i].title)) {
                    continue;
                }
                LogUtils.debug("OperationCardManager ", "imageUrl " + i + " : " + cards[i].image);
                LogUtils.debug("OperationCardManager ", "urlFromServer " + i + " : " + cards[i]
                        .link);
                LogUtils.debug("OperationCardManager ", "webTitle " + i + " : " + cards[i].title);
                imageUrls.add(cards[i].image);
                imageLinks.add(cards[i].link);
                imageTitles.add(cards[i].title);
            }
            // If every card was skipped, imageUrls is empty, and the default image shows in place
            // of the banner.
            banner.setImages(imageUrls);
            if (!ListUtils.isEmpty(imageUrls)) {
                banner.start();
                bannerStarted = true;
                bannerReady = true;
            } else {
                setBannerVisible(false);
            }
        }
    };

    /**
     * Logs the position as an event value, logs the per-position event for positions 0 to 4, and
     * then opens the link and title at the same index through webService.
     */
    private OnBannerListener bannerClickListener = new OnBannerListener() {
        @Override
        public void OnBannerClick(int position) {
            LogUtils.debug("onclick banner position", position + "");
            MobclickAgent.onEventValue(getContext(), "tap_settings_purchase", null, position);
            if (position < bannerEventNames.length) {
                MobclickAgent.onEvent(getContext(), bannerEventNames[position]);
            }

            // With no links or titles stored there is nothing to open, so only the analytics
            // events are sent.
            if (ListUtils.isEmpty(imageLinks) || ListUtils.isEmpty(imageTitles)) {
                return;
            }
            if (webService != null) {
                webService.openWebPage(imageLinks.get(position),
                        imageTitles.get(position));
            }
        }
    };

    private ViewPager.OnPageChangeListener bannerPageListener = new ViewPager
            .OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * Bound to the thread that constructs the fragment; the delayed BLE requests below are posted
     * through it.
     */
    private Handler handler = new Handler();

    /**
     * The listener is registered before the load starts, so that its completion reaches this
     * fragment. When loadImageAndLinkUrl returns false, the default image shows at once without
     * waiting for a callback.
     */
    private void loadOperationCards() {
        OperationCardManager.getInstance().setLoadingListener(cardLoadingListener);
        if (!OperationCardManager.getInstance().loadImageAndLinkUrl()) {
            setBannerVisible(false);
        }
    }

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    /**
     * Redraws each section from the current state and starts the network fetch of the help URL. It
     * runs on onResume and whenever the tab becomes visible.
     */
    private void refreshAll() {
        refreshAppVersion();
        refreshDeviceUpdateDot();
        refreshDeviceBattery();
        refreshUserProfile();
        refreshSupportDot();
        refreshReserved();
        refreshUserHelpUrl();
    }

    private void refreshAppVersion() {
        // A char plus a String concatenates, so a version name of 1.0 shows as v1.0. The app
        // update dot is always hidden here.
        appUpdateText.setText('v' + AppGlobals.VERSION.getVersionName());
        updateRedPoint.setVisibility(View.GONE);
    }

    /**
     * When connected, the battery request is posted 50 ms later, and the answer updates the icon
     * through the BatteryEvent subscription. When not connected, the no-connection text replaces
     * the icon at once.
     */
    private void refreshDeviceBattery() {
        if (!BleManager.getInstance().isConnected()) {
            deviceUpdateText.setText(R.string.settings_no_connect);
            deviceUpdateText.setVisibility(View.VISIBLE);
            deviceBatteryIcon.setVisibility(View.GONE);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleManager.getDrawingManager().getBatteryInfo();
                }
            }, 50);

        }
    }

    private void refreshReserved() {
    }

    /**
     * Shows the dot only when the pen is connected, an update record with data is cached, and its
     * version code is higher than the device's. While deviceVersion is still 0, it requests device
     * info instead, and the DeviceInfoEvent that follows runs this check again with the real
     * version. Example: an update at 120 against a device at 115 shows the dot, a device at 120
     * hides it, and a device at 0 triggers the request.
     */
    private void refreshDeviceUpdateDot() {
        if (!BleManager.getInstance().isConnected()) {
            deviceRedPoint.setVisibility(View.GONE);
            return;
        }
        DfuUpdateInfo info = DfuUpdateManager.getInstance().getUpdateInfo();
        if (info != null && info.data != null) {
            if (info.data.versionCode > deviceVersion) {
                if (deviceVersion == 0) {
                    bleManager.getDrawingManager().getDeviceDescInfo();
                } else {
                    deviceRedPoint.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        deviceRedPoint.setVisibility(View.GONE);
    }

    /**
     * The dot shows only when webService exists and reports unread messages; otherwise it is
     * hidden.
     */
    private void refreshSupportDot() {
        if (webService != null && webService.hasUnread()) {
            supportRedPoint.setVisibility(View.VISIBLE);
        } else {
            supportRedPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the help URL for the current language and country on an IO thread and delivers it on
     * the main thread. bindUntilEvent(DESTROY) drops a result that arrives after destruction.
     * Failures and non-zero error codes only log and keep the previous URL, and with no login
     * service nothing is fetched.
     */
    private void refreshUserHelpUrl() {
        LoginService loginService = ((LoginService) ARouter.getInstance().build("/login/service")
                .navigation());
        if (loginService != null) {
            loginService.fetchUserHelpUrl(RegionUtils.getLanguage(), CommonUtils.getCountry())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .compose(bindUntilEvent(FragmentEvent.DESTROY))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResultData<String>>() {

                        @Override
                        public void accept(ResultData<String> stringResultData) throws  Exception {
                            if (stringResultData != null && stringResultData.getErrorCode()
                                    == 0) {
                                userHelpUrl = stringResultData.getData();
                                LogUtils.info("SettingFragment", "refreshUserHelpUrl: mUserHelpUrl " +
                                        "= " + userHelpUrl);
                            }
                        }
                    }, new Consumer<Throwable>() {

                        @Override
                        public void accept(Throwable throwable) throws  Exception {
                            LogUtils.info("SettingFragment", "refreshUserHelpUrl: throwable = " +
                                    throwable.getMessage());
                        }
                    });
        }
    }

    private void refreshUserProfile() {
        updateProfileView();
    }

    /**
     * Logged in with user info: loads the head image and records the binding states. Logged in but
     * with null info: nothing on screen changes. Logged out: shows loginIconRes and the
     * not-logged-in title.
     */
    private void updateProfileView() {
        UserInfo res = loadUserInfo();
        if (LoginHelper.isLogin()) {
            if (res != null) {
                // Only a non-empty http URL goes to Glide. Glide shows logout_icon while loading
                // and logged_in on error, and crops the image to a circle with a one-second
                // cross-fade.
                if (!TextUtils.isEmpty(res.getHeadUrl()) && UrlUtils.isHttpUrl(res.getHeadUrl())) {
                    GlideApp.with(this).load(res.getHeadUrl())
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.logout_icon)
                            .error(R.drawable.logged_in)
                            .optionalTransform(new CircleCropTransformation())
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade(1000))
                            .into(headIcon);
                    LogUtils.debug("setThirdPartHeadIMG", "useGlide");
                } else {
                    headIcon.setImageResource(R.drawable.logged_in);
                    LogUtils.debug("setThirdPartHeadIMG", "R.drawable.logged_in");
                }

                // Each binding preference is stored as 2 when the field is non-null and as 1 when
                // it is null; a non-null phone also sets the is_china_mainland_phone_login_show
                // flag.
                if (res.getPhone() != null) {
                    PreferenceHelper.getDefault().putInt("status_of_bind_phone", 2);
                    PreferenceHelper.getDefault().putBoolean("is_china_mainland_phone_login_show", true);
                } else {
                    PreferenceHelper.getDefault().putInt("status_of_bind_phone", 1);
                }
                if (res.getEmail() != null) {
                    PreferenceHelper.getDefault().putInt("status_of_bind_mail", 2);
                } else {
                    PreferenceHelper.getDefault().putInt("status_of_bind_mail", 1);
                }
                // An empty nickname leaves whatever text the view already holds.
                if (!TextUtils.isEmpty(res.getProcessedNickname())) {
                    nickName.setText(res.getProcessedNickname());
                }
            }
        } else {
            headIcon.setImageResource(loginIconRes);
            nickName.setText(R.string.settings_unlogin_title);
        }
    }


    /**
     * Posts the battery request at 50 ms and the device-description request at 100 ms on the same
     * handler, so battery is always asked first. The answers arrive as BatteryEvent and
     * DeviceInfoEvent.
     */
    private void requestDeviceInfo() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleManager.getDrawingManager().getBatteryInfo();
            }
        }, 50);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleManager.getDrawingManager().getDeviceDescInfo();
            }
        }, 100);
    }


    /**
     * Switches between the banner and the default image, and keeps bannerStarted in step so that
     * onStart and onStop only drive autoplay for a visible banner. Hiding leaves bannerReady set,
     * which lets NetBroadcastReceiver bring back a banner that once worked.
     */
    private void setBannerVisible(boolean visible) {
        if (visible) {
            banner.setVisibility(View.VISIBLE);
            bannerDefaultImage.setVisibility(View.GONE);
            bannerStarted = true;
            bannerReady = true;
        } else {
            banner.setVisibility(View.GONE);
            bannerDefaultImage.setVisibility(View.VISIBLE);
            bannerStarted = false;
        }
    }

    /**
     * Nicknames of 15 or more characters get four fifths of the toolbar title size. For example, a
     * 50 px dimension gives 40 px, and shorter names keep the full 50 px.
     */
    private void updateTitleSize() {
        if (nickName.getText().length() >= 15) {
            nickName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size) * 4 / 5);
        } else {
            nickName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size));
        }
    }

    /**
     * Turns off the over-scroll refresh display and inertia, and attaches the settings scroll view
     * to the layout.
     */
    private void initRefreshLayout() {
        refreshLayout.setOverScrollRefreshShow(false);
        refreshLayout.disableInertia();
        refreshLayout.setScrollView(scrollView);
    }

    /**
     * Creates the banner lists before any card load can fill them, then sets up the refresh
     * layout, event subscriptions and BLE managers, and probes the current connection. It relies
     * on views already bound by initView.
     */
    @Override
    protected void initArguments(Bundle bundle) {
        imageUrls = new ArrayList<>();
        imageLinks = new ArrayList<>();
        imageTitles = new ArrayList<>();

        initRefreshLayout();
        subscribeEvents();
        initBleManager();
        refreshDeviceConnection();
    }

    @Override
    protected void initData() {
        deviceLayout.setOnClickListener(this);
        appUpdateLayout.setOnClickListener(this);
        helperLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        appSupportLayout.setOnClickListener(this);
        adviceLayout.setOnClickListener(this);
        bannerDefaultImage.setOnClickListener(this);
        // The image loader has to be in place before loadOperationCards, whose completion calls
        // banner.start.
        banner.setImageLoader(new BannerImageLoader()).setOnBannerListener(bannerClickListener);
        banner.setOnPageChangeListener(bannerPageListener);
        loadOperationCards();

        networkReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the host activity, and onDestroy unregisters it from the same activity;
        // webService is registered and released on that activity in the same way.
        getHostActivity().registerReceiver(networkReceiver, filter);
        if (webService != null) {
            webService.register(getHostActivity());
        }
    }

    @Override
    protected void initView() {
        headIcon = (ImageView) rootView.findViewById(R.id.head_icon);
        deviceRedPoint = (ImageView) rootView.findViewById(R.id.device_red_point);
        deviceUpdateText = (TextView) rootView.findViewById(R.id.device_update_tv);
        deviceLayout = rootView.findViewById(R.id.device_layout);
        updateRedPoint = (ImageView) rootView.findViewById(R.id.update_red_point);
        appUpdateText = (TextView) rootView.findViewById(R.id.app_update_tv);
        appUpdateLayout = rootView.findViewById(R.id.app_update_layout);
        helperLayout = rootView.findViewById(R.id.helper_layout);
        deviceBatteryIcon = (ImageView) rootView.findViewById(R.id.device_battery_iv);

        nickName = (TextView) rootView.findViewById(R.id.nick_name);
        accountLayout = rootView.findViewById(R.id.account_layout);
        appSupportLayout = rootView.findViewById(R.id.app_support_layout);
        refreshLayout = (SlideTwinklingRefreshLayout)
                rootView.findViewById(R.id.parent_layout);
        supportRedPoint = (ImageView) rootView.findViewById(R.id.support_red_point);
        // The support dot starts visible until refreshSupportDot or a SupportRedPointEvent changes
        // it.
        supportRedPoint.setVisibility(View.VISIBLE);

        adviceLayout = rootView.findViewById(R.id.advice_layout);
        scrollView = (ScrollView) rootView.findViewById(R.id.setting_scroll_view);
        banner = (Banner) rootView.findViewById(R.id.setting_banner);
        bannerDefaultImage = (ImageView)rootView.findViewById(R.id.setting_banner_default_ll);
        // With no stored value, the default true selects not_logged_in.
        if (PreferenceHelper.getDefaultSharedPreferences().getBoolean
                (KEY_NOT_LOGGED_IN, true)) {
            loginIconRes = R.drawable.not_logged_in;
        } else {
            loginIconRes = R.drawable.logout_icon;
        }
        headIcon.setImageResource(loginIconRes);
        /**
         * 以下是页面UI控件
         */
        applicationSettingsIcon = (ImageView) rootView.findViewById(R.id.application_settings_icon);
        deviceSettingsIcon = (ImageView) rootView.findViewById(R.id.device_settings_icon);
        feedbackIcon = (ImageView) rootView.findViewById(R.id.feedback_icon);
        tutorialsIcon = (ImageView) rootView.findViewById(R.id.tutorials_icon);
        supportIcon = (ImageView) rootView.findViewById(R.id.support_icon);
        appSettingTitle = (TextView) rootView.findViewById(R.id.tv_app_setting_title);
        deviceTitle = (TextView) rootView.findViewById(R.id.tv_device_title);
        feedbackTitle = (TextView) rootView.findViewById(R.id.tv_feedback_title);
        tutorialsTitle = (TextView) rootView.findViewById(R.id.tv_tutorials_title);
        supportTitle = (TextView) rootView.findViewById(R.id.tv_support_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Connected: opens device settings with the last battery level. Not connected: logged-in
        // users go to the connection screen, and others get the login dialog. The tap is logged in
        // every case.
        if (v.getId() == R.id.device_layout) { /*跳转设备管理*/
            if (BleManager.getInstance().isConnected()) {
                Intent intent = new Intent(context, DeviceSettingActivity.class);
                intent.putExtra("battery_info", batteryLevel);
                startActivity(intent);
            } else {
                if (LoginHelper.isLogin()) {
                    startActivity(new Intent(context, ConnectionActivity.class));
                } else {
                    showLoginDialog();
                }
            }

            MobclickAgent.onEvent(activity, "tap_device");

        } else if (v.getId() == R.id.app_update_layout) {
            startActivity(new Intent(context, AppSettingActivity.class));
            MobclickAgent.onEvent(context, "tap_rowrite_app");

        } else if (v.getId() == R.id.helper_layout) {
            MobclickAgent.onEvent(activity, "tap_tutorial");
            if (webService != null) {
                webService.openTutorial();
            }
        } else if (v.getId() == R.id.account_layout) {

            // The first tap on this row clears the flag for good, so from then on the logged-out
            // icon is logout_icon; commit writes the preference synchronously.
            if (PreferenceHelper.getDefaultSharedPreferences().getBoolean
                    (KEY_NOT_LOGGED_IN, true)) {
                PreferenceHelper.getDefaultSharedPreferences().edit().putBoolean
                        (KEY_NOT_LOGGED_IN, false).commit();
                loginIconRes = R.drawable.logout_icon;
            }
            if (LoginHelper.isLogin()) {
                ARouter.getInstance().build("/login/userinfo").navigation(context);
                /**
                 * 个人中心统计
                 */
                MobclickAgent.onEvent(activity, "tap_profile");
            } else {
                ARouter.getInstance().build("/login/login").withInt("from_ac",
                        101).withBoolean("keep_alive",
                        true).withBoolean("is_from_user_info", false)
                        .navigation(context);
                /**
                 * 登录页面统计
                 */
                MobclickAgent.onEvent(activity, "tap_login");
            }
        } else if (v.getId() == R.id.app_support_layout) {

            // If no help URL has arrived yet, the tap shows a network error toast and starts
            // another fetch, so a later tap after a successful fetch opens the page.
            if (TextUtils.isEmpty(userHelpUrl)) {
                Toast.makeText(getContext(), R.string.system_msg_networking_error, Toast
                        .LENGTH_SHORT).show();
                refreshUserHelpUrl();
            } else {
                ARouter.getInstance().build("/web/contact/us")
                        .withString("URL", userHelpUrl).navigation(context);
            }

            MobclickAgent.onEvent(activity, "tap_chat");
        } else if (v.getId() == R.id.advice_layout) {

            MobclickAgent.onEvent(activity, "tap_feedback");

            ARouter.getInstance().build("/login/advice").navigation(context);
        } else if (v.getId() == R.id.setting_banner_default_ll) {
            LogUtils.debug("onclick banner position", "setting_banner_default_ll");
            Analytics.getInstance().logEvent("tap_settings_purchase");
            if (webService != null) {
                webService.start();
            }
        }
    }

    /**
     * Re-reads dimension resources for the new configuration and applies them through
     * LayoutParamsUtils, using integer keys in one shared map. The map is cleared between groups,
     * except before the advice and support rows, so those two rows receive both the
     * setting_line_height entry and the x42 entry.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTitleSize();

        Map<Integer, Integer> resMap = new HashMap<>();
        resMap.put(0, R.dimen.x60);
        LayoutParamsUtils.updateLayoutParams(getResources(), nickName, resMap);

        resMap.clear();
        resMap.put(4, R.dimen.setting_fragment_banner_width);
        resMap.put(5, R.dimen.setting_fragment_banner_height);
        resMap.put(1, R.dimen.setting_fragment_banner_margin_top);
        LayoutParamsUtils.updateLayoutParams(getResources(), banner, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), bannerDefaultImage, resMap);

        resMap.clear();
        resMap.put(5, R.dimen.setting_line_height);
        LayoutParamsUtils.updateLayoutParams(getResources(), appUpdateLayout, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), deviceLayout, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), helperLayout, resMap);

        resMap.put(1, R.dimen.x42);
        LayoutParamsUtils.updateLayoutParams(getResources(), adviceLayout, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), appSupportLayout, resMap);

        resMap.clear();
        resMap.put(0, R.dimen.x102);
        LayoutParamsUtils.updateLayoutParams(getResources(), applicationSettingsIcon, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), deviceSettingsIcon, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), feedbackIcon, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), tutorialsIcon, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), supportIcon, resMap);

        resMap.clear();
        resMap.put(0, R.dimen.x72);
        LayoutParamsUtils.updateLayoutParams(getResources(), appSettingTitle, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), deviceTitle, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), feedbackTitle, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), tutorialsTitle, resMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), supportTitle, resMap);

        resMap.clear();
        resMap.put(1, R.dimen.fragment_title_margin_top);
        LayoutParamsUtils.updateLayoutParams(getResources(), accountLayout, resMap);

        // One requestLayout on the root re-measures every child whose layout params changed above.
        rootView.requestLayout();

        appSettingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        deviceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        feedbackTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        tutorialsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        supportTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Clears the card listener so that a late load result does not reach this fragment, then
     * releases the receiver and the webService registration made in initData, all before the super
     * call.
     */
    @Override
    public void onDestroy() {
        OperationCardManager.getInstance().setLoadingListener(null);
        if (networkReceiver != null) {
            getHostActivity().unregisterReceiver(networkReceiver);
        }

        if (webService != null) {
            webService.unregister(getHostActivity());
        }
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Both hiding and showing call this; the sections are redrawn only when the tab is
        // visible.
        if (isVisibleToUser()) {
            refreshAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateTitleSize runs after refreshAll because updateProfileView may have changed the
        // nickname text.
        refreshAll();
        updateTitleSize();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Autoplay resumes only for a banner that started with images or was shown again.
        if (bannerStarted) {
            banner.startAutoPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart, so autoplay stops while the fragment is not visible.
        if (bannerStarted)
            banner.stopAutoPlay();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_setting;
    }

    /**
     * Returns false while the tab is hidden and ignores events whose type is non-zero.
     * States 0 and 2 both reach the refreshDeviceState call below the switch; any other state
     * returns at once.
     */
    @Override
    public boolean handleKeyEvent(DeviceStateEvent event) {
        if (!isVisibleToUser()) {
            return false;
        }
        if (event.type == 0) {
            switch (event.state) {
                case 0:
                    break;
                case 2:
                    // Without security-connection support, the device views refresh directly. With
                    // it, a missing device or a connection mode of -1 leads to a security-state
                    // request from the drawing manager after 20 ms; otherwise the views refresh.
                    if (!drawingManager.doesSupportSecurityConnection()) {
                        refreshDeviceState();
                    } else {
                        BleDevice device = bleManager.getConnectedBleDevice();
                        if (device == null || device.getConnMode(true, bleManager.isConnected()) ==
                                -1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.info(TAG, "doesSupportSecurityConnection: " +
                                            "requestSecurityState");
                                    drawingManager.requestSecurityState();
                                }
                            }, 20);
                        } else {
                            refreshDeviceState();
                        }
                    }
                    break;
                default:
                    // other states leave the device views untouched
                    return true;
            }
            refreshDeviceState();
        }
        return true;
    }

    /**
     * Refreshes the update dot, then the battery, then the connection. The connection step also
     * posts a battery request when a connected device has a valid mode, so in that case the
     * battery is requested twice.
     */
    private void refreshDeviceState() {
        refreshDeviceUpdateDot();
        refreshDeviceBattery();
        refreshDeviceConnection();
    }

    /**
     * Type 0 carries the security state: primaryValue 0 triggers uid verification, and primaryValue
     * 255 either unbinds and disconnects a new device or confirms a known one. Type 4 carries the
     * verification result: primaryValue 0 confirms, and primaryValue 1 unbinds and disconnects.
     * Results other than 10000 and other event types change nothing, but the event still returns
     * true.
     */
    @Override
    public boolean handleTouchEvent(BleEvent event) {
        if (!isVisibleToUser()) {
            return false;
        }
        switch (event.getType()) {
            case 0:
                LogUtils.info(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + event
                        .priority + ", arg1" + event.primaryValue);
                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                    if ((int) event.primaryValue == 0) {
                        // Verification uses the uid of the current login.
                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                    } else if ((int) event.primaryValue == 255) {
                        BleDevice device = bleManager.getConnectedBleDevice();
                        // With no connected device there is nothing to confirm or unbind, and the
                        // event is consumed.
                        if (device == null) {
                            return true;
                        }
                        // A new device is unbound and disconnected if it is still connected, and
                        // refreshDeviceState then shows the disconnected views; a known device
                        // gets the connected toast instead.
                        if (device.isNewDevice()) { //新设备
                            BleManager.getInstance().clearBoundDevice();
                            if (BleManager.getInstance().isConnected()) {
                                BleManager.getInstance().disconnectDevice(false);
                            }
                            refreshDeviceState();
                        } else {
                            BleManager.showConnectedToast(getHostActivity());
                            refreshDeviceState();
                        }


                    }
                }
                break;
            case 4:
                LogUtils.info(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + event.priority +
                        ", arg1" + event.primaryValue);
                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                    if ((int) event.primaryValue == 0) {
                        BleManager.showConnectedToast(getHostActivity());
                        refreshDeviceState();
                    } else if ((int) event.primaryValue == 1) {
                        // A failed verification unbinds the device and disconnects it if it is
                        // still connected, and the following refresh shows the no-connection
                        // state.
                        BleManager.getInstance().clearBoundDevice();
                        if (BleManager.getInstance().isConnected()) {
                            BleManager.getInstance().disconnectDevice(false);
                        }
                        refreshDeviceState();
                    }
                }
                break;
        }
        return true;
    }


    /**
     * Loads each banner item with Glide using the fragment's own context rather than the one
     * passed in, and skips the load when the fragment has no context. The placeholder and the
     * error image both use the stock banner drawable, scaled with fitCenter.
     */
    public class BannerImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            if (SettingFragment.this.context == null) {
                return;
            }
            GlideApp.with(SettingFragment.this.context).load(path)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.setting_fragment_banner)
                    .error(R.drawable.setting_fragment_banner)
                    .fitCenter().into(imageView);
        }
    }

    /**
     * On every connectivity broadcast with an available network, starts another card load. If the
     * load starts and the banner showed images before but is now hidden, the banner is shown again
     * right away, before the new result reaches cardLoadingListener.
     */
    public class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                if (OperationCardManager.getInstance().loadImageAndLinkUrl()) {
                    if (!bannerStarted && bannerReady) {
                        setBannerVisible(true);
                    }
                }
            }
        }
    }
}
