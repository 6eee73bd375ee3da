package app.video.command;

import android.text.TextUtils;

/**
 * Checks the media items of a video request.
 */
public final class ItemValidator {

    private ItemValidator() {
    }

    /** A path is valid when it names a file by an absolute path. */
    public static boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith("/");
    }
}
