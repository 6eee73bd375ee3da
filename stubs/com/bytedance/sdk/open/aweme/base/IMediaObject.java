/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

/** Media of a share (images or videos), written to and read from a Bundle by MediaContent.Builder. */
public interface IMediaObject {

    void serialize(Bundle bundle);

    void unserialize(Bundle bundle);
}
