/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.aweme.share;

import android.content.Context;

/**
 * The share part handed to DouYinOpenApiImpl. It keeps nothing: the share itself is one intent,
 * which DouYinOpenApiImpl sends.
 */
public class ShareImpl {

    public ShareImpl(Context context, String clientKey) {
    }
}
