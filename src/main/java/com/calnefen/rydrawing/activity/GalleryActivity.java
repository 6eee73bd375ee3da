/*
 * Hosts a three-tab home screen whose tabs show lazily created gallery, shop and settings
 * fragments, and reacts to drawing-device events. onCreate builds the views and tabs, takes the
 * drawing manager from the BleManager singleton, subscribes to bus events and restores saved
 * fragments; onResume then selects the saved tab. Device state events and BLE callbacks are first
 * offered to every live fragment. If none consumes them, they drive the connect sequence: stop
 * scanning, request security state, verify the user ID, then fetch storage info or drop the bound
 * device. The fragments array, selectedIndex and galleryFragment are shared by tab switching,
 * event dispatch, back handling and state saving.
 */
package com.calnefen.rydrawing.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.base.BaseEventFragment;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.base.LifecycleHandler;
import com.calnefen.rydrawing.cloud.NoteCopyManager;
import com.calnefen.rydrawing.fragment.SettingFragment;
import com.calnefen.rydrawing.fragment.ShoppingFragment;
import com.calnefen.rydrawing.fragment.TouchInterceptFragment;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.home.gallery.GalleryFragment;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.CustomTabView;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.coverview.CoverView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.functions.Consumer;

import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;

import app.data.model.IntentHolder;
import app.data.model.LegacyRxBus;
import app.data.model.LinkItem;
import app.data.model.ResultBase;
import app.data.model.RxBus;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Route(path = "/note/gallery")
public class GalleryActivity extends BleBaseActivity implements CustomTabView.OnTabCheckListener, CoverView.CoverAnimationListener {

    private static final String TAG = "GalleryActivity";
    public static final String KEY_SELECT_TAB_INDEX = "select_tab_index";
    private static final String KEY_SELECT_INDEX = "select_index";
    /**
     * Window in milliseconds within which a second back press exits; onBackPressed compares it
     * against lastBackPressTime.
     */
    private static final int DOUBLE_BACK_INTERVAL = 2000;

    private FrameLayout container;
    private CustomTabView tabView;
    private View menuMaskLayout;

    /**
     * Index into fragments of the tab shown now: 0 gallery, 1 shop, 2 settings. It is saved under
     * KEY_SELECT_INDEX and read back in onRestoreInstanceState.
     */
    private int selectedIndex;

    private BleManager bleManager;

    /**
     * Slots are filled on first selection in onTabChecked or from saved state, so any entry may be
     * null until its tab has been shown; the dispatch loops skip null entries.
     */
    private BaseEventFragment[] fragments = new BaseEventFragment[3];

    /**
     * Same object as fragments[0], kept with its own type so that activity results can be
     * forwarded to it.
     */
    private GalleryFragment galleryFragment;

    private RyDrawingManager drawingManager;

    /**
     * Time of the last unconfirmed back press in epoch milliseconds; 0 means none, and every tab
     * change resets it to 0.
     */
    private long lastBackPressTime;

    /**
     * Set only when a double back press finishes the activity, so that onDestroy can tell that
     * exit apart from any other destruction.
     */
    private boolean exitRequested;

    /**
     * Tied to the activity through LifecycleHandler; it carries the delayed security state request
     * posted in subscribeEvents.
     */
    private Handler handler;

    public GalleryActivity() {
        handler = new LifecycleHandler(this);
    }

    /**
     * Asks the drawing manager for the device's storage info; it is the final step of each
     * successful connect path in subscribeEvents.
     */
    private void refreshDeviceStorage() {
        drawingManager.getDeviceStorageInfo();
    }

    /**
     * Returns null when the selected slot has not been created yet; onBackPressed checks for that
     * before using it.
     */
    private BaseFragment getCurrentFragment() {
        return fragments[selectedIndex];
    }

    private void initDrawingManager() {
        bleManager = BleManager.getInstance();
        drawingManager = bleManager.getDrawingManager();
    }

    /**
     * Builds one tab per fragment slot. selectedIndex is still 0 when this runs from onCreate,
     * because saved state is restored later and onResume then reselects the correct tab.
     */
    private void initTabs() {
        String[] pageTitle = {getString(R.string.notelist_home_homepage_name),
                getString(R.string.notelist_home_store_name),
                getString(R.string.notelist_home_me_name)
        };
        int[] normalIcon = {R.drawable.note_skin_tab_gallery_default, R.drawable.note_skin_tab_shopping_default,
                R.drawable.note_skin_tab_setting_default};
        int[] selectedIcon = {R.drawable.note_skin_tab_gallery_selected, R.drawable.note_skin_tab_shopping_selected,
                R.drawable.note_skin_tab_setting_selected};
        // The loop runs fragments.length times and indexes pageTitle, normalIcon and selectedIcon
        // with the same i, so all four arrays must stay the same length and in the same order.
        for (int i = 0; i < fragments.length; i++) {
            CustomTabView.TabItem item = new CustomTabView.TabItem()
                    .setText(pageTitle[i])
                    .setNormalTextColor(getResources().getColor(R.color.color_555555))
                    .setSelectedTextColor(getResources().getColor(R.color.color_000000))
                    .setNormalIconRes(normalIcon[i])
                    .setSelectedIconRes(selectedIcon[i]);
            tabView.addTab(item);
        }
        tabView.setCurrentItem(selectedIndex);
    }

    @SuppressLint("CheckResult")
    private void subscribeEvents() {
        // Tab taps come back to this activity through onTabChecked, and touches on the menu mask
        // are passed on to the current fragment.
        tabView.setOnTabCheckListener(this);
        menuMaskLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return dispatchMaskTouch(view, motionEvent);
            }
        });
        // Each subscription is bound to ActivityEvent.DESTROY, so it is disposed together with the
        // activity; its handlers run on the main thread.
        RxBus.getInstance().toObservable(DeviceStateEvent.class)
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceStateEvent>() {
                    @Override
                    public void accept(@NonNull DeviceStateEvent event) throws Exception {
                        // Events that arrive while the activity is not resumed are dropped, not
                        // queued for later.
                        if (!isResumed()) {
                            return;
                        }

                        // If any fragment claims the event, the activity's own connect handling
                        // below is skipped.
                        if (dispatchDeviceStateEvent(event)) {
                            return;
                        }

                        // On a state change (type 0) to state 2, scanning stops. The security state
                        // is then requested after a 10 ms delay on the lifecycle handler. For
                        // devices without security connection support, storage info is fetched at
                        // once instead.
                        if (event.type == 0 && event.state == 2) {
                            bleManager.stopScan();
                            if (drawingManager.doesSupportSecurityConnection()) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.info(TAG, "doesSupportSecurityConnection: requestSecurityState");
                                        drawingManager.requestSecurityState();
                                    }
                                }, 10);

                            } else {
                                LogUtils.info(TAG, "STATE_CONNECTED: Drawing service connected!");
                                refreshDeviceStorage();
                            }
                        }
                    }
                });


        // BLE callbacks arrive on the older bus. They get the same resumed check and
        // fragment-first dispatch as device state events.
        LegacyRxBus.getInstance().register(BleEvent.class)
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent event) throws Exception {
                        if (!isResumed()) {
                            return;
                        }

                        if (dispatchVerifyEvent(event)) {
                            return;
                        }
                        BleEvent bleEvent;
                        switch (event.getType()) {
                            // security state callback
                            case 0:
                                LogUtils.info(TAG, "EVENT_CALLBACK_SECURITY_STATE"
                                        + " resultCode = " + event.priority + ", arg1" + event.primaryValue);
                                // Only priority 10000 is acted on. Any other code and any other
                                // event type are ignored.
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    bleEvent = event;
                                    // primaryValue 0 leads to UID verification with the logged-in
                                    // user's UID. primaryValue 255 unbinds and disconnects a device
                                    // reported as new, or refreshes storage for an older one. With
                                    // no connected device, nothing happens.
                                    if ((int) bleEvent.primaryValue == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    } else if ((int) bleEvent.primaryValue == 255) {
                                        BleDevice device = bleManager.getConnectedBleDevice();
                                        if (device != null) {
                                            if (device.isNewDevice()) {
                                                bleManager.clearBoundDevice();
                                                // The binding is cleared before the connection
                                                // check, so the device is forgotten even when it has
                                                // already disconnected.
                                                if (bleManager.isConnected()) {
                                                    bleManager.disconnectDevice(false);
                                                }
                                            } else {
                                                refreshDeviceStorage();
                                            }

                                        }
                                    }
                                }

                                break;
                            // uid verification callback
                            case 4:
                                LogUtils.info(TAG, "EVENT_CALLBACK_VERIFY_UID"
                                        + " resultCode = " + event.priority + ", arg1" + event.primaryValue);
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    // primaryValue 0 refreshes storage. primaryValue 1 drops the
                                    // bound device and disconnects it if it is still connected.
                                    if ((int) event.primaryValue == 0) {
                                        refreshDeviceStorage();
                                    } else if ((int) event.primaryValue == 1) {
                                        bleManager.clearBoundDevice();
                                        if (bleManager.isConnected()) {
                                            bleManager.disconnectDevice(false);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });


        // The sticky observable also delivers a LinkItem that was posted before this subscription
        // existed. delay runs on RxJava's computation scheduler, so observeOn brings handling back
        // to the main thread after the 200 ms wait.
        RxBus.getInstance().toObservableSticky(LinkItem.class)
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .delay(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LinkItem>() {
                    @Override
                    public void accept(LinkItem linkItem) throws Exception {
                        LogUtils.debug(TAG, "StickyShareNoteEvent noteId = " + linkItem.noteId);
                        NoteCopyManager.requireInstance().handleCopyRequest(linkItem.sign, linkItem.noteId,
                                linkItem.oprNo);
                        // Removing the sticky event after handling keeps the same link from being
                        // copied again by a later sticky subscription, for example after the
                        // activity is recreated.
                        RxBus.getInstance().removeStickyEvent(LinkItem.class);
                    }
                });

    }

    /**
     * Reattaches fragments saved by onSaveInstanceState under the same keys. A key that was not
     * saved yields null, which leaves that slot to be created on first selection; galleryFragment
     * is pointed at the restored slot 0.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        LogUtils.debug(TAG, "initFragments: " + savedInstanceState);
        if (savedInstanceState != null) {
            fragments[0] = (BaseEventFragment) this.getSupportFragmentManager()
                    .getFragment(savedInstanceState, "GalleryMvpFragment");
            galleryFragment = (GalleryFragment) fragments[0];
            fragments[1] = (BaseEventFragment) this.getSupportFragmentManager()
                    .getFragment(savedInstanceState, "ShoppingFragment");
            fragments[2] = (BaseEventFragment) this.getSupportFragmentManager()
                    .getFragment(savedInstanceState, "SettingFragment");
        }
    }

    private void initViews() {
        container = findViewById(R.id.fl_container);
        tabView = findViewById(R.id.custom_tab_view);
        menuMaskLayout = findViewById(R.id.menu_mask_layout);
        initTabs();
    }

    /**
     * Uses |= rather than an early return, so every non-null fragment sees the event even after
     * another has consumed it. The result is true if at least one fragment returned true.
     */
    private boolean dispatchDeviceStateEvent(DeviceStateEvent event) {
        boolean res = false;
        for (BaseEventFragment fragment : fragments) {
            if (fragment != null) {
                res |= fragment.handleKeyEvent(event);
            }
        }
        return res;
    }

    /**
     * Same pattern as dispatchDeviceStateEvent, but it goes through each fragment's
     * handleTouchEvent.
     */
    private boolean dispatchVerifyEvent(BleEvent event) {
        boolean res = false;
        for (BaseEventFragment fragment : fragments) {
            if (fragment != null) {
                res |= fragment.handleTouchEvent(event);
            }
        }
        return res;
    }

    /**
     * Switches fragments and moves the tab highlight; used where code, not a tap, starts the
     * switch, such as in onResume and onNewIntent.
     */
    private void selectTab(int index){
        onTabChecked(index);
        tabView.setCurrentItem(index);
    }

    /**
     * Tabs are disabled while the cover animation runs and re-enabled once it has fully opened or
     * closed.
     */
    @Override
    public void onAnimationStarted() {
        tabView.setEnabled(false);
    }

    @Override
    public void onOpened() {
        tabView.setEnabled(true);
    }

    @Override
    public void onClosed() {
        tabView.setEnabled(true);
    }

    /**
     * Creates the fragment for index on first use, adds it to the container if it is not yet
     * added, then hides the previous tab's fragment and shows the new one. When index equals
     * selectedIndex, as on the first onResume, the same fragment is hidden and then shown again.
     */
    @Override
    public void onTabChecked(int index) {
        LogUtils.debug(TAG, "onTabSelected: " + index);

        // Resetting here means that the first back press after a tab change only shows the exit
        // toast.
        lastBackPressTime = 0;
        int preIndex = selectedIndex;
        Fragment fragment = fragments[index];
        if (fragment == null) {
            switch (index) {
                case 0:
                    // The intent flag is read only when the gallery fragment is first created, not
                    // on later selections.
                    boolean needShowDialog = getIntent().getBooleanExtra("n_s_d", false);
                    fragments[0] = GalleryFragment.newInstance(needShowDialog);
                    galleryFragment = (GalleryFragment) fragments[0];
                    break;
                case 1:
                    Analytics.getInstance().logEvent("tap_calnefen_mall");
                    fragments[1] = ShoppingFragment.newInstance();
                    break;
                case 2:
                    Analytics.getInstance().logEvent("tap_setting");
                    fragments[2] = SettingFragment.newInstance();
                    break;
                default:
                    break;
            }
            fragment = fragments[index];
        }
        // The transactions use commitAllowingStateLoss, so they are not rejected when they run
        // after the activity's state has been saved.
        if (!fragment.isAdded()) {
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, fragment)
                    .commitAllowingStateLoss();
        }

        // Horizontal dpi is read before and after the hide and show commits. Only when the two
        // readings differ is the switch reported, with both fragment class names and both
        // readings.
        final float preDpi = getResources().getDisplayMetrics().xdpi;
        getSupportFragmentManager()
                .beginTransaction()
                .hide(fragments[preIndex])
                .commitAllowingStateLoss();
        getSupportFragmentManager()
                .beginTransaction()
                .show(fragments[index])
                .commitAllowingStateLoss();
        final float dpi = getResources().getDisplayMetrics().xdpi;
        if (preDpi != dpi) {
            Analytics.getInstance().trackFragmentSwitch(
                    fragments[preIndex].getClass().getSimpleName(),
                    fragments[index].getClass().getSimpleName(),
                    preDpi,
                    dpi);
        }
        // Updated last, so that preIndex above still held the previous tab when it was hidden.
        selectedIndex = index;
    }

    /**
     * A mask touch goes only to the current fragment, and only if that fragment is a
     * TouchInterceptFragment. Otherwise false is returned, so the touch is not consumed.
     */
    public boolean dispatchMaskTouch(View view, MotionEvent motionEvent) {
        BaseFragment fragment = getCurrentFragment();
        if (fragment instanceof TouchInterceptFragment) {
            return ((TouchInterceptFragment) fragment).onTouchIntercept(view, motionEvent);
        }
        return false;
    }

    public void setMaskTransparent(boolean transparent) {
        final int resource = transparent ? R.color.half_transparent : R.color.transparent;
        menuMaskLayout.setBackgroundColor(getResources().getColor(resource));
    }

    public void setTabVisible(boolean visible) {
        tabView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The result is forwarded only once galleryFragment has been set by onTabChecked or
     * restoreFragments in this instance.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (galleryFragment != null) {
            galleryFragment.onSubActivityResult(resultCode, data);
        }

    }

    /**
     * Back is ignored while an ad shows or while the current fragment reports lazy loading.
     * Otherwise two presses within DOUBLE_BACK_INTERVAL exit. Example: a press at 10000 ms then
     * one at 11500 ms gives 1500 < 2000 and finishes, while a second press at 12500 ms gives 2500,
     * so the toast shows again and the window restarts from 12500. super.onBackPressed is not
     * called on any path.
     */
    @Override
    public void onBackPressed() {
        if(AdManager.isShowAd()) {
            return;
        }
        if (getCurrentFragment() != null && getCurrentFragment().isLazyLoad()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastBackPressTime < DOUBLE_BACK_INTERVAL) {
            // The flag is set before finish so that onDestroy runs the app-wide exit.
            exitRequested = true;
            finish();
        } else {
            lastBackPressTime = currentTimeMillis;
            ToastUtil.makeToastFromResource(this, R.string.notelist_double_click_exit_android, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-applies the tab bar height from its dimension resource, resolved against the new
     * configuration. The map pairs key 5 with that dimension for LayoutParamsUtils.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Map<Integer, Integer> map = new HashMap<>();
        map.put(5, R.dimen.gallery_activity_bottom_tabview_height);
        LayoutParamsUtils.updateLayoutParams(getResources(), tabView, map);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_gallery);
        // initViews must run before subscribeEvents, because that method attaches listeners to the
        // tabView and menuMaskLayout found here.
        initViews();
        initDrawingManager();
        subscribeEvents();
        restoreFragments(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.gallery_activity_bg);
    }

    @Override
    protected void onDestroy() {
        // Only a double back press sets the flag, so recreation and other finishes do not call
        // exitApp on the inherited appManager.
        if(exitRequested){
            appManager.exitApp();
        }
        super.onDestroy();
    }

    /**
     * A new intent brings the user back to the gallery tab and hands the intent to bus subscribers
     * wrapped in an IntentHolder.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        selectTab(0);
        RxBus.getInstance().post(new IntentHolder(intent));
    }

    /**
     * Runs after onCreate and before onResume, and onResume then reselects the tab read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedIndex = savedInstanceState.getInt(KEY_SELECT_INDEX);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtils.error(TAG, "is front " + this.isResumed());

        // Reselecting on every resume re-applies the hide and show for the current tab, including
        // the tab restored from saved state.
        selectTab(selectedIndex);
    }

    /**
     * The keys here must match those read in restoreFragments. Only fragments that have been
     * created are saved, together with the selected index.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (fragments[0] != null) {
            this.getSupportFragmentManager()
                    .putFragment(outState, "GalleryMvpFragment", fragments[0]);
        }
        if (fragments[1] != null) {
            this.getSupportFragmentManager()
                    .putFragment(outState, "ShoppingFragment", fragments[1]);
        }
        if (fragments[2] != null) {
            this.getSupportFragmentManager()
                    .putFragment(outState, "SettingFragment", fragments[2]);
        }

        outState.putInt(KEY_SELECT_INDEX, selectedIndex);

        super.onSaveInstanceState(outState);
    }
}
