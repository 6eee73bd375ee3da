/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.aweme.authorize;

import android.content.Context;

/**
 * The sign-in part handed to DouYinOpenApiImpl. It keeps nothing: the app never signs in through
 * Douyin.
 */
public class AuthImpl {

    public AuthImpl(Context context, String clientKey) {
    }
}
