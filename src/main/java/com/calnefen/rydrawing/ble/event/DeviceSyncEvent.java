package com.calnefen.rydrawing.ble.event;

/**
 * Board push event from BlePushEventListener, posted on LegacyRxBus. Type 1: sync, 2: new page,
 * 4: timeout disconnect, 6: page cleared during sync.
 */
public class DeviceSyncEvent {

    public int type;
}
