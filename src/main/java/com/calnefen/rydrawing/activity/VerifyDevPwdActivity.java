/*
 * Screen that checks the current device password before one of three actions chosen by the launch
 * mode: setting a new password, disconnecting, or turning on public mode. When next is tapped, it
 * asks BoardConnectionController for a retry delay for the mode's failure type. If no delay is
 * pending and the device is connected, it sends the password through the drawing manager. Results
 * arrive as BleEvent objects on LegacyRxBus, and subscribeConnectionEvents routes them to
 * onVerifySuccess or onVerifyFailed. Those handlers clear or record failures for the same type and
 * set the activity result. Set password, disconnect and public mode map to failure types 1, 3 and
 * 2.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.widget.ToastUtil;

import com.calnefen.rydrawing.ble.BoardConnectionController;
import io.reactivex.functions.Consumer;
import com.calnefen.rydrawing.ble.event.BleEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;

/**
 * 验证设备密码Activity
 * 使用场景：
 * 1. 设置设备密码
 * 2. 断开连接
 * 3. 开启公共模式
 */

public class VerifyDevPwdActivity extends DevPwdBaseActivity {

    public static final String TAG = "VerifyDevPwdActivity";

    /** 设置设备密码 */
    public static final int MODE_SET_PASSWORD = 0;
    /** 断开连接 */
    public static final int MODE_DISCONNECT = 1;
    /** 开启公共模式 */
    public static final int MODE_PUBLIC_MODE = 2;

    /**
     * Read from the intent in setupViews and defaulting to MODE_SET_PASSWORD; an unknown value
     * counts as type 1 in onVerifyFailed and getRetryDelay but sends nothing in submitPassword.
     */
    private int mode;
    /**
     * Bus observable created in subscribeConnectionEvents; the same instance is passed to
     * registerEvents and unregisterEvents, so it must be assigned before they use it.
     */
    private Observable<BleEvent> subscription;
    private RyDrawingManager drawingManager;

    /**
     * Separate from the base class's private handler; it holds the delayed disconnect task and is
     * cleared in finish.
     */
    private Handler handler = new Handler();

    /**
     * 验证失败的处理
     */
    protected void onVerifyFailed() {
        // The canceled result and the stopped spinner come first, so the controls are usable again
        // before the retry prompt.
        setResult(RESULT_CANCELED);
        stopLoading();

        // Uses the same mode-to-type mapping as getRetryDelay, so a recorded failure affects the
        // delay checked on the next tap; for example MODE_DISCONNECT records type 3.
        int type;
        switch (mode) {
            case MODE_SET_PASSWORD:
                type = 1;
                break;

            case MODE_DISCONNECT:
                type = 3;
                break;

            case MODE_PUBLIC_MODE:
                type = 2;
                break;

            default:
                type = 1;
                break;
        }

        // clear password input
        passwordInput.setText("");
        // Reopens the keyboard for retyping; showKeyboard also restores focusability if
        // hideKeyboard had cleared it.
        showKeyboard(passwordInput);
        BoardConnectionController.getInstance().recordFailure(type);
        ToastUtil.makeToastFromResource(this, R.string.server_user_info_invalid_pwd_retype,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * 验证成功的处理
     */
    protected void onVerifySuccess() {
        stopLoading();
        setResult(RESULT_OK);
        // Both controls stay disabled after success, so no second submission can start while the
        // screen moves on or closes.
        passwordInput.setEnabled(false);
        nextButton.setEnabled(false);

        switch (mode) {
            case MODE_SET_PASSWORD:
                // Opens the password-setting screen with argument 1, resets type 1 failures, and
                // closes this screen.
                DevPwdActivity.start(this, 1);
                BoardConnectionController.getInstance().clearFailures(1);
                finish();
                break;

            case MODE_DISCONNECT:
                ToastUtil.makeToastFromResource(this, R.string.board_settings_device_list_disconnect_tip1,
                        Toast.LENGTH_SHORT).show();
                BoardConnectionController.getInstance().clearFailures(3);

                // The disconnect and finish run 100 ms later, and the connection is rechecked at
                // that point; finish runs whether or not a disconnect was needed.
                Runnable disconnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isBleConnected()) {
                            BleManager.getInstance().disconnectDevice(true);
                        }
                        finish();
                    }
                };
                handler.postDelayed(disconnectRunnable, 100);
                break;

            case MODE_PUBLIC_MODE:
                ToastUtil.makeToastFromResource(this, R.string.app_settings_public_mode_start,
                        Toast.LENGTH_SHORT).show();
                BoardConnectionController.getInstance().clearFailures(2);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * get title text
     */
    @Override
    protected String getTitleText() {

        return getString(R.string.app_settings_private_mode_start_title1);
    }

    /**
     * get tips1 text
     */
    @Override
    protected String getTips1Text() {

        return getString(R.string.app_settings_private_mode_start);
    }

    /**
     * get tips2 text
     */
    @Override
    protected String getTips2Text() {
        return getString(R.string.app_settings_private_mode_enter_original_psd);
    }

    @Override
    protected void setupViews() {
        // Read before super.setupViews, and used below to pick the button label: common_complete
        // for MODE_DISCONNECT, login_view_next otherwise.
        mode = getIntent().getIntExtra(LAUNCH_MODE_KEY, MODE_SET_PASSWORD);

        super.setupViews();

        findViewById(R.id.back_btn).setOnClickListener(this);

        nextButton.setContentText(mode == MODE_DISCONNECT ? R.string.common_complete :
                R.string.login_view_next);
        // Starts disabled; the base class's finish listener enables it once the input is full.
        nextButton.setEnabled(false);

        setForgetVisible(true);
        // Also fetches drawingManager, which submitPassword needs.
        subscribeConnectionEvents();
    }

    @Override
    public void finish() {
        // Drops the pending disconnect task if the screen closes first, for example through back.
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }

    /**
     * 提交密码
     */
    protected void submitPassword(String password) {
        // Checked before startLoading, so a tap while disconnected only shows a toast and leaves
        // the controls enabled.
        if (!isBleConnected()) {
            showDisconnectedToast();
            return;
        }
        startLoading();
        switch (mode) {
            case MODE_SET_PASSWORD:
                drawingManager.requestModifyPwd(password);
                break;

            // Both modes send the same unbind request; they differ only in what onVerifySuccess
            // does with the result.
            case MODE_DISCONNECT:
            case MODE_PUBLIC_MODE:
                drawingManager.requestUnbindDevice(password);
                break;

            default:
                break;
        }
    }

    /**
     * 注册事件
     */
    @Override
    protected void registerEvents() {
        LegacyRxBus.getInstance().addSubject(BleEvent.class, subscription);
    }

    /**
     * 注销事件
     */
    @Override
    protected void unregisterEvents() {
        LegacyRxBus.getInstance().unregister(BleEvent.class, subscription);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Uses startActivityForResult with request code 0, so the caller still receives the RESULT_OK
     * or RESULT_CANCELED set by this screen.
     */
    public static void start(Activity activity, int mode) {
        startForResult(activity, mode, 0);
    }

    public static void startForResult(Activity activity, int mode, int requestCode) {
        Intent intent = new Intent(activity, VerifyDevPwdActivity.class);
        intent.putExtra(LAUNCH_MODE_KEY, mode);
        activity.startActivityForResult(intent, requestCode);
    }

    private void onDisconnected() {
        showDisconnectedToast();
    }

    private void showDisconnectedToast() {
        ToastUtil.makeToastFromResource(this, R.string.write_board_state_did_disconnect,
                Toast.LENGTH_SHORT).show();
    }

    private boolean isBleConnected() {
        return BleManager.getInstance().isConnected();
    }

    private void subscribeConnectionEvents() {
        drawingManager = BleManager.getInstance().getDrawingManager();
        subscription = LegacyRxBus.getInstance().toObservable(BleEvent.class);
        // Subscription and delivery both happen on the main thread, so the result handlers can
        // update views directly; the resulting disposable is passed to addDisposable.
        addDisposable(subscription.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent event) throws Exception {
                        // Types 5, 6 and 9 are handled identically, whichever request was sent.
                        // Only priority 10000 carries a result, and a primaryValue of 0 means the
                        // password was accepted.
                        switch (event.getType()) {
                            case 5:
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    int code = (int) event.primaryValue;
                                    if (code == 0) {
                                        onVerifySuccess();
                                    } else {
                                        onVerifyFailed();
                                    }
                                }
                                break;

                            case 6:
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    int code = (int) event.primaryValue;
                                    if (code == 0) {
                                        onVerifySuccess();
                                    } else {
                                        onVerifyFailed();
                                    }
                                }
                                break;

                            case 9:
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    int code = (int) event.primaryValue;
                                    if (code == 0) {
                                        onVerifySuccess();
                                    } else {
                                        onVerifyFailed();
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }));
    }

    /**
     * Same mode-to-type mapping as onVerifyFailed; a positive value from the controller means the
     * next attempt must wait.
     */
    private long getRetryDelay() {
        int type;
        switch (mode) {
            case MODE_SET_PASSWORD:
                type = 1;
                break;

            case MODE_DISCONNECT:
                type = 3;
                break;

            case MODE_PUBLIC_MODE:
                type = 2;
                break;

            default:
                type = 1;
                break;
        }

        return BoardConnectionController.getInstance().getRetryDelay(type);
    }

    @Override
    public void onClick(View v) {
        // Back and forget clicks are handled by the base class; only the next button is handled
        // here.
        super.onClick(v);
        if (v.getId() == R.id.btn_next) {
            String password = passwordInput.getOriginText();
            long delay = getRetryDelay();
            LogUtils.info("VerifyDevPwdActivity", "onClick: delay = " + delay);
            // While a delay is pending the password is not sent and only a retry toast appears;
            // once the delay is 0 or less, the password is submitted.
            if (delay > 0) {
                ToastUtil.makeToastFromResource(this, R.string.server_user_info_invalid_pwd_retry,
                        Toast.LENGTH_SHORT).show();
            } else {
                submitPassword(password);
            }
        }
    }
}
