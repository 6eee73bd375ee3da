package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.connection.PasswordPopupWindow;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import app.data.model.RxBus;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * The connection page: connects a board by the QR code on its back (ScanActivity) and shows the
 * board that is connected, with a button to disconnect it. Opened from the settings tab and the
 * gallery when no board is bound, and from the device settings to replace the bound board
 * ("is_rebind"), which stops the gallery from connecting the old board again meanwhile.
 *
 * After the scan: a board bound to this user, or a public board that is set up, ends the flow in
 * ScanActivity, which opens the gallery and closes this page by the broadcast
 * ACTION_CLOSE_CONNECTION_PAGE. A new board (dev_type 1) goes to DeviceBindActivity to be named and
 * given a password; a board bound to another user (dev_type 2) needs its password
 * (PasswordPopupWindow) before this user may use it. Disconnecting a board this user owns in
 * private mode needs its password too (VerifyDevPwdActivity, which unbinds it); the bound record
 * is then cleared.
 */
public class ConnectionActivity extends BleBaseActivity implements View.OnClickListener {

    public static final String EXTRA_IS_REBIND = "is_rebind";
    public static final String ACTION_CLOSE_CONNECTION_PAGE = "com.calnefen.close.connectionpage";

    static final int REQUEST_SCAN = 1;
    static final int REQUEST_DISCONNECT = 2;

    private TextView boardNameView;
    private View disconnectButton;
    private PasswordPopupWindow passwordPopup;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Opens the gallery on top of a cleared stack and closes the connection page.
     *
     * @param needScan       "n_s": the gallery scans for the bound board when none is connected
     * @param scanDisconnect "n_s_d": the gallery shows the new board's state at once (the
     *                       storage request of its connect button)
     */
    public static void startGalleryActivity(Context context, boolean needScan, boolean scanDisconnect) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("n_s", needScan);
        intent.putExtra("n_s_d", scanDisconnect);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        context.sendBroadcast(new Intent(ACTION_CLOSE_CONNECTION_PAGE).setPackage(context.getPackageName()));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_connection);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        boardNameView = findViewById(R.id.tv_board_name);
        disconnectButton = findViewById(R.id.btn_disconnect);
        disconnectButton.setOnClickListener(this);

        IntentFilter filter = new IntentFilter(ACTION_CLOSE_CONNECTION_PAGE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
        // the shown board follows the board's connection state
        RxBus.getInstance().toObservable(DeviceStateEvent.class)
                .compose(this.<DeviceStateEvent>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceStateEvent>() {
                    @Override
                    public void accept(DeviceStateEvent event) throws Exception {
                        showConnectedBoard();
                    }
                });
        if (getIntent().getBooleanExtra(EXTRA_IS_REBIND, false)) {
            // rebindConnectedDevice turns it back on once a board is bound
            BleManager.getInstance().setAutoConnect(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showConnectedBoard();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        if (getIntent().getBooleanExtra(EXTRA_IS_REBIND, false)) {
            BleManager.getInstance().setAutoConnect(true);
        }
        if (passwordPopup != null && passwordPopup.isShowing()) {
            passwordPopup.dismiss();
        }
        super.onDestroy();
    }

    private void showConnectedBoard() {
        BleDevice device = BleManager.getInstance().getConnectedBleDevice();
        if (device != null) {
            boardNameView.setText(getString(R.string.board_connection_current, device.getDisplayName()));
            boardNameView.setVisibility(View.VISIBLE);
            disconnectButton.setVisibility(View.VISIBLE);
        } else {
            boardNameView.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_scan) {
            startActivityForResult(new Intent(this, ScanActivity.class), REQUEST_SCAN);
            MobclickAgent.onEvent(this, "tap_scan_device");
        } else if (v.getId() == R.id.btn_disconnect) {
            disconnect();
        }
    }

    private void disconnect() {
        BleManager bleManager = BleManager.getInstance();
        BleDevice device = bleManager.getConnectedBleDevice();
        if (device == null) {
            showConnectedBoard();
            return;
        }
        if (device.isMasterMode()) {
            VerifyDevPwdActivity.startForResult(this, VerifyDevPwdActivity.MODE_DISCONNECT, REQUEST_DISCONNECT);
        } else {
            bleManager.disconnectDevice(true);
            bleManager.clearBoundDevice();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_DISCONNECT) {
            BleManager.getInstance().clearBoundDevice();
        } else if (requestCode == REQUEST_SCAN && data != null) {
            int deviceType = data.getIntExtra("dev_type", 0);
            BleDevice device = BleManager.getInstance().getConnectedBleDevice();
            if (device == null) {
                return;
            }
            if (deviceType == 1) {
                Intent intent = new Intent(this, DeviceBindActivity.class);
                intent.putExtra(DeviceBindActivity.EXTRA_ORIGINAL_BLE_NAME, device.getName());
                startActivity(intent);
            } else if (deviceType == 2) {
                showPasswordPopup();
            }
        }
    }

    /**
     * A board bound to another user: with its password this user may use it (BleManager marks the
     * board verified); without, it is disconnected.
     */
    private void showPasswordPopup() {
        passwordPopup = new PasswordPopupWindow(this);
        passwordPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BleManager bleManager = BleManager.getInstance();
                if (passwordPopup.isVerified()) {
                    BleManager.showConnectedToast(ConnectionActivity.this);
                    bleManager.rebindConnectedDevice();
                    startGalleryActivity(ConnectionActivity.this, false, true);
                } else if (bleManager.isConnected()) {
                    bleManager.disconnectDevice(false);
                }
            }
        });
        passwordPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
