/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.interfaces;

public interface IConnectionManager {

    /** Progress of one page transfer (syncPageData), in bytes of that page. */
    interface OnProgressChangeListener {
        void onProgressChange(int progress);

        void onProgressChange(int progress, int totalLength);

        void canceled();
    }
}
