/*
 * Static helpers returning UTDevice identifiers for a Context; of the two legacy methods, the
 * callback one never calls its callback and the key lookup returns an empty string.
 */
package device.ids;

import android.content.Context;

public class DeviceIdUtils {
    /**
     * Get UTDID for the given context
     */
    public static String getUtdid(Context context) {
        return com.ta.utdid2.device.UTDevice.getUtdid(context);
    }

    @Deprecated
    public static String getDeviceId(Context context) {
        return com.ta.utdid2.device.UTDevice.getUtdidForUpdate(context);
    }

    @Deprecated
    public static void getLegacyIdWithCallback(String key, String appName, Context context, DeviceIdCallback callback) {
    }

    @Deprecated
    public static String getLegacyIdByKey(String key, String appName, Context context) {
        return "";
    }
}
