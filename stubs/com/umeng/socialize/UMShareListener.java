/*
 * Small replacement of the Umeng share SDK (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls. See ShareAction.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Outcome of a ShareAction, delivered on the main looper. */
public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
