/*
 * Keeps one static client configuration and builds handlers from it. setConfig stores the
 * configuration only when it is non-null with a non-empty key. createHandler joins an auth sender,
 * a share channel and a contact launcher, all given that key, into one API object for the
 * activity.
 */
package sdk.share;

import android.app.Activity;
import android.text.TextUtils;
import com.bytedance.sdk.open.douyin.impl.DouYinOpenApiImpl;
import com.bytedance.sdk.open.aweme.share.ShareImpl;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.aweme.authorize.AuthImpl;

public class ShareApi {
    private static ClientConfig config;

    /**
     * setConfig must succeed first, because while config is still null, reading config.clientKey
     * throws a NullPointerException.
     */
    public static DouYinOpenApi createHandler(Activity activity) {
        AuthImpl shareSender = new AuthImpl(activity, config.clientKey);
        ShareImpl shareChannel = new ShareImpl(activity, config.clientKey);
        ContactLauncher contactLauncher = new ContactLauncher(activity,
            config.clientKey);
        return new DouYinOpenApiImpl(activity, shareSender, shareChannel,
            contactLauncher);
    }

    public static boolean setConfig(ClientConfig clientConfig) {
        // A rejected config leaves any earlier stored one in place.
        if (clientConfig == null || TextUtils.isEmpty(clientConfig.clientKey)) {
            return false;
        }
        config = clientConfig;
        return true;
    }
}
