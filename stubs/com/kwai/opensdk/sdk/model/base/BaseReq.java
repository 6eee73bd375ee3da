/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. See sdk.openapi.KwaiOpenAPI.
 */
package com.kwai.opensdk.sdk.model.base;

import android.os.Bundle;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

/** A request to the Kuaishou app. */
public abstract class BaseReq {
    private static final String KEY_TRANSACTION = "kwai_req_transaction";
    private static final String KEY_SESSION_ID = "kwai_req_session_id";
    private static final String KEY_THIRD_EXTRA_INFO = "kwai_req_third_extra_info";
    private static final String KEY_PLATFORMS = "kwai_req_platform_array";

    public String transaction;
    public String sessionId;
    public String thirdExtraInfo;
    private String[] platformArray;

    /** Whether the request is complete enough to send. */
    public abstract boolean checkArgs();

    public abstract KwaiOpenSdkCmdEnum getCommand();

    public abstract String getBundleKey();

    /** The apps to try, in order: "kwai_app" (Kuaishou), "nebula_app" (Kuaishou Lite). */
    public String[] getPlatformArray() {
        return platformArray;
    }

    public void setPlatformArray(String[] platformArray) {
        this.platformArray = platformArray;
    }

    public void toBundle(Bundle bundle) {
        bundle.putString(KEY_TRANSACTION, transaction);
        bundle.putString(KEY_SESSION_ID, sessionId);
        bundle.putString(KEY_THIRD_EXTRA_INFO, thirdExtraInfo);
        bundle.putStringArray(KEY_PLATFORMS, platformArray);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(KEY_TRANSACTION);
        sessionId = bundle.getString(KEY_SESSION_ID);
        thirdExtraInfo = bundle.getString(KEY_THIRD_EXTRA_INFO);
        platformArray = bundle.getStringArray(KEY_PLATFORMS);
    }
}
