/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.interfaces;

/** Connection to the board. state: 0 disconnected, 1 connecting, 2 connected; detail 0 = no error. */
public interface IDrawingServiceConnectionListener {
    void onConnectDeviceByNameTimeout(String deviceName);

    void onDrawingServiceConnectError(int errorCode);

    void onDrawingServiceNotFoundError();

    void onDrawingServiceStateChange(int detail, int state);

    void onNoDeviceFoundByMacError(String mac);
}
