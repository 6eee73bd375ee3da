/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

/** The media of a share request. */
public class MediaContent {

    public IMediaObject mMediaObject;

    /** Writes a MediaContent into a Bundle and reads it back. */
    public static class Builder {
        private static final String KEY_KIND = "_aweme_open_sdk_media_kind";
        private static final String KIND_IMAGE = "image";
        private static final String KIND_VIDEO = "video";

        /** The media's keys in a new Bundle: its kind and its paths (none when it has no media). */
        public static Bundle toBundle(MediaContent content) {
            Bundle bundle = new Bundle();
            if (content != null && content.mMediaObject != null) {
                bundle.putString(KEY_KIND,
                        content.mMediaObject instanceof VideoObject ? KIND_VIDEO : KIND_IMAGE);
                content.mMediaObject.serialize(bundle);
            }
            return bundle;
        }

        /** The MediaContent that toBundle wrote into the bundle; null when it holds none. */
        public static MediaContent fromBundle(Bundle bundle) {
            String kind = bundle.getString(KEY_KIND);
            IMediaObject media;
            if (KIND_IMAGE.equals(kind)) {
                media = new ImageObject();
            } else if (KIND_VIDEO.equals(kind)) {
                media = new VideoObject();
            } else {
                return null;
            }
            media.unserialize(bundle);
            MediaContent content = new MediaContent();
            content.mMediaObject = media;
            return content;
        }
    }
}
