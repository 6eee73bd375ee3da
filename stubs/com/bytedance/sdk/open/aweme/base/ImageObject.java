/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

/** Images to share, by file path. */
public class ImageObject implements IMediaObject {
    private static final String KEY_PATHS = "_aweme_open_sdk_image_paths";

    public ArrayList<String> mImagePaths;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putStringArrayList(KEY_PATHS, mImagePaths);
    }

    @Override
    public void unserialize(Bundle bundle) {
        mImagePaths = bundle.getStringArrayList(KEY_PATHS);
    }
}
