/*
 * Screen that either sets a device password or sends a new one, chosen by the launch_mode extra.
 * The complete button sends a bind or password-change request through the drawing manager when the
 * BLE link is up, and otherwise shows a disconnect toast. The outcome arrives later as a BleEvent
 * on the shared bus: a success finishes the screen with RESULT_OK, and any other result stops
 * loading and leaves the screen open. The title and tip texts all depend on launchMode.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtil;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;

import com.calnefen.rydrawing.ble.event.BleEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class DevPwdActivity extends DevPwdBaseActivity {

    public static final int MODE_SET_PASSWORD = 0;
    public static final int MODE_ENTER_PASSWORD = 1;
    private RyDrawingManager ryDrawingManager;

    /**
     * Defaults to MODE_SET_PASSWORD when the intent carries no launch_mode extra.
     */
    private int launchMode = MODE_SET_PASSWORD;

    /**
     * Kept in a field so the resume hooks can unregister it from the bus and add it back.
     */
    private Observable<BleEvent> deviceSubscription;

    private void handleDisconnect() {
        showDisconnectToast();
    }

    private void subscribeDeviceState() {
        deviceSubscription = LegacyRxBus.getInstance().register(BleEvent.class);
        // Both schedulers are the main thread, so accept can safely touch views and call finish.
        addDisposable(deviceSubscription.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent stateEvent) throws Exception {
                        // Types 1 and 10 are handled the same way except for the toast text.
                        // Success needs priority 10000 together with primaryValue 0. Anything else
                        // cancels the result and stops loading, leaving the screen open. Other
                        // types are ignored.
                        switch (stateEvent.getType()) {
                            case 1:
                                if (stateEvent.priority == ResultBase.DEFAULT_PRIORITY &&
                                        (int) stateEvent.primaryValue == 0) {
                                    setResult(RESULT_OK);
                                    // The button is disabled before finishing, so it cannot be
                                    // tapped again while the screen closes.
                                    nextButton.showContent();
                                    nextButton.setEnabled(false);
                                    ToastUtil.makeToastFromResource(DevPwdActivity.this,
                                            R.string.app_settings_private_mode_start, Toast.LENGTH_SHORT).show();
                                    finish();
                                }else{
                                    setResult(RESULT_CANCELED);
                                    // Only loading stops; the screen stays open so the user can
                                    // try again.
                                    stopLoading();
                                }
                                break;
                            case 10:
                                if (stateEvent.priority == ResultBase.DEFAULT_PRIORITY &&
                                        (int) stateEvent.primaryValue == 0) {
                                    setResult(RESULT_OK);
                                    nextButton.showContent();
                                    nextButton.setEnabled(false);
                                    ToastUtil.makeToastFromResource(DevPwdActivity.this,
                                            R.string.server_user_info_invalid_pwd_reset, Toast.LENGTH_SHORT).show();
                                    finish();
                                }else{
                                    setResult(RESULT_CANCELED);
                                    stopLoading();
                                }
                                break;
                        }
                    }
                }));
    }

    private boolean isDeviceConnected() {
        BleManager bleManager = BleManager.getInstance();
        return bleManager.isConnected();
    }

    @Override
    protected void setupViews() {
        // Read before super.setupViews() so that the title and tip getters already see the
        // intent's mode if the base class calls them there.
        launchMode = getIntent().getIntExtra("launch_mode",MODE_SET_PASSWORD);
        super.setupViews();
        // The drawing manager is fetched once here and reused for both request types in onClick.
        this.ryDrawingManager = BleManager.getInstance().getDrawingManager();
        findViewById(R.id.back_btn).setOnClickListener(this);
        nextButton.setContentText(R.string.common_complete);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);
        subscribeDeviceState();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Other views, such as the back button, are left to the base class's onClick.
        if (v.getId() == R.id.btn_next){
            String password = passwordInput.getOriginText();
            if(launchMode == MODE_SET_PASSWORD){
                if (isDeviceConnected()) {
                    // Sends the logged-in user's id together with the typed password; the reply
                    // comes back through subscribeDeviceState, which ends the loading state.
                    ryDrawingManager.requestBindDevice(LoginHelper.getUid(), password);
                    startLoading();
                }else{
                    // Nothing is sent while the link is down, and loading is never started.
                    handleDisconnect();
                }
            }else if(launchMode == MODE_ENTER_PASSWORD){
                if (isDeviceConnected()) {
                    ryDrawingManager.acknowledgeModifyPwd(password);
                    startLoading();
                }else{
                    handleDisconnect();
                }
            }
        }
    }

    @Override
    protected String getTitleText() {
        return launchMode == MODE_SET_PASSWORD
                ? getString(R.string.app_settings_private_mode_title2) :
                getString(R.string.app_settings_private_mode_start_title3);
    }

    @Override
    protected String getTips1Text() {
        return launchMode == MODE_SET_PASSWORD
                ? getString(R.string.login_view_pls_set_pwd) : getString(R.string.app_settings_private_mode_enter_new_password);
    }

    @Override
    protected String getTips2Text() {
        // In enter mode the second tip is blank.
        return launchMode == MODE_SET_PASSWORD
                ? getString(R.string.app_settings_private_mode_set_psd_tip) : "";
    }

    @Override
    protected void onResumeCheck() {
        // Unregisters the bus subject stored in deviceSubscription.
        LegacyRxBus.getInstance().unregister(BleEvent.class, deviceSubscription);
    }

    @Override
    protected void onResumeExtra() {
        // Adds the stored subject back to the bus under BleEvent.
        LegacyRxBus.getInstance().addSubject(BleEvent.class,deviceSubscription);
    }

    public static void start(Activity activity, int launchMode) {
        // Request code 0 is not negative, so the caller still receives the result.
        startForResult(activity, launchMode, 0);
    }

    public static void startForResult(Activity activity, int launchMode, int requestCode) {
        Intent intent = new Intent(activity, DevPwdActivity.class);
        intent.putExtra("launch_mode", launchMode);
        activity.startActivityForResult(intent, requestCode);
    }

    private void showDisconnectToast() {
        ToastUtil.makeToastFromResource(this, R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
    }
}
