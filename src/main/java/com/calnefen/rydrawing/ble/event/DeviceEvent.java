package com.calnefen.rydrawing.ble.event;

import android.bluetooth.BluetoothDevice;

import app.data.model.ResultBase;

/**
 * Bluetooth scan event from BleManager, posted on LegacyRxBus. Action 1: scan started, 2: scan
 * ended, 3: device found (device, primaryValue = rssi, secondaryValue = scan record bytes), 4:
 * bluetooth state changed (state, primaryValue = value).
 */
public class DeviceEvent extends ResultBase {

    public final int action;

    public int state;

    public BluetoothDevice device;

    public DeviceEvent(int action) {
        this.action = action;
    }
}
