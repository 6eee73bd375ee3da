/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. See sdk.openapi.KwaiOpenAPI.
 */
package com.kwai.opensdk.sdk.constants;

/** The commands a request can carry, each with the Bundle key its parameters go under. */
public enum KwaiOpenSdkCmdEnum {
    CMD_SINGLE_VIDEO_EDIT("kwai_open_sdk_single_video_edit"),
    CMD_SINGLE_VIDEO_PUBLISH("kwai_open_sdk_single_video_publish"),
    CMD_SINGLE_VIDEO_CLIP("kwai_open_sdk_single_video_clip"),
    CMD_MULTI_MEDIA_CLIP("kwai_open_sdk_multi_media_clip");

    private final String bundleKey;

    KwaiOpenSdkCmdEnum(String bundleKey) {
        this.bundleKey = bundleKey;
    }

    public String getBundleKey() {
        return bundleKey;
    }
}
