/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. See sdk.openapi.KwaiOpenAPI.
 */
package com.kwai.opensdk.sdk.model.base;

import android.os.Bundle;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

/** The answer to a request; KwaiOpenAPI lists the failure codes it reports. */
public abstract class BaseResp {
    private static final String KEY_ERROR_CODE = "kwai_resp_error_code";
    private static final String KEY_ERROR_MSG = "kwai_resp_error_msg";
    private static final String KEY_TRANSACTION = "kwai_resp_transaction";
    private static final String KEY_PLATFORM = "kwai_resp_platform";

    public int errorCode;
    public String errorMsg;
    public String transaction;
    /** The app that answered ("kwai_app" or "nebula_app"). */
    public String platform;

    public abstract boolean checkArgs();

    public abstract KwaiOpenSdkCmdEnum getCommand();

    public void fromBundle(Bundle bundle) {
        errorCode = bundle.getInt(KEY_ERROR_CODE);
        errorMsg = bundle.getString(KEY_ERROR_MSG);
        transaction = bundle.getString(KEY_TRANSACTION);
        platform = bundle.getString(KEY_PLATFORM);
    }
}
