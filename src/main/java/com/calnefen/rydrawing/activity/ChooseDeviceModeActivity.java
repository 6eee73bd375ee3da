/*
 * Lets the user pick private or public connection mode for the drawing board, either while
 * connecting (LAUNCH_MODE_CONNECT) or from settings (LAUNCH_MODE_SETTINGS). connType is the option
 * selected on screen and prevConnType is the mode the device is taken to be in; in most paths Next
 * is enabled only while the two differ. When connecting, a passed-in name is first sent as the
 * nickname; in settings the device is asked for its security state. Replies come back as BleEvents
 * on LegacyRxBus: type 0 reports the current mode and type 7 confirms the nickname. Next opens a
 * password screen for a result, and a RESULT_OK records the new mode and finishes the activity.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.ble.event.BleEvent;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;

import com.calnefen.rydrawing.net.DeviceInfoApi;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.trello.rxlifecycle2.android.ActivityEvent;

public class ChooseDeviceModeActivity extends BleBaseActivity implements View.OnClickListener {
    private static final String TAG = "ChooseDeviceMode";

    /**
     * Bundle keys shared by the launch intent and saved instance state; only launch mode and
     * device name are read from the intent.
     */
    private static final String KEY_LAUNCH_MODE = "launch_mode";
    private static final String KEY_DEV_NAME = "dev_name";
    private static final String KEY_CONN_TYPE = "conn_type";
    private static final String KEY_PREV_CONN_TYPE = "prev_conn_type";
    private static final String KEY_BTN_ENABLE = "btn_enable";

    public static final int CONN_TYPE_PRIVATE = 0; // private connection mode.
    public static final int CONN_TYPE_PUBLIC = 1; // public connection mode.

    /**
     * Chosen by the caller through start or startWithDevName; it decides the Next label and which
     * checks onClick runs.
     */
    private static final int LAUNCH_MODE_SETTINGS = 0;
    private static final int LAUNCH_MODE_CONNECT = 1;

    /**
     * Request codes passed to the password screens and matched in onActivityResult to learn which
     * mode was confirmed.
     */
    public static final int REQUEST_CODE_PRIVATE_MODE = 100;
    public static final int REQUEST_CODE_PUBLIC_MODE = 101;
    private Observable<BleEvent> bleEventObservable;
    private int launchMode = LAUNCH_MODE_CONNECT;

    private LoadingButton2 nextButton;
    private View privateLayout;
    private View publicLayout;
    private View privateSelectView;
    private View publicSelectView;
    private String devName;
    private RyDrawingManager drawingManager;
    /**
     * -1 means nothing is selected yet; updateConnType ignores it and a Next click returns early.
     */
    private int connType = -1;
    /**
     * The mode the device is taken to be in, compared with connType to enable or disable Next.
     */
    private int prevConnType = -1;

    private void onDeviceDisconnected() {
        showDisconnectedToast();
    }

    private void initData(Bundle savedInstanceState) {
        this.drawingManager = BleManager.getInstance().getDrawingManager();

        // Restoring after recreation: initViews has already run, so updateConnType can redraw the
        // saved selection, and the saved enabled flag overrides the one updateConnType leaves.
        if (savedInstanceState != null) {
            launchMode = savedInstanceState.getInt(KEY_LAUNCH_MODE);
            connType = savedInstanceState.getInt(KEY_CONN_TYPE);
            prevConnType = savedInstanceState.getInt(KEY_PREV_CONN_TYPE);
            devName = savedInstanceState.getString(KEY_DEV_NAME);
            boolean btnEnable = savedInstanceState.getBoolean(KEY_BTN_ENABLE);

            updateConnType(connType);
            nextButton.setEnabled(btnEnable);
        } else {
            Intent intent = getIntent();
            launchMode = intent.getIntExtra(KEY_LAUNCH_MODE, LAUNCH_MODE_CONNECT);
            // When connecting, the device is taken to be in public mode until a type 0 event says
            // otherwise.
            if (launchMode == LAUNCH_MODE_CONNECT) {
                prevConnType = CONN_TYPE_PUBLIC;
                devName = intent.getStringExtra(KEY_DEV_NAME);
                // With no name passed in, no nickname request is sent, so no type 7 event follows
                // and Next stays disabled until the user picks an option.
                if (!TextUtils.isEmpty(devName)) {
                    if (isDeviceConnected()) {
                        drawingManager.requestSetNickName(devName);
                    } else {
                        onDeviceDisconnected();
                    }
                }
            } else {
                // In settings mode the device's current mode comes back as a type 0 event, which
                // fills in the selection.
                drawingManager.requestSecurityState();
            }
            nextButton.setContentText(R.string.login_view_next);
            nextButton.setEnabled(false);
        }
    }

    private void registerBleEvent() {
        this.bleEventObservable = LegacyRxBus.getInstance().register(BleEvent.class);

        this.addDisposable(this.bleEventObservable
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent bleEvent) throws Exception {
                        // Event types other than 0 and 7 are ignored.
                        switch (bleEvent.getType()) {
                            case 0:
                                if (bleEvent.priority == ResultBase.DEFAULT_PRIORITY) {
                                    // bleEvent.primaryValue is cast to int. Values other than 0 and
                                    // 255 are ignored. Next stays disabled because the selection
                                    // now matches the device's current mode.
                                    if (((int) bleEvent.primaryValue) == 0) {
                                        // private mode
                                        prevConnType = CONN_TYPE_PRIVATE;
                                        updateConnType(CONN_TYPE_PRIVATE);
                                        nextButton.setEnabled(false);
                                        nextButton.setContentText(R.string.login_view_next);
                                    } else if ((int) bleEvent.primaryValue == 255) {
                                        // public mode
                                        prevConnType = CONN_TYPE_PUBLIC;
                                        updateConnType(CONN_TYPE_PUBLIC);
                                        nextButton.setEnabled(false);
                                        nextButton.setContentText(R.string.login_view_next);
                                    }
                                }
                                break;
                            case 7:
                                // The nickname was accepted: public is selected and Next is
                                // enabled with the complete label; because prevConnType is public,
                                // a Next click then goes straight to the gallery.
                                if (bleEvent.priority == ResultBase.DEFAULT_PRIORITY) {
                                    prevConnType = CONN_TYPE_PUBLIC;
                                    updateConnType(CONN_TYPE_PUBLIC);
                                    nextButton.setEnabled(true);
                                    nextButton.setContentText(R.string.common_complete);

                                    BleDevice device = BleManager.getInstance().getConnectedBleDevice();
                                    if (device != null) {
                                        device.setNickname(devName);
                                    }

                                    // Called even when device is null; reportDeviceInfo returns
                                    // early in that case.
                                    reportDeviceInfo(device);
                                }
                                break;
                        }
                    }
                }));
    }

    private void initViews() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        privateLayout = findViewById(R.id.rl_private);
        privateLayout.setOnClickListener(this);
        publicLayout = findViewById(R.id.rl_public);
        publicLayout.setOnClickListener(this);
        privateSelectView = findViewById(R.id.iv_select_private);
        publicSelectView = findViewById(R.id.iv_select_public);
        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    private boolean isDeviceConnected() {
        return BleManager.getInstance().isConnected();
    }

    public static void start(Context context, int mode) {
        // An empty name puts no extra in the intent, so devName is null and no nickname request is
        // sent.
        startWithDevName(context, mode, "");
    }

    public static void startWithDevName(Context context, int mode, String devName) {
        Intent it = new Intent(context, ChooseDeviceModeActivity.class);
        it.putExtra(KEY_LAUNCH_MODE, mode);
        if (!TextUtils.isEmpty(devName)) {
            it.putExtra(KEY_DEV_NAME, devName);
        }
        context.startActivity(it);
    }

    private void reportDeviceInfo(BleDevice device) {
        if (device == null) {
            return;
        }

        // The firmware version is read from the drawing manager at the time of the report, not
        // cached.
        String firmwareVersion = BleManager.getInstance()
                .getDrawingManager()
                .getFirmwareVersion();

        // The request is bound to the activity until DESTROY; both the result code and any error
        // are only logged and change nothing on screen.
        DeviceInfoApi.getInstance().reportDeviceInfo(device.getName(), firmwareVersion)
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultData<String>>() {
                    @Override
                    public void accept(ResultData<String> resultData) throws Exception {
                        LogUtils.info(TAG, "reportDeviceInfo: errorCode = " + resultData.getErrorCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LogUtils.error(TAG, "reportDeviceInfo: error = " + throwable.getMessage());
                    }
                });
    }

    private void showDisconnectedToast() {
        ToastUtil.makeToastFromResource(this, R.string.write_board_state_did_disconnect,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks one option selected and shows its check icon while hiding the other. Example: mode 1
     * in connect mode gives the complete label, mode 1 in settings mode gives next, mode 0 always
     * gives next; a negative mode changes nothing.
     */
    private void updateConnType(int mode) {
        if (mode < CONN_TYPE_PRIVATE) {
            return;
        }

        boolean isPrivate = mode == CONN_TYPE_PRIVATE;

        connType = mode;

        privateLayout.setSelected(isPrivate);
        privateSelectView.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
        publicLayout.setSelected(!isPrivate);
        publicSelectView.setVisibility(isPrivate ? View.GONE : View.VISIBLE);

        int resId = R.string.login_view_next;
        if (launchMode == LAUNCH_MODE_CONNECT) {
            if (mode == CONN_TYPE_PUBLIC) {
                resId = R.string.common_complete;
            }
        }
        nextButton.setContentText(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled password screen leaves the selection and button
        // as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PRIVATE_MODE) {
                prevConnType = CONN_TYPE_PRIVATE;
                // Sends an analytics event naming the confirmed mode before the screen finishes.
                MobclickAgent.onEvent(this, "tap_card_private_mode");
                finish();
            } else if (requestCode == REQUEST_CODE_PUBLIC_MODE) {
                prevConnType = CONN_TYPE_PUBLIC;
                MobclickAgent.onEvent(this, "tap_card_public_mode");
                finish();
            }

            // Runs after finish was requested for the two known codes, and for any other request
            // code that returns RESULT_OK.
            nextButton.setEnabled(prevConnType == connType ? false : true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.rl_private) {
            if (launchMode == LAUNCH_MODE_CONNECT) {
                // Next is disabled when the device is already private. Both launch modes run the
                // same steps here.
                nextButton.setEnabled(prevConnType == CONN_TYPE_PRIVATE ? false : true);
                nextButton.setContentText(R.string.login_view_next);
                updateConnType(CONN_TYPE_PRIVATE);
            } else {
                nextButton.setEnabled(prevConnType == CONN_TYPE_PRIVATE ? false : true);
                nextButton.setContentText(R.string.login_view_next);
                updateConnType(CONN_TYPE_PRIVATE);
            }
        } else if (v.getId() == R.id.rl_public) {
            // In connect mode, choosing public keeps whatever enabled state Next already had, and
            // the label becomes complete.
            if (launchMode == LAUNCH_MODE_CONNECT) {
                nextButton.setContentText(R.string.common_complete);
                updateConnType(CONN_TYPE_PUBLIC);
            } else {
                // In settings mode, Next is disabled when the device is already public.
                nextButton.setEnabled(prevConnType == CONN_TYPE_PUBLIC ? false : true);
                nextButton.setContentText(R.string.login_view_next);
                updateConnType(CONN_TYPE_PUBLIC);
            }
        } else if (v.getId() == R.id.btn_next) {
            if (connType < CONN_TYPE_PRIVATE) {
                return;
            }

            if (launchMode == LAUNCH_MODE_CONNECT) {
                if (connType == CONN_TYPE_PRIVATE) {
                    if (isDeviceConnected()) {
                        // Switching to private goes through DevPwdActivity; its result arrives in
                        // onActivityResult under REQUEST_CODE_PRIVATE_MODE.
                        DevPwdActivity.startForResult(this, 0, REQUEST_CODE_PRIVATE_MODE);
                    } else {
                        onDeviceDisconnected();
                    }
                } else {
                    if (isDeviceConnected()) {
                        // The device is already public, so no password is needed: Next is disabled
                        // to stop a second launch and the gallery opens, while this activity stays
                        // open.
                        if (prevConnType == CONN_TYPE_PUBLIC) {
                            ToastUtil.makeToastFromResource(this, R.string.app_settings_public_mode_start,
                                    Toast.LENGTH_SHORT).show();
                            nextButton.setEnabled(false);
                            ConnectionActivity.startGalleryActivity(this, false, true);
                            MobclickAgent.onEvent(this, "tap_card_public_mode");
                        } else {
                            // Switching from private to public first requires password
                            // verification.
                            VerifyDevPwdActivity.startForResult(this, 2, REQUEST_CODE_PUBLIC_MODE);
                        }
                    } else {
                        onDeviceDisconnected();
                    }
                }
            } else {
                // In settings mode picking the current mode again only logs, even if Next was
                // enabled by a restored state.
                if (connType == prevConnType) {
                    LogUtils.error(TAG, "the connection type is the same as previous setting! " +
                            "mConnType = " + connType);
                    return;
                }

                if (connType == CONN_TYPE_PRIVATE) {
                    if (isDeviceConnected()) {
                        DevPwdActivity.startForResult(this, 0, REQUEST_CODE_PRIVATE_MODE);
                    } else {
                        onDeviceDisconnected();
                    }
                } else {
                    if (isDeviceConnected()) {
                        VerifyDevPwdActivity.startForResult(this, 2, REQUEST_CODE_PUBLIC_MODE);
                    } else {
                        onDeviceDisconnected();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_choose_dev_mode_activity);

        // initViews must run before initData, because initData touches nextButton and may call
        // updateConnType, which uses the views.
        initViews();
        initData(savedInstanceState);
        registerBleEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the selection, the known device mode and the button state so a recreated activity
        // can show the same screen.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LAUNCH_MODE, launchMode);
        outState.putInt(KEY_CONN_TYPE, connType);
        outState.putInt(KEY_PREV_CONN_TYPE, prevConnType);
        outState.putString(KEY_DEV_NAME, devName);
        outState.putBoolean(KEY_BTN_ENABLE, nextButton.isEnabled());
    }

    @Override
    protected void onResumeCheck() {
        // Removes this screen's observable from the bus under BleEvent.class; onResumeExtra adds
        // it back.
        LegacyRxBus.getInstance().unregister(BleEvent.class, bleEventObservable);
    }

    @Override
    protected void onResumeExtra() {
        LegacyRxBus.getInstance().addSubject(BleEvent.class, bleEventObservable);
    }

}
