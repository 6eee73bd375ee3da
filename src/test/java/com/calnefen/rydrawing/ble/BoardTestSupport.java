package com.calnefen.rydrawing.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.ble.event.BatteryEvent;
import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.ClearSuccessEvent;
import com.calnefen.rydrawing.ble.event.DeviceEvent;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;
import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;
import com.calnefen.rydrawing.ble.event.StorageInfoEvent;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.data.model.LegacyRxBus;
import app.db.DbHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The board tests' world: a signed-in user with a database, the Bluetooth adapter on (it is off
 * under Robolectric), the stand-in board back out of its box, BleManager started as
 * NoteServiceImpl.init starts it, and the local servers.
 */
public final class BoardTestSupport {
    public static final String UID = "1001";

    private BoardTestSupport() {
    }

    public static void start() {
        com.calnefen.rydrawing.TestStatics.reset();
        Application app = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.setUserId(Long.valueOf(UID));
        user.setToken("token-" + UID);
        LoginHelper.setUserInfo(user);
        DbHelper.getInstance().initDatabase(app, "board-test.db");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RyDrawingManager.getInstance().resetBoard();
        // the board buses are app-wide: screens of earlier tests leave their subjects behind
        for (Class<?> event : new Class<?>[]{BleEvent.class, BatteryEvent.class, DeviceInfoEvent.class,
                StorageInfoEvent.class, DeviceSyncEvent.class, DeviceEvent.class, ClearSuccessEvent.class}) {
            LegacyRxBus.getInstance().unregisterAll(event);
        }
        BleManager.initialize(app);
        DfuUpdateManager.initialize(app);
        localserver.LocalServers.start();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects the board by its name, as the QR code path does. */
    public static void connect() {
        BleManager.getInstance().connectDeviceByName(RyDrawingManager.BOARD_NAME, 1000);
        idle(100);
    }

    /** Binds the connected board to this user with a password, as DevPwdActivity does. */
    public static void bindToUser(String password) {
        RyDrawingManager.getInstance().requestBindDevice(UID, password);
        idle(50);
    }

    /** The events of this type BleManager posts from now on. */
    public static <T> List<T> events(Class<T> type) {
        List<T> events = new ArrayList<>();
        LegacyRxBus.getInstance().<T>register(type).subscribe(events::add);
        return events;
    }

    public static <A extends Activity> ActivityController<A> start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        idle(50);
        return controller;
    }

    /** Ends a screen as the system does after it finished, so its subscriptions end too. */
    public static void close(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
        idle(10);
    }
}
