/*
 * Compile-time constants describing this SDK's API version, build type and distribution channel.
 * The class is final and has only static fields.
 */
package sdk.share;

public final class SdkConfig {

    public static final int API_VERSION = 1;
    public static final String API_VERSION_NAME = "1.0";
    public static final boolean DEBUG = false;
    public static final String SDK_VERSION_NAME = "0.1.1.0";
    public static final String DOUYIN_PACKAGE = "com.bytedance.sdk.open.douyin";
    public static final String BUILD_TYPE = "release";
    public static final String CHANNEL = "chinaexternal";
    public static final String CHANNEL_NAME = "opensdk-china-external";
}
