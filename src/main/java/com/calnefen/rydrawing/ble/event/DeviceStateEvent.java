package com.calnefen.rydrawing.ble.event;

import app.data.model.ResultBase;

/**
 * Board connection event from BleManager. Type 0: the connection state changed (state, detail;
 * state 2 = connected, 0 = disconnected), posted on RxBus. Type 1: connecting failed, with the
 * error code in priority, posted on LegacyRxBus.
 */
public class DeviceStateEvent extends ResultBase {

    public int type;

    public int state;

    public int detail;

    public DeviceStateEvent() {
    }

    public DeviceStateEvent(int type) {
        this.type = type;
    }
}
