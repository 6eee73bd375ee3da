package sdk.log;

import android.os.Bundle;

/**
 * Reads values from a request bundle that may be null.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    public static String getString(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getString(key);
    }
}
