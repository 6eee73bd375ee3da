/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.interfaces;

/**
 * Replies to the board commands. priority 10000 = success, except onGetPageDataResponse, where 0
 * is a good page. Work mode: 0 real time, 1 files sync. onGetPageSizeResponse comes with the
 * storage reply: the page the pen is on and the number of pages the board holds.
 */
public interface IDrawingBusinessListener {
    void onCancelSyncFileResponse(int priority, int result);

    void onChangeToSleepModeResponse(int priority);

    void onClearCurrentPageDataResponse(int priority, int result);

    void onCreateNewPageResponse(int priority, int result);

    void onDrawingWorkModeChange(int priority, int mode);

    void onFormatFlashResponse(int priority);

    void onGetBatteryInfoResponse(int priority, int percent, int isCharge);

    void onGetDataTransTypeResponse(int priority, int type);

    void onGetDeviceNameResponse(int priority, String name);

    void onGetDeviceVersionResponse(int priority, String deviceId, String deviceVersion, int deviceType, int hardwareRevision);

    void onGetDeviceWorkingModeResponse(int priority, int mode);

    void onGetPageDataResponse(int priority, byte[] bytes, int index, int pageTotalSize);

    void onGetPageSizeResponse(int priority, int index, int pageCount);

    void onGetStorageInfoResponse(int priority, int space, int freeSpace, int usedSpace);

    void onRemoveAllPageResponse(int priority);

    void onRemovePageResponse(int priority, int status);

    void onSetDeviceNameResponse(int priority, String name);

    void onSwitchDFUModeResponse(int priority);
}
