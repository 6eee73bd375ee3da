/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;

/** Scan for boards; onBluetoothConnectionStateChange(previous adapter state, new adapter state). */
public interface IScanListener {
    void onBluetoothConnectionStateChange(int value, int state);

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onLeScanEnd();

    void onLeScanStart();
}
