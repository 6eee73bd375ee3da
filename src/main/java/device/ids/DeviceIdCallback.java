package device.ids;

/**
 * Receives a device id that is looked up asynchronously (DeviceIdUtils.getLegacyIdWithCallback).
 */
public interface DeviceIdCallback {
    void onDeviceIdReady(String deviceId);
}
