/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.interfaces;

/** Live pen points in real-time mode: board coordinates, pressure (0 = pen up), time in ms. */
public interface IDrawingDataListener {
    void onDrawingDataChange(int x, int y, int pressure, long t);
}
