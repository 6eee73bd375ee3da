/*
 * Reports the connected Bluetooth device to the login service once the device's description
 * arrives. reportDeviceInfo subscribes to DeviceInfoEvent on the bus and then asks the drawing
 * manager for the device description. The first event ends the subscription and passes the device
 * name and the event's version to the LoginService at the router path /login/service. Nothing
 * happens when no device is connected or the device has no address.
 */
package com.calnefen.rydrawing.utils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.ble.BleManager;

import app.data.model.LegacyRxBus;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import com.calnefen.rydrawing.component.LoginService;

public class DeviceReportUtils {
    public static void reportDeviceInfo(final ServletManager servletManager) {
        final BluetoothDevice device = BleManager.getInstance().getDrawingManager().getConnectedDevice();
        if (device != null) {
            final String deviceName = device.getName();
            final String bsn = device.getAddress();
            if (bsn != null) {
                final Observable<DeviceInfoEvent> observable = LegacyRxBus.getInstance()
                    .register(DeviceInfoEvent.class);
                // The subscription is in place before getDeviceDescInfo is called below, so a
                // reply published during that call is still received.
                observable
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<DeviceInfoEvent>() {
                        @Override
                        public void accept(@NonNull DeviceInfoEvent event) throws Exception {
                            try {
                                // Unregisters on the first event, so each reportDeviceInfo call
                                // leads to at most one login.
                                LegacyRxBus.getInstance().unregister(DeviceInfoEvent.class, observable);
                                if (event == null) {
                                    return;
                                }
                                LoginService service = (LoginService) ARouter.getInstance()
                                    .build("/login/service")
                                    .navigation();
                                // A missing service is skipped quietly. Exceptions in this block
                                // are logged here and never reach the error consumer.
                                if (service != null) {
                                    service.login(deviceName, event.version);
                                }
                            } catch (Exception e) {
                                Log.e("ReportUtils", e.getMessage());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            Log.e("ReportUtils", e.getMessage());
                        }
                    });
                BleManager.getInstance().getDrawingManager().getDeviceDescInfo();
            }
        }
    }
}
