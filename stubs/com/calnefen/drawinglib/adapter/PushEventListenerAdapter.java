/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.adapter;

/** Events the board pushes on its own (buttons, pages, power, storage); all empty here. */
public class PushEventListenerAdapter {
    public void onButtonAClick() {
    }

    public void onButtonBClick() {
    }

    public void onFormatFlashDone() {
    }

    public void onSavePageEvent(int index, int count) {
    }

    public void onClearPageEvent(int index) {
    }

    public void onStorageFullEvent() {
    }

    public void onStorageLowEvent(int type, int level, int size) {
    }

    public void onLowPowerEvent(int level) {
    }

    public void onCreateNewPageEvent(int index, int count) {
    }

    public void onNoteInfoPushEvent(int index, int type, Object info) {
    }

    public void onTimeOutDisconnected() {
    }
}
