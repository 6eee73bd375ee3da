/*
 * Small replacement of the Douyin open SDK (com.bytedance.sdk.open), which no registry serves: not the
 * real SDK, only the members this app calls. share() hands the request's images or videos to the
 * Douyin app (package com.ss.android.ugc.aweme) by an Android intent: ACTION_SEND for one file,
 * ACTION_SEND_MULTIPLE for several, as file Uris, with the hashtag as "#tag" text. It answers true
 * once Douyin was started and false when the request has no media, a path is missing or not a
 * file, Douyin is not installed or cannot be started. What the user then does in Douyin is not
 * reported, as with the real SDK until Douyin calls back.
 */
package com.bytedance.sdk.open.douyin.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.sdk.open.aweme.authorize.AuthImpl;
import com.bytedance.sdk.open.aweme.base.IMediaObject;
import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.aweme.share.ShareImpl;
import com.bytedance.sdk.open.douyin.ShareToContactImpl;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DouYinOpenApiImpl implements DouYinOpenApi {
    private static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";

    private final Context context;

    public DouYinOpenApiImpl(Context context, AuthImpl authImpl, ShareImpl shareImpl,
                             ShareToContactImpl contactImpl) {
        this.context = context;
    }

    @Override
    public boolean share(Share.Request request) {
        if (request == null || request.mMediaContent == null) {
            return false;
        }
        IMediaObject media = request.mMediaContent.mMediaObject;
        List<String> paths;
        String type;
        if (media instanceof ImageObject) {
            paths = ((ImageObject) media).mImagePaths;
            type = "image/*";
        } else if (media instanceof VideoObject) {
            paths = ((VideoObject) media).mVideoPaths;
            type = "video/*";
        } else {
            return false;
        }
        if (paths == null || paths.isEmpty()) {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            if (path == null || !new File(path).isFile()) {
                return false;
            }
            uris.add(Uri.fromFile(new File(path)));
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
        intent.setPackage(DOUYIN_PACKAGE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (request.mHashTag != null && !request.mHashTag.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, "#" + request.mHashTag);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }
}
