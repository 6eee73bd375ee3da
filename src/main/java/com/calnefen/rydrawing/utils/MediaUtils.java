package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.kwai.opensdk.sdk.model.postshare.SingleVideoClip;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;

import java.io.File;
import java.util.Locale;

/**
 * Media helpers of the Kuaishou share.
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    /**
     * The clip to publish instead of the source video when a cover clip was chosen: the cover's
     * path when it is a readable video file Kuaishou can be handed (an API is there to send the
     * request), else null, and the source video is published.
     */
    public static String getCoverVideoPath(Context context, File coverFile, SingleVideoClip.Req req,
                                           IKwaiOpenAPI api) {
        if (context == null || api == null || req == null || coverFile == null
                || !coverFile.isFile() || !coverFile.canRead()) {
            return null;
        }
        String name = coverFile.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("video/") ? coverFile.getAbsolutePath() : null;
    }
}
