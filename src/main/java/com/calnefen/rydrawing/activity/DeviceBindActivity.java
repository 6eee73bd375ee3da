/*
 * Runs a fixed sequence of commands against a connected drawing device so the logged-in user is
 * bound to it, and lets them then change the device's name and password before moving to the
 * connection page. Each command is a BindStep queued in a list. dispatchStep posts it to the
 * activity handler, and onMessage issues the matching drawingManager request. The device's reply
 * arrives as a BleEvent on the bus, and the subscriber then dispatches the next step. This chains
 * the requests strictly one at a time through the shared steps list and stepIndex until a done or
 * open-connection step ends the run.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.InputMethodLeakUtils;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import com.calnefen.rydrawing.utils.ByteLengthFilter;

import io.reactivex.functions.Consumer;

import com.calnefen.rydrawing.ble.event.BleEvent;

import com.calnefen.rydrawing.net.DeviceInfoApi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Back navigation is turned off: the back button is hidden and onBackPressed is empty, so the user
 * leaves only through the confirm button.
 */
public class DeviceBindActivity extends BleBaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceBindActivity";
    /**
     * Upper bound on the nickname. It is applied by the input filter on typed text and again, as a
     * character count, when a set-nickname step is sent.
     */
    private static final int MAX_NICKNAME_LENGTH = 18;
    public static final String EXTRA_ORIGINAL_BLE_NAME = "original_ble_name";
    public static final String EXTRA_PREV_NAME = "prev_name";
    public static final String EXTRA_PREV_PWD = "prev_pwd";
    public static final String EXTRA_IS_BIND = "is_bind";
    /**
     * Handler message codes, one per kind of BindStep. MSG_STEPS_DONE and MSG_OPEN_CONNECTION are
     * terminal steps that carry no data.
     */
    private static final int MSG_STEPS_DONE = 1000;
    private static final int MSG_SET_NICKNAME = 1001;
    private static final int MSG_BIND_DEVICE = 1002;
    private static final int MSG_MODIFY_PWD = 1003;
    private static final int MSG_ACK_MODIFY_PWD = 1004;
    private static final int MSG_OPEN_CONNECTION = 1005;

    private EditText nameInput;
    private PasswordInputView passwordInput;
    private LoadingButton2 confirmButton;

    private RyDrawingManager drawingManager;
    private Observable<BleEvent> securityEvents;
    /**
     * Pending commands shared by buildSteps, submitChanges, dispatchStep and the event subscriber.
     * They are cleared when a run finishes.
     */
    private List<BindStep> steps = new ArrayList<>();
    /**
     * Index of the next step to dispatch. Each dispatch passes the current value and then
     * post-increments it.
     */
    private int stepIndex;

    /**
     * Set once the device confirms a successful bind. It decides whether a password change is sent
     * as modify-and-acknowledge or as a fresh bind.
     */
    private boolean bound;
    private String deviceName;
    /**
     * Password the activity believes the device currently has. It is replaced as soon as a change
     * is queued, before the device replies.
     */
    private String password;

    private TextView defaultPwdTips;

    private ScrollView scrollView;
    private InputMethodManager inputMethodManager;

    @Override
    public void onBackPressed() {
        // do nothing;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_dev_bind_activity);
        // Must run before initViews, which reads deviceName and password to fill the inputs.
        readArguments((savedInstanceState));
        initViews();
        // The subscription is set up before any step is dispatched, so no device reply is missed.
        subscribeSecurityEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputMethodLeakUtils.fixInputMethodManagerLeak(this);
    }

    private void readArguments(Bundle savedInstanceState) {
        // Falls back to the app name when no BLE name is passed, so deviceName is never null for
        // defaultPassword or setSelection.
        deviceName = getIntent().getStringExtra(EXTRA_ORIGINAL_BLE_NAME);
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = getResources().getString(R.string.app_name);
        }
        password = defaultPassword();
        // Values saved by onSaveInstanceState override those derived from the intent, so a
        // recreated activity keeps the name, password and bound flag of the last run.
        if (savedInstanceState != null) {
            deviceName = savedInstanceState.getString(EXTRA_PREV_NAME, deviceName);
            password = savedInstanceState.getString(EXTRA_PREV_PWD, password);
            this.bound = savedInstanceState.getBoolean(EXTRA_IS_BIND, false);
        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void initViews() {
        scrollView = findViewById(R.id.sv_wrapper);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        scrollView.getWindowVisibleDisplayFrame(r);
                        int rootHeight = scrollView.getRootView().getHeight();
                        // Visible frame height is subtracted from root height to detect the soft
                        // keyboard. For example, root 1920 and visible 1100 give 820, which passes
                        // the 200 px threshold. The view scrolls to the bottom only while the
                        // password field holds input focus.
                        int keyboardHeight = rootHeight - r.height();
                        if (keyboardHeight > 200) {
                            if (inputMethodManager.isActive(passwordInput)) {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        }
                    }
                });
        findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
        defaultPwdTips = findViewById(R.id.default_pwd_tips);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setContentText(R.string.common_ok);
        nameInput = findViewById(R.id.et_dev_name);
        nameInput.setFilters(new InputFilter[]{
                new ByteLengthFilter(MAX_NICKNAME_LENGTH)
        });
        nameInput.setHint(R.string.app_settings_private_mode_set_new_psd);
        nameInput.setText(deviceName);
        nameInput.setSelection(deviceName.length());
        passwordInput = findViewById(R.id.piv_password);
        passwordInput.setOnFinishListener(new PasswordInputView.OnFinishListener() {
            @Override
            public void onFinish(PasswordInputView v) {
                // Confirm becomes enabled only once every password cell is filled.
                confirmButton.setEnabled(v.isFull());
            }
        });
        passwordInput.setPlainText(true);
        passwordInput.setOriginText(password);
        adjustTipsLayout();
    }

    private void subscribeSecurityEvents() {
        drawingManager = BleManager.getInstance().getDrawingManager();
        // rxbus
        securityEvents = LegacyRxBus.getInstance().register(BleEvent.class);
        // bindUntilEvent ends the subscription at DESTROY, so events delivered after the activity
        // is gone do not advance steps.
        securityEvents.subscribeOn(AndroidSchedulers.mainThread())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent event) throws Exception {
                        // 10000 is the success result code
                        switch (event.getType()) {
                            case 0: // security state
                                // A security state of 0 triggers UID verification. This case never
                                // advances the step chain.
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    int securityState = (int) event.primaryValue;
                                    if (securityState == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    }
                                } else {
                                    LogUtils.error(TAG,
                                            "EVENT_CALLBACK_SECURITY_STATE resultCode = " + event.priority);
                                }
                                break;

                            case 1: // bind device
                                if (event.priority == ResultBase.DEFAULT_PRIORITY
                                        && 0 == (int) event.primaryValue) {
                                    // Success requires both the default priority and a primary
                                    // value of 0. Any other result still advances to the next step
                                    // below, but bound stays unchanged.
                                    bound = true;
                                    LogUtils.info(TAG, "SecurityConnEvent: EVENT_CALLBACK_BIND_DEVICE SUCCESS");
                                    BleManager.getInstance().rebindConnectedDevice();
                                    BleDevice device = BleManager.getInstance().getConnectedBleDevice();
                                    if (null != device) {
                                        device.setConnMode(0);
                                    }
                                }
                                // Advances regardless of the outcome. With [BIND, NICKNAME, DONE],
                                // runSteps posts BIND and sets stepIndex to 1. This reply posts
                                // NICKNAME and sets it to 2, and the set-name reply posts DONE and
                                // sets it to 3.
                                dispatchStep(steps, stepIndex++);
                                break;

                            case 9: // modify password
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    LogUtils.info(TAG, "SecurityConnEvent: EVENT_CALLBACK_MODIFY_PWD SUCCESS");
                                }
                                dispatchStep(steps, stepIndex++);
                                break;

                            case 10: // acknowledge modified password
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    int code = (int) event.primaryValue;
                                    if (code == 0) {
                                        LogUtils.info(TAG, "SecurityConnEvent: EVENT_CALLBACK_ACK_MODIFY_PWD SUCCESS");
                                    }
                                }
                                dispatchStep(steps, stepIndex++);
                                break;

                            case 7: // set name
                                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                                    BleDevice device = BleManager.getInstance().getConnectedBleDevice();
                                    if (null != device) {
                                        // Records the full, untruncated deviceName on the device
                                        // object, even though the request may have sent only its
                                        // first 18 characters.
                                        device.setNickname(deviceName);
                                    }
                                }
                                dispatchStep(steps, stepIndex++);
                                break;

                            default:
                                break;
                        }
                    }
                });
        // Fire-and-forget: the result code or error message is only logged and does not affect the
        // binding steps.
        reportDeviceInfo();
        if (BleManager.getInstance().isConnected()) {
            // Binding starts automatically only when a device is already connected. Otherwise no
            // steps run until confirm is pressed.
            buildSteps();
            runSteps(steps);
        }
    }

    private void reportDeviceInfo() {
        BleDevice device = BleManager.getInstance().getConnectedBleDevice();
        if (null == device) {
            return;
        }
        String version = BleManager.getInstance().getDrawingManager().getFirmwareVersion();
        DeviceInfoApi.getInstance().reportDeviceInfo(device.getName(), version)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ResultData<String>>() {
                @Override
                public void accept(ResultData<String> rd) throws Exception {
                    LogUtils.info(TAG, "reportDeviceInfo: errorCode = " + rd.getErrorCode());
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    LogUtils.error(TAG, "reportDeviceInfo: error = " + throwable.getMessage());
                }
            });
    }

    private void buildSteps() {
        steps.clear();
        // bind the user to device
        steps.add(new BindStep(MSG_BIND_DEVICE, password));
        // set the device name
        steps.add(new BindStep(MSG_SET_NICKNAME, deviceName));
        // Dispatching this step runs the completion handling in onMessage, which requests the
        // security state and returns the UI to idle.
        steps.add(new BindStep(MSG_STEPS_DONE));
    }

    /**
     * Uses the last six characters of the device name as the default password. For example,
     * "Pen-AB12CD" (length 10) gives substring(4) = "AB12CD". Names shorter than six characters
     * give "123456".
     */
    private String defaultPassword() {
        int length = 0;
        if (null != deviceName) {
            length = deviceName.length();
        }
        if (length >= 6) {
            return deviceName.substring(length - 6);
        }
        return "123456";
    }

    private void submitChanges() {
        if (BleManager.getInstance().isConnected()) {
            steps.clear();
            String newName = nameInput.getText().toString();
            String newPwd = passwordInput.getOriginText();
            // A changed password on a bound device is sent as modify with the old password, then
            // acknowledge with the new one. On an unbound device it is sent as a bind with the new
            // password. For example, bound, "123456" changed to "654321", with the name unchanged
            // gives [MODIFY_PWD("123456"), ACK_MODIFY_PWD("654321"), OPEN_CONNECTION].
            if (!password.equals(newPwd)) {
                if (bound) {
                    steps.add(new BindStep(MSG_MODIFY_PWD, password));
                    steps.add(new BindStep(MSG_ACK_MODIFY_PWD, newPwd));
                } else {
                    steps.add(new BindStep(MSG_BIND_DEVICE, newPwd));
                }
                password = newPwd;
            }

            // An empty or unchanged name queues no nickname step.
            if (!TextUtils.isEmpty(newName) && !deviceName.equals(newName)) {
                deviceName = newName;
                steps.add(new BindStep(MSG_SET_NICKNAME, deviceName));
            }

            // With nothing to change, the connection page opens at once. Otherwise it opens only
            // after the device has replied to every queued step.
            if (ListUtils.isEmpty(steps)) {
                openConnectionPage();
            } else {
                // wait for operation done and open the connection page
                steps.add(new BindStep(MSG_OPEN_CONNECTION));
                runSteps(steps);
            }
        } else {
            // When disconnected, nothing is sent: the user is told and sent straight to the
            // connection page.
            Toast.makeText(this, R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
            openConnectionPage();
        }
    }

    private void openConnectionPage() {
        ConnectionActivity.startGalleryActivity(this, false, false);
    }

    /**
     * Resets the cursor and posts step 0, leaving stepIndex at 1. Later steps are posted only from
     * device replies in the event subscriber.
     */
    private void runSteps(List<BindStep> steps) {
        stepIndex = 0;
        // run the first step
        dispatchStep(steps, stepIndex++);
        setBusy();
    }

    private void dispatchStep(List<BindStep> steps, int index) {
        // Running past the end of the list posts MSG_STEPS_DONE directly. This finishes a run even
        // if the list lacks a terminal step.
        if (index >= ListUtils.sizeOf(steps)) {
            handler.sendEmptyMessage(MSG_STEPS_DONE);
        } else {
            BindStep step = steps.get(index);
            Message msg = handler.obtainMessage(step.what, step);
            // Each step is posted 100 ms later rather than run inline, so the request is issued
            // from the handler and not from inside the event callback.
            handler.sendMessageDelayed(msg, 100);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PREV_NAME, deviceName);
        outState.putString(EXTRA_PREV_PWD, password);
        outState.putBoolean(EXTRA_IS_BIND, bound);
    }

    private void adjustTipsLayout() {
        int horizontalMargin = 0;
        int linewidth = 0;
        // Chooses between two width and right-margin dimension pairs for the default-password tip,
        // depending on whether CommonUtils reports a Chinese locale.
        if (CommonUtils.isChinese()) {
            horizontalMargin = getResources().getDimensionPixelOffset(R.dimen.x85);
            linewidth = getResources().getDimensionPixelOffset(R.dimen.x251);
        } else {
            horizontalMargin = getResources().getDimensionPixelOffset(R.dimen.x10);
            linewidth = getResources().getDimensionPixelOffset(R.dimen.x366);
        }
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) defaultPwdTips.getLayoutParams();
        rlp.width = linewidth;
        rlp.rightMargin = horizontalMargin;
        defaultPwdTips.setLayoutParams(rlp);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            submitChanges();
        }
    }

    /**
     * While busy, the button shows its loading state and the password input is disabled. setIdle
     * reverses both.
     */
    protected void setBusy() {
        confirmButton.showLoading();
        passwordInput.setEnabled(false);
    }

    protected void setIdle() {
        confirmButton.showContent();
        passwordInput.setEnabled(true);
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            case MSG_MODIFY_PWD: {
                BindStep step = (BindStep) msg.obj;
                drawingManager.requestModifyPwd(step.data);
                break;
            }

            case MSG_ACK_MODIFY_PWD: {
                BindStep step = (BindStep) msg.obj;
                drawingManager.acknowledgeModifyPwd(step.data);
                break;
            }

            case MSG_BIND_DEVICE: {
                BindStep step = (BindStep) msg.obj;
                drawingManager.requestBindDevice(LoginHelper.getUid(), step.data);
                break;
            }

            case MSG_SET_NICKNAME: {
                BindStep step = (BindStep) msg.obj;
                String name = step.data;
                // Cuts names longer than 18 characters to the first 18. This covers names from the
                // intent or saved state that never passed the input filter; a 20-character name,
                // for example, is sent as its first 18.
                if (name.length() > MAX_NICKNAME_LENGTH) {
                    name = name.substring(0, MAX_NICKNAME_LENGTH);
                }
                drawingManager.requestSetNickName(name);
                break;
            }
            case MSG_OPEN_CONNECTION:
                // This step does not trigger a device request or a BleEvent, so nothing follows it
                // in the chain.
                openConnectionPage();
                break;
            case MSG_STEPS_DONE:
                // Requests the security state once a run finishes. A reply of state 0 then leads
                // the subscriber to request UID verification.
                drawingManager.requestSecurityState();
                stepIndex = 0;
                steps.clear();
                setIdle();
                break;
            default:
                break;
        }
    }

    /**
     * A queued command: what is the handler message code, and data is the password or nickname it
     * sends.
     */
    class BindStep {
        int what;
        String data;
        public BindStep(int what, String data) {
            this.what = what;
            this.data = data;
        }

        /**
         * Leaves data null. It is used only for steps whose handlers never read data.
         */
        public BindStep(int what) {
            this.what = what;
        }
    }
}
