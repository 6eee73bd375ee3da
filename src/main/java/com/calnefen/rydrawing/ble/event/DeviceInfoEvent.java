package com.calnefen.rydrawing.ble.event;

import app.data.model.ResultBase;

/**
 * Board version info from BleManager, posted on LegacyRxBus; priority is the result code.
 * deviceName is the board id cut to 13 characters, version the firmware version, hardwareVersion
 * the device type and protocolVersion the hardware revision. firmwareVersionCode is version as a
 * number ("1.2.3" gives 0x010203, 0 when it cannot be read), for the firmware update check.
 */
public class DeviceInfoEvent extends ResultBase {

    public String deviceName;

    public String version;

    public int hardwareVersion;

    public int protocolVersion;

    public int firmwareVersionCode;
}
