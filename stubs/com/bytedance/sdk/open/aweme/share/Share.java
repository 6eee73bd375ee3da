/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;

public class Share {

    /** A share to Douyin: the media and an optional hashtag. */
    public static class Request {
        public MediaContent mMediaContent;
        public String mHashTag;
    }
}
