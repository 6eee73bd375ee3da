/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

/** Videos to share, by file path. */
public class VideoObject implements IMediaObject {
    private static final String KEY_PATHS = "_aweme_open_sdk_video_paths";

    public ArrayList<String> mVideoPaths;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putStringArrayList(KEY_PATHS, mVideoPaths);
    }

    @Override
    public void unserialize(Bundle bundle) {
        mVideoPaths = bundle.getStringArrayList(KEY_PATHS);
    }
}
