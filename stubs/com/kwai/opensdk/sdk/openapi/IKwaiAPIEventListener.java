/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. See sdk.openapi.KwaiOpenAPI.
 */
package com.kwai.opensdk.sdk.openapi;

import com.kwai.opensdk.sdk.model.base.BaseResp;

public interface IKwaiAPIEventListener {

    void onRespResult(BaseResp resp);
}
