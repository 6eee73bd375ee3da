package com.calnefen.rydrawing.ble.event;

import app.data.model.ResultBase;

/**
 * Board storage info from BleManager, posted on LegacyRxBus; priority is the result code. The
 * spaces are bytes of the board's flash (usedSpace: the stored pages); pageCount is the number of
 * pages the board holds, from the page-count reply that comes with the storage reply.
 */
public class StorageInfoEvent extends ResultBase {

    public int totalSpace;

    public int freeSpace;

    public int usedSpace;

    public int pageCount;
}
