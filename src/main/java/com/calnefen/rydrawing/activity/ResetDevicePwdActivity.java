/*
 * A board-password screen built on DevPwdBaseActivity: setupViews hides the forget link, relabels
 * the next button and subscribes to BleEvent on LegacyRxBus, and tapping next sends the signed-in
 * uid with the typed password to the connected board. The board's type-1 answer either closes the
 * screen with RESULT_OK or stops the loading and shows a not-owner toast. The bus subject is
 * detached and reattached through the two resume hooks.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtil;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * "Forgot the password": the user the board is bound to gives it a new password without the old
 * one, by binding the board to themselves again (requestBindDevice with their uid). The board
 * refuses anyone else; the answer comes as BleEvent type 1.
 */
public class ResetDevicePwdActivity extends DevPwdBaseActivity {

    private Observable<BleEvent> bindEvents;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ResetDevicePwdActivity.class));
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.board_reset_pwd_title);
    }

    @Override
    protected String getTips1Text() {
        return getString(R.string.board_reset_pwd_tips1);
    }

    @Override
    protected String getTips2Text() {
        return getString(R.string.board_reset_pwd_tips2);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        findViewById(R.id.back_btn).setOnClickListener(this);
        setForgetVisible(false);
        nextButton.setContentText(R.string.common_complete);
        nextButton.setEnabled(false);
        // The Observable is kept in a field so both resume hooks can detach and reattach this same
        // subject.
        bindEvents = LegacyRxBus.getInstance().register(BleEvent.class);
        addDisposable(bindEvents.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent event) throws Exception {
                        // Only type 1, the board's answer to the bind request, is handled; other
                        // BLE events are ignored here.
                        if (event.getType() != 1) {
                            return;
                        }
                        // Success needs both the default priority and a primary value of 0; any
                        // other value or priority is taken as a refusal.
                        if (event.priority == ResultBase.DEFAULT_PRIORITY && (int) event.primaryValue == 0) {
                            ToastUtil.makeToastFromResource(ResetDevicePwdActivity.this,
                                    R.string.board_reset_pwd_done, Toast.LENGTH_SHORT).show();
                            // RESULT_OK lets a caller that started this screen for a result know
                            // the password was reset.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Loading stops only on refusal; on success the screen finishes
                            // instead.
                            stopLoading();
                            ToastUtil.makeToastFromResource(ResetDevicePwdActivity.this,
                                    R.string.board_reset_pwd_not_owner, Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_next) {
            BleManager bleManager = BleManager.getInstance();
            // Without a connection nothing is sent and loading is not started, so nothing waits
            // for an answer that cannot come.
            if (bleManager.isConnected()) {
                startLoading();
                // Rebinds the board to the signed-in uid with the typed text as its new password;
                // the answer arrives later on the bus.
                bleManager.getDrawingManager().requestBindDevice(LoginHelper.getUid(),
                        passwordInput.getOriginText());
            } else {
                ToastUtil.makeToastFromResource(this, R.string.write_board_state_did_disconnect,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResumeCheck() {
        // Detaches this screen's subject from LegacyRxBus; onResumeExtra adds the same one back,
        // so events reach the subscriber made in setupViews again.
        LegacyRxBus.getInstance().unregister(BleEvent.class, bindEvents);
    }

    @Override
    protected void onResumeExtra() {
        LegacyRxBus.getInstance().addSubject(BleEvent.class, bindEvents);
    }
}
