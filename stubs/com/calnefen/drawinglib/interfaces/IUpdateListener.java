/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;

/** Switch of the board into its firmware-update (DFU) mode. */
public interface IUpdateListener {
    void onStartChangeToDFUMode();

    void onDFUDeviceReady(BluetoothDevice device);

    void onEndChangeToDFUMode();

    void onError(int errorCode);
}
