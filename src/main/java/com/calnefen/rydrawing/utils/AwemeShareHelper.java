/*
 * Shares local media to the Douyin app through its open SDK. initialize must run before shareUris.
 * It keeps the application context and builds the share handler after registering the client key,
 * and shareUris needs both. shareUris turns each Uri into a path with getImagePath and passes the
 * list to shareToAweme. shareToAweme wraps the list in a Share.Request and returns the handler's
 * result.
 */
package com.calnefen.rydrawing.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.VideoObject;

import java.util.ArrayList;
import java.util.List;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.aweme.share.Share;
import sdk.share.ClientConfig;
import sdk.share.ShareApi;

public class AwemeShareHelper {
    private Context context;

    /**
     * Passed to ClientConfig in initialize, and ShareApi is configured with it before the handler
     * is created.
     */
    private String clientKey = "YOUR_CLIENT_KEY";
    private DouYinOpenApi shareCallback;

    private boolean shareToAweme(int shareType, ArrayList<String> imgPathList) {
        Share.Request req = new Share.Request();

        // Type 0 shares the paths as images with a fixed hashtag and type 1 shares them as videos.
        // Any other type sends a request with no media content.
        switch (shareType) {
            case 0:
                ImageObject shareImageObject = new ImageObject();
                shareImageObject.mImagePaths = imgPathList;
                MediaContent imageCallerInfo = new MediaContent();
                imageCallerInfo.mMediaObject = shareImageObject;
                req.mMediaContent = imageCallerInfo;
                req.mHashTag = "ss";
                break;

            case 1:
                VideoObject shareVideoObject = new VideoObject();
                shareVideoObject.mVideoPaths = imgPathList;

                MediaContent videoCallerInfo = new MediaContent();
                videoCallerInfo.mMediaObject = shareVideoObject;

                req.mMediaContent = videoCallerInfo;
                break;

            default:
                break;
        }

        return shareCallback.share(req);
    }

    public void initialize(Activity activity) {
        // The application context outlives the activity; getImagePath later queries the
        // ContentResolver through it.
        context = activity.getApplicationContext();

        ClientConfig config = new ClientConfig(clientKey);
        ShareApi.setConfig(config);

        shareCallback = ShareApi.createHandler(activity);
    }

    /**
     * Shares as videos: its one caller hands over the exported replay video. A URI that cannot be resolved adds a null path to the list.
     */
    public boolean shareUris(List<Uri> shareUris) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : shareUris) {
            paths.add(getImagePath(context, uri));
        }

        return shareToAweme(1, paths);
    }

    private String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        // A URI without a scheme is treated as a plain file path, the same as a file: URI.
        if (TextUtils.isEmpty(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        } else if ("http".equals(scheme)) {
            return uri.toString();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String path = "";
            // Asks the media provider for the DATA column, which holds the file path behind a
            // content URI.
            String[] filePathColumn = new String[]{MediaStore.Images.Media.DATA};

            Cursor cursor = null;
            try {
                cursor =
                    context.getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    // An empty result leaves path as the empty string, which sends control to the
                    // fallback below.
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }

                    cursor.close();
                }
            } catch (Exception e) {
                // ignore
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            // Fallback when the direct lookup gave nothing. The last path segment is taken as a
            // MediaStore image id: a segment "image:42" is cut to "42" and looked up by _ID among
            // external images.
            if (TextUtils.isEmpty(path)) {
                try {
                    ContentResolver cr = context.getContentResolver();

                    String mediaDocumentId = uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(mediaDocumentId) && mediaDocumentId.contains(":")) {
                        mediaDocumentId = mediaDocumentId.split(":")[1];
                    }

                    String[] args = new String[]{mediaDocumentId};

                    // If this cursor is null, moveToFirst throws and the catch below takes it, so
                    // path keeps its earlier value.
                    cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn,
                        MediaStore.Images.Media._ID + "= ?", args,
                        null);

                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                    cursor.close();
                } catch (Exception e) {
                    // ignore
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }

            // Can be the empty string when both lookups fail; any exception inside them is
            // swallowed.
            return path;
        }

        // Any other scheme, https included, yields null.
        return null;
    }

}
