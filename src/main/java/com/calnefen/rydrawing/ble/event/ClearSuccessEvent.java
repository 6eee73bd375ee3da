package com.calnefen.rydrawing.ble.event;

import app.data.model.ResultBase;

/**
 * Answer of the board to removing all its pages, posted by BleManager on LegacyRxBus; priority is
 * the result code.
 */
public class ClearSuccessEvent extends ResultBase {

    public int type;
}
