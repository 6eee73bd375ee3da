/*
 * Asks the user for a drawing board's password and waits for the board's verdict. Each
 * showAtLocation resets the input, registers a BleEvent stream on LegacyRxBus, starts a 120-second
 * timeout and opens the keyboard. Confirm sends the typed text through the drawing manager and
 * locks the field. A type 5 event reaches onVerifyResult through VerifyResultCallback, which
 * either marks the popup verified and dismisses it or clears the field for a retry.
 * BoardConnectionController counts failures under mask 1 << 2 and returns a retry delay that
 * blocks new attempts. Every dismissal cancels the timeout, drops queued callbacks and unregisters
 * the stream before the caller's listener runs.
 */
package com.calnefen.rydrawing.widget.connection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.flexpai.DialogTracker;
import com.calnefen.flexpai.FlexpaiObserver;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.LoadingButton;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.popup.BasePopupWindow;

import io.reactivex.functions.Consumer;

import com.calnefen.rydrawing.ble.event.BleEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.calnefen.rydrawing.ble.BoardConnectionController;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PasswordPopupWindow extends BasePopupWindow implements FlexpaiObserver {
    private static final String TAG = "PasswordPopupWin";

    /**
     * Delay in ms before showKeyboardTask runs, used both after opening and after each wrong
     * password.
     */
    private static final int CHECK_DELAY_MS = 200;

    /**
     * Drawing manager taken from BleManager at construction; the confirm button sends the password
     * through it.
     */
    private RyDrawingManager boardManager;

    private View rootView;
    private TextView titleView;
    private TextView tipsView;
    private PasswordInputView passwordInput;
    private View cancelButton;
    private LoadingButton confirmButton;

    /**
     * Caller's listener, stored by the setOnDismissListener override and called last by the
     * internal dismiss listener installed in initViews.
     */
    private PopupWindow.OnDismissListener dismissListener;

    private InputMethodManager inputMethodManager;

    /**
     * Main-thread handler for every delayed step (keyboard, post-success dismiss, timeout);
     * onDismiss clears all of its pending callbacks so none run after the popup closes.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only by a result code of 0 and reset on each show; onTimeout checks it so a verified
     * popup is not closed with the time-limit toast, and isVerified exposes it after dismissal.
     */
    private boolean verified;

    /**
     * Pending 120-second timer; null before the first show or after disposeTimeout cancelled it.
     */
    private Disposable timeoutSubscription;

    /**
     * Replaced by createEventObservable on each show; unregisterEventListener removes whichever
     * reference is held at dismissal.
     */
    private Observable<BleEvent> eventObservable;

    /**
     * Kept in a field so the same runnable can be posted after opening and after each failure, and
     * is removed with the handler's other callbacks on dismiss.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            showSoftInput(passwordInput);
        }
    };

    /**
     * Holds the popup weakly, so the bus subscription does not keep a closed popup alive. Only type
     * 5 events with priority 10000 are forwarded. A null event.primaryValue would throw when
     * unboxed into onVerifyResult's int.
     */
    private static class VerifyResultCallback implements Consumer<BleEvent> {

        private WeakReference<PasswordPopupWindow> popupRef;

        public VerifyResultCallback(PasswordPopupWindow popupWindow) {
            this.popupRef = new WeakReference<>(popupWindow);
        }

        @Override
        public void accept(BleEvent event) throws Exception {
            if (event.getType() == 5) {
                LogUtils.info(TAG, "accept: EVENT_CALLBACK_VERIFY_PWD " + event.priority + ", " + event.primaryValue);
                if (event.priority == ResultBase.DEFAULT_PRIORITY) {
                    PasswordPopupWindow popupWindow = popupRef.get();
                    if (popupWindow != null) {
                        popupWindow.onVerifyResult((Integer) event.primaryValue);
                    }
                }
            }
        }
    }

    /**
     * Makes the popup focusable so the password field can take key input, fetches the drawing
     * manager and registers with DialogTracker.
     */
    public PasswordPopupWindow(Context context) {
        super(context);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
        initBoardManager();
        DialogTracker.addObserver(this);
    }

    /**
     * Prepares a fresh attempt: an empty, editable, focused field, with confirm disabled until the
     * field reports it is full.
     */
    private void resetInput() {
        passwordInput.setText("");
        passwordInput.setEnabled(true);
        passwordInput.requestFocus();
        confirmButton.setEnabled(false);
    }

    private void onDisconnected() {
        showDisconnectedToast();
    }

    private void showDisconnectedToast() {
        ToastUtil.makeToastFromResource(getContext(), R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Any earlier timer is disposed first, so repeated shows never leave two timers armed. After
     * 120 s the tick moves to the main thread and onTimeout is posted a further 100 ms later;
     * dismissal either disposes the timer or clears the posted runnable, whichever is pending.
     */
    private void startTimeout() {
        disposeTimeout();
        timeoutSubscription = Observable.timer(120L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onTimeout();
                            }
                        }, 100);
                    }
                });
    }

    /**
     * Code 0 is success: the popup dismisses 100 ms later and the failure count for mask 1 << 2 is
     * cleared. Any other code records one failure with the controller, which the confirm button
     * later consults through getRetryDelay. It then empties and unlocks the field, reopens the
     * keyboard after CHECK_DELAY_MS and shows a retype toast. Confirm stays disabled until the
     * field is filled again.
     */
    private void onVerifyResult(int errorCode) {

        if (errorCode == 0) {
            verified = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 100);
            BoardConnectionController.getInstance().clearFailures(1 << 2);
        } else {
            BoardConnectionController.getInstance().recordFailure(1 << 2);
            confirmButton.setEnabled(false);
            passwordInput.setText("");
            passwordInput.setEnabled(true);
            handler.postDelayed(showKeyboardTask, CHECK_DELAY_MS);
            ToastUtil.makeToastFromResource(getContext(), R.string.server_user_info_invalid_pwd_retype, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores the focusability that hideSoftInput cleared, focuses the field and forces the
     * keyboard open.
     */
    private void showSoftInput(EditText edView) {
        edView.setFocusable(true);
        edView.setFocusableInTouchMode(true);
        edView.requestFocus();
        edView.findFocus();
        inputMethodManager.showSoftInput(edView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Acts once per focus cycle: clearing focusable makes a second call, such as dismiss followed
     * by onDismiss, skip the work until showSoftInput restores it.
     */
    private void hideSoftInput(EditText edView) {
        if (edView.isFocusable()) {
            edView.setFocusable(false);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(edView.getWindowToken(), 0);
            }
        }
    }

    private void initBoardManager() {
        boardManager = BleManager.getInstance().getDrawingManager();
    }

    private boolean isBoardConnected() {
        return BleManager.getInstance().isConnected();
    }

    @Override
    protected void initViews() {
        rootView = getContentView().findViewById(R.id.root_view);

        titleView = getContentView().findViewById(R.id.title);
        tipsView = getContentView().findViewById(R.id.tv_tips);
        passwordInput = getContentView().findViewById(R.id.pv_pwd);
        // Confirm is enabled only when the field reports it is full; partial input leaves it
        // disabled.
        passwordInput.setOnFinishListener(new PasswordInputView.OnFinishListener() {
            @Override
            public void onFinish(PasswordInputView view) {
                confirmButton.setEnabled(view.isFull());
            }
        });
        cancelButton = getContentView().findViewById(R.id.cancel);
        confirmButton = getContentView().findViewById(R.id.confirm);
        confirmButton.setText(R.string.common_ok);
        confirmButton.setSelected(true);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Installed on the superclass directly because this class's setOnDismissListener only
        // stores the caller's listener; the cleanup below therefore always runs, and runs before
        // that listener.
        super.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                disposeTimeout();

                hideSoftInput(passwordInput);
                // Removes the keyboard task, the post-success dismiss and any queued onTimeout so
                // none of them fire after closing.
                handler.removeCallbacksAndMessages(null);
                unregisterEventListener();

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disconnected board only gets a toast. When connected, a positive retry delay
                // left by earlier failures rejects the attempt with a toast; otherwise the raw
                // text is sent and the field stays locked until onVerifyResult unlocks it on
                // failure or closes the popup on success.
                if (isBoardConnected()) {
                    long delay = BoardConnectionController.getInstance().getRetryDelay(1 << 2);
                    LogUtils.info(TAG, "onClick: delay = " + delay);
                    if (delay > 0) {
                        ToastUtil.makeToastFromResource(getContext(), R.string.server_user_info_invalid_pwd_retry, Toast.LENGTH_SHORT).show();
                    } else {
                        String pwd = passwordInput.getOriginText();
                        boardManager.requestVerifyPwd(pwd);
                        passwordInput.setEnabled(false);
                    }
                } else {
                    onDisconnected();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Hides the keyboard before the window goes away; the dismiss listener's own hideSoftInput
        // call is then skipped because focusable is already false.
        hideSoftInput(passwordInput);
        super.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_connect_board_password;
    }

    /**
     * Does nothing when no timer is held or it is already disposed; in that second case the field
     * keeps the old reference.
     */
    void disposeTimeout() {
        if (timeoutSubscription != null && !timeoutSubscription.isDisposed()) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
    }

    /**
     * Acts only while the popup is still showing and unverified, so a tick that lands after
     * success or dismissal is ignored.
     */
    private void onTimeout() {
        if (!verified && isShowing()) {
            ToastUtil.makeToastFromResource(getContext(), R.string.server_user_info_time_limitation_psd, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Reapplies the dimension resources for the new configuration to each child. One map is reused
     * and cleared between views, so each view gets only the keys put for it: the cancel button
     * gets a left margin and the confirm button a right margin, while both share width, height and
     * bottom margin.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Resources res = getContext().getResources();

        // Layout keys: 0 left, 1 top, 2 right, 3 bottom margin; 4 width, 5 height
        Map<Integer, Integer> dimenResIds = new HashMap<>();

        // Root view
        dimenResIds.put(4, R.dimen.note_dev_name_pop_width);
        dimenResIds.put(5, R.dimen.note_dev_name_pop_height);
        LayoutParamsUtils.updateLayoutParams(res, rootView, dimenResIds);

        // Title
        dimenResIds.clear();
        dimenResIds.put(1, R.dimen.note_dev_pwd_pop_title_top);
        LayoutParamsUtils.updateLayoutParams(res, titleView, dimenResIds);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_title_text_size));

        // Tips
        dimenResIds.clear();
        dimenResIds.put(1, R.dimen.note_dev_pwd_pop_tips_top);
        LayoutParamsUtils.updateLayoutParams(res, tipsView, dimenResIds);
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_tips_text_size));

        // Password
        dimenResIds.clear();
        dimenResIds.put(4, R.dimen.note_dev_pwd_pop_pwd_width);
        dimenResIds.put(5, R.dimen.note_dev_pwd_pop_pwd_height);
        dimenResIds.put(0, R.dimen.note_dev_pwd_pop_pwd_margin);
        dimenResIds.put(2, R.dimen.note_dev_pwd_pop_pwd_margin);
        dimenResIds.put(1, R.dimen.note_dev_pwd_pop_pwd_margin);
        dimenResIds.put(3, R.dimen.note_dev_pwd_pop_pwd_margin);
        LayoutParamsUtils.updateLayoutParams(res, passwordInput, dimenResIds);

        // The password view's inner drawing metrics are set separately, then requestLayout makes
        // it measure again.
        passwordInput.setUnderLineWidth(res.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_line_width));
        passwordInput.setUnderLineHeight(res.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_line_height));
        passwordInput.setContentHeight(res.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_content_height));
        passwordInput.setHorizontalGap(res.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_horizontal_gap));
        passwordInput.setPasswordWidth(res.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_dot_width));
        passwordInput.requestLayout();

        // Cancel
        dimenResIds.clear();
        dimenResIds.put(4, R.dimen.note_dev_pwd_pop_button_width);
        dimenResIds.put(5, R.dimen.note_dev_pwd_pop_button_height);
        dimenResIds.put(0, R.dimen.note_dev_pwd_pop_button_horizontal_margin);
        dimenResIds.put(3, R.dimen.note_dev_pwd_pop_button_bottom);
        LayoutParamsUtils.updateLayoutParams(res, cancelButton, dimenResIds);

        // Confirm
        dimenResIds.clear();
        dimenResIds.put(4, R.dimen.note_dev_pwd_pop_button_width);
        dimenResIds.put(5, R.dimen.note_dev_pwd_pop_button_height);
        dimenResIds.put(2, R.dimen.note_dev_pwd_pop_button_horizontal_margin);
        dimenResIds.put(3, R.dimen.note_dev_pwd_pop_button_bottom);
        LayoutParamsUtils.updateLayoutParams(res, confirmButton, dimenResIds);
    }

    protected void unregisterEventListener() {
        LegacyRxBus.getInstance().unregister(BleEvent.class, eventObservable);
    }

    /**
     * Adds the stream built by createEventObservable, so that method must run first, as it does in
     * showAtLocation.
     */
    protected void registerEventListener() {
        LegacyRxBus.getInstance().addSubject(BleEvent.class, eventObservable);
    }

    /**
     * Returns the unmasked typed text, the same value the confirm button sends.
     */
    public String getPassword() {
        return passwordInput.getOriginText();
    }

    public void onPasswordChanged(String password) {

    }

    /**
     * Stores the listener instead of installing it, so the internal listener from initViews stays
     * in place and forwards to this one.
     */
    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        verified = false;
        resetInput();
        createEventObservable();
        registerEventListener();
        startTimeout();
        handler.postDelayed(showKeyboardTask, CHECK_DELAY_MS);
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Each call builds a new stream and a main-thread subscription whose VerifyResultCallback
     * holds this popup weakly; the Disposable from subscribe is not kept, so teardown goes through
     * unregisterEventListener.
     */
    private void createEventObservable() {
        eventObservable = LegacyRxBus.getInstance().register(BleEvent.class);
        eventObservable.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VerifyResultCallback(this));
    }
}
