/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. See sdk.openapi.KwaiOpenAPI.
 */
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;
import com.kwai.opensdk.sdk.model.base.BaseReq;

public class SingleVideoClip {

    /** One video to open in Kuaishou's clip editor. */
    public static class Req extends BaseReq {
        public PostShareMediaInfo mediaInfo;

        /** Exactly one path, and it is a file. */
        @Override
        public boolean checkArgs() {
            return PostShareMediaInfo.hasFiles(mediaInfo, 1) && mediaInfo.mMultiMediaAssets.size() == 1;
        }

        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SINGLE_VIDEO_CLIP;
        }

        @Override
        public String getBundleKey() {
            return getCommand().getBundleKey();
        }
    }
}
