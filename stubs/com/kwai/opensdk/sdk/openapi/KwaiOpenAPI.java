/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. sendReq hands the media of a SingleVideoClip or
 * MultiMediaClip request to the first installed app of the request's platform array ("kwai_app" =
 * com.smile.gifmaker, "nebula_app" = com.kuaishou.nebula; Kuaishou when the array is unset) by an
 * Android intent: ACTION_SEND for one file, ACTION_SEND_MULTIPLE for several, as file Uris. It
 * answers true once the app was started. A failure answers false and goes to the listener as a
 * BaseResp, with the SDK's codes: -1010 the request is incomplete (or not a share request),
 * -1005 no Kuaishou app is installed (the market page then opens when the config asks for it);
 * -1 (this replacement's own) the app could not be started. What the user then does in Kuaishou
 * is not reported, as with the real SDK until Kuaishou calls back.
 */
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;
import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiMediaClip;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoClip;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class KwaiOpenAPI implements IKwaiOpenAPI {
    private static final int ERR_START_FAILED = -1;
    private static final int ERR_NOT_INSTALLED = -1005;
    private static final int ERR_BAD_PARAMS = -1010;

    private final Context context;
    private final String sessionId = String.valueOf(System.currentTimeMillis());
    private OpenSdkConfig config = new OpenSdkConfig.Builder().build();
    private IKwaiAPIEventListener listener;

    public KwaiOpenAPI(Context context) {
        this.context = context;
    }

    @Override
    public String getOpenAPISessionId() {
        return sessionId;
    }

    @Override
    public void setOpenSdkConfig(OpenSdkConfig config) {
        this.config = config;
    }

    @Override
    public void addKwaiAPIEventListerer(IKwaiAPIEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeKwaiAPIEventListerer() {
        listener = null;
    }

    @Override
    public boolean sendReq(BaseReq req, Activity activity) {
        PostShareMediaInfo info;
        String type;
        if (req instanceof SingleVideoClip.Req) {
            info = ((SingleVideoClip.Req) req).mediaInfo;
            type = "video/*";
        } else if (req instanceof MultiMediaClip.Req) {
            info = ((MultiMediaClip.Req) req).mediaInfo;
            type = null;
        } else {
            info = null;
            type = null;
        }
        if (info == null || !req.checkArgs()) {
            notifyResp(req, null, ERR_BAD_PARAMS, "Please set correct req params");
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : info.mMultiMediaAssets) {
            uris.add(Uri.fromFile(new File(path)));
            if (req instanceof MultiMediaClip.Req) {
                type = mergeType(type, path);
            }
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String[] platforms = req.getPlatformArray();
        if (platforms == null || platforms.length == 0) {
            platforms = new String[]{"kwai_app"};
        }
        String platform = null;
        for (String candidate : platforms) {
            String pkg = packageOf(candidate);
            if (pkg != null) {
                intent.setPackage(pkg);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    platform = candidate;
                    break;
                }
            }
        }
        if (platform == null) {
            notifyResp(req, null, ERR_NOT_INSTALLED, "Please install latest kwai app");
            if (config.isGoToMargetAppNotInstall() && packageOf(platforms[0]) != null) {
                openMarket(activity, packageOf(platforms[0]));
            }
            return false;
        }
        if (config.isSetNewTaskFlag()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (config.isSetClearTaskFlag()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            notifyResp(req, platform, ERR_START_FAILED, e.toString());
            return false;
        }
        return true;
    }

    /** "image/*" or "video/*" when all paths so far are of that kind (by name), else any type. */
    private static String mergeType(String type, String path) {
        String guessed = URLConnection.guessContentTypeFromName(path);
        String kind = guessed == null ? "*/*" : guessed.substring(0, guessed.indexOf('/')) + "/*";
        return type == null || type.equals(kind) ? kind : "*/*";
    }

    private static String packageOf(String platform) {
        if ("kwai_app".equals(platform)) {
            return "com.smile.gifmaker";
        }
        if ("nebula_app".equals(platform)) {
            return "com.kuaishou.nebula";
        }
        return null;
    }

    private static void openMarket(Activity activity, String pkg) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (RuntimeException e) {
            // No app market either: nothing more to offer.
        }
    }

    private void notifyResp(BaseReq req, String platform, int code, String message) {
        if (listener == null) {
            return;
        }
        Resp resp = new Resp(req == null ? null : req.getCommand());
        resp.errorCode = code;
        resp.errorMsg = message;
        resp.transaction = req == null ? null : req.transaction;
        resp.platform = platform;
        listener.onRespResult(resp);
    }

    /** The answer sent for a request that failed here. */
    private static class Resp extends BaseResp {
        private final KwaiOpenSdkCmdEnum command;

        Resp(KwaiOpenSdkCmdEnum command) {
            this.command = command;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return command;
        }
    }
}
