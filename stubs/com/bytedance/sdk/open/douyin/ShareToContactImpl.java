/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. See douyin.impl.DouYinOpenApiImpl.
 */
package com.bytedance.sdk.open.douyin;

/**
 * The share-to-contact part handed to DouYinOpenApiImpl. The app's own share-to-contact launcher
 * (sdk.share.ContactLauncher) extends it; nothing of it is called.
 */
public class ShareToContactImpl {
}
