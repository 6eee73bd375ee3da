package app.video.command;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The media of a video edit or publish request: the paths of the files, and whether the sender
 * has already checked them. Codec writes them into a request bundle and reads them back.
 */
public class VideoEditParams {

    public ArrayList<String> paths;

    public boolean preChecked;

    /** At least one path is given. */
    public boolean isValid() {
        return paths != null && !paths.isEmpty();
    }

    public boolean isPreChecked() {
        return preChecked;
    }

    public static final class Codec {

        private static final String KEY_PATHS = "videoEditParams.paths";
        private static final String KEY_PRE_CHECKED = "videoEditParams.preChecked";

        private Codec() {
        }

        public static Bundle write(VideoEditParams params) {
            Bundle bundle = new Bundle();
            if (params != null) {
                bundle.putStringArrayList(KEY_PATHS, params.paths);
                bundle.putBoolean(KEY_PRE_CHECKED, params.preChecked);
            }
            return bundle;
        }

        public static VideoEditParams read(Bundle bundle) {
            if (bundle == null || !bundle.containsKey(KEY_PATHS)) {
                return null;
            }
            VideoEditParams params = new VideoEditParams();
            params.paths = bundle.getStringArrayList(KEY_PATHS);
            params.preChecked = bundle.getBoolean(KEY_PRE_CHECKED);
            return params;
        }
    }
}
