/*
 * Plain stand-in of the Umeng social login (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls. It cannot sign anyone in: this build has no platform
 * SDK (WeChat, QQ, Facebook ...) to ask, so getPlatformInfo answers as Umeng does when sign-in
 * fails: onStart, then onError with action ACTION_GET_PROFILE and a Throwable carrying Umeng's code
 * 2002 (authorize failed). It never makes up a user. deleteOauth removes the stored authorization,
 * which here is none, and completes. Callbacks come on the main looper.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable(
                    "2002 authorize failed: sign-in through " + platform + " is not available in this build"));
        });
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onComplete(platform, UMAuthListener.ACTION_DELETE, null));
    }

    /** No sign-in screen is ever started, so no result belongs to this. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** No sign-in is ever pending, so there is nothing to keep. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** Holds nothing per activity, so there is nothing to release. */
    public void release() {
    }
}
