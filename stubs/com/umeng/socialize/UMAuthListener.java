/*
 * Plain stand-in of the Umeng social login (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls. See UMShareAPI.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/** Outcome of a sign-in request (UMShareAPI), delivered on the main looper. */
public interface UMAuthListener {

    /** The action codes passed back: removing an authorization, fetching the user's profile. */
    int ACTION_DELETE = 1;
    int ACTION_GET_PROFILE = 2;

    void onStart(SHARE_MEDIA platform);

    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
