package com.calnefen.rydrawing.ble.event;

import app.data.model.ResultBase;

/**
 * Board battery info from BleManager, posted on LegacyRxBus; priority is the result code, level
 * the charge in percent.
 */
public class BatteryEvent extends ResultBase {

    public int level;

    public boolean charging;
}
