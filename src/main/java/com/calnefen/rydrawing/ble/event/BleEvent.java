package com.calnefen.rydrawing.ble.event;

import app.data.model.ResultBase;

/**
 * Result of a board security request, posted by BleManager on LegacyRxBus. The type names the
 * request: 0 security state, 1 bind device, 2 bind uid, 3 bind password, 4 verify uid, 5 verify
 * password, 6 unbind, 7 set nickname, 8 timeout disconnect, 9 modify password, 10 acknowledge
 * modify password. priority holds the board's result code (10000 = success), primaryValue the
 * result (an Integer).
 */
public class BleEvent extends ResultBase {

    private final int type;

    public BleEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
