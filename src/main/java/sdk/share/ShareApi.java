package sdk.share;

import android.app.Activity;
import android.text.TextUtils;
import com.bytedance.sdk.open.douyin.impl.b_2;
import channel.ShareChannel;
import handler.ShareHandler;
import sender.ShareSender;

public class ShareApi {
    private static ClientConfig config;

    /**
     * Needs a prior successful setConfig, because config is read without a check. All three
     * helpers get the same client key.
     */
    public static ShareHandler createHandler(Activity activity) {
        ShareSender shareSender = new ShareSender(activity, config.clientKey);
        ShareChannel shareChannel = new ShareChannel(activity, config.clientKey);
        ContactLauncher contactLauncher = new ContactLauncher(activity,
            config.clientKey);
        return new b_2(activity, shareSender, shareChannel,
            contactLauncher);
    }

    public static boolean setConfig(ClientConfig clientConfig) {
        // A null config or an empty key is rejected, and the previous config stays in place.
        if (clientConfig == null || TextUtils.isEmpty(clientConfig.clientKey)) {
            return false;
        }
        config = clientConfig;
        return true;
    }
}
