package resolver;

import android.text.TextUtils;

/**
 * Names the activity of another app that a request goes to: an entry given relative to the app's
 * package ("share.ShareActivity" in "com.example" is "com.example.share.ShareActivity"); a full
 * class name stays as it is.
 */
public final class ComponentResolver {

    private ComponentResolver() {
    }

    public static String resolve(String packageName, String entry) {
        if (TextUtils.isEmpty(entry) || entry.startsWith(packageName + ".")) {
            return entry;
        }
        return packageName + "." + entry;
    }
}
