package com.calnefen.rydrawing.ble.event;

import app.data.model.ResultBase;

/**
 * Board storage info from BleManager, posted on LegacyRxBus; priority is the result code.
 */
public class StorageInfoEvent extends ResultBase {

    public int totalSpace;

    public int freeSpace;

    public int usedSpace;
}
