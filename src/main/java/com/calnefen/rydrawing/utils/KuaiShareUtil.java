/*
 * Sends share requests for one video or several media files through the Kwai open SDK. init must
 * be called first: it stores the context, initialises the auth API, creates the OpenAPI instance
 * that every share method reads, and applies its configuration. Content Uris are turned into file
 * paths through a MediaStore query before the paths go into a request. Each request carries a
 * session id from the API, a transaction tag and two fixed platform identifiers.
 */
package com.calnefen.rydrawing.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KuaiShareUtil {
    private static final String TAG = "KuaiShareUtil";
    private Context context;
    private com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI kwaiOpenApi;

    public void init(Context context) {
        this.context = context;
        com.kwai.auth.KwaiAuthAPI.init((Application) context.getApplicationContext());
        String APP_ID;
        kwaiOpenApi = new com.kwai.opensdk.sdk.openapi.KwaiOpenAPI(context);
        // configureApi reads kwaiOpenApi, so it must follow the assignment above.
        configureApi();
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The APP_ID meta-data value from the manifest is only logged here; a missing package
            // name is caught and printed.
            APP_ID = appInfo.metaData.getString("APP_ID");
            Log.i(TAG, "appId=" + APP_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void shareVideoPath(Activity activity, String srcFilePath) {
        LogUtils.info(TAG, "++++++srcFilePath:" + srcFilePath);
        File srcFile = new File(srcFilePath);
        // The path is wrapped as a File without checking that the file exists.
        shareSingleVideoFile(activity, srcFile);
    }

    public void shareSingleVideo(Activity activity, Uri videoUri) {
        String srcFilePath = getRealPathFromUri(activity.getApplicationContext(), videoUri);
        // A Uri with no resolvable file path ends the share here, with a log entry, before any
        // request is built.
        if (srcFilePath == null) {
            Log.e(TAG, "cannot resolve path for " + videoUri);
            return;
        }
        File srcFile = new File(srcFilePath);
        LogUtils.info(TAG, "++++++publishSingleVideo:" + srcFile.toString());
        shareSingleVideoFile(activity, srcFile);
    }

    public void shareMultiMediaUris(Activity activity, List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            // Paths are collected in the same order as the Uris, one entry per Uri.
            paths.add(getRealPathFromUri(activity.getApplicationContext(), uri));
        }
        // 分享多样化素材
        shareMultiMedia(activity, paths);
    }

    /**
     * 分享多样化资源
     */
    public void shareMultiMedia(Activity activity, ArrayList<String> filePathes) {
        com.kwai.opensdk.sdk.model.postshare.MultiMediaClip.Req req = new com.kwai.opensdk.sdk.model.postshare.MultiMediaClip.Req();
        // The session id comes from the OpenAPI instance, so init must have run; otherwise this
        // call fails on a null field.
        req.sessionId = kwaiOpenApi.getOpenAPISessionId();
        req.transaction = "MultiMediaClip";
        // 指定多图分享时使用的分享渠道。
        ArrayList<String> plaformList = new ArrayList<>(2);
        plaformList.add("kwai_app");
        plaformList.add("nebula_app");
        LogUtils.info(TAG, "++++++setPlatformArray:" + plaformList.toArray(new String[plaformList.size()]));
        req.setPlatformArray(plaformList.toArray(new String[plaformList.size()]));
        req.mediaInfo = new com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo();
        // The caller's list object itself is assigned to the request, so changes made to it before
        // sendReq also reach the request.
        req.mediaInfo.mMultiMediaAssets = filePathes;
        logPaths(filePathes);
        kwaiOpenApi.sendReq(req, activity);
    }

    /**
     * 分享单个小视频。
     */
    public void shareSingleVideoFile(Activity activity, File srcFile) {
        SharePayload srcSharePayload = new SharePayload(srcFile, null, false);
        // 分享小视频
        com.kwai.opensdk.sdk.model.postshare.SingleVideoClip.Req req = new com.kwai.opensdk.sdk.model.postshare.SingleVideoClip.Req();
        LogUtils.info(TAG, "++++++mKwaiOpenAPI:" + kwaiOpenApi);
        req.sessionId = kwaiOpenApi.getOpenAPISessionId();
        req.transaction = "SingleVideoClip";
        // 指定小视频分享时使用的分享渠道。
        ArrayList<String> plaformList = new ArrayList<>(2);
        plaformList.add("kwai_app");
        plaformList.add("nebula_app");

        LogUtils.info(TAG, "++++++setPlatformArray:" + plaformList.toArray(new String[plaformList.size()]));
        req.setPlatformArray(plaformList.toArray(new String[plaformList.size()]));

        req.mediaInfo = new com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo();
        // 分享小视频时，视频的相关信息。
        ArrayList<String> mediaList = new ArrayList<>();
        String videoPath = srcSharePayload.file.getAbsolutePath();
        // A cover video replaces the path only when the payload asks for a cover, the cover file
        // exists and MediaUtils returns a non-empty path; otherwise srcFile's absolute path is
        // sent.
        if (srcSharePayload.useCover && srcSharePayload.coverFile != null
                && srcSharePayload.coverFile.exists()) {
            String coverVideoPath = MediaUtils.getCoverVideoPath(context, srcSharePayload.coverFile, req, kwaiOpenApi);
            if (!TextUtils.isEmpty(coverVideoPath)) {
                videoPath = coverVideoPath;
            }
        }
        LogUtils.info(TAG, "++++++publishSingleVideo:" + videoPath);
        mediaList.add(videoPath);
        // The request carries exactly one asset, the chosen video path.
        req.mediaInfo.mMultiMediaAssets = mediaList;
        logPaths(mediaList);

        // Fallback is disabled for the single-video request, while shareMultiMedia leaves
        // mDisableFallback unset.
        req.mediaInfo.mDisableFallback = true;
        // Element 0 of both the platform array and the asset list exists because both were filled
        // above.
        LogUtils.info(TAG,
                "++++++req--->sessionId=" + req.sessionId
                        + ";transaction=" + req.transaction
                        + ",getPlatformArray=" + req.getPlatformArray()[0]
                        + ",mediaInfo=" + req.mediaInfo.mMultiMediaAssets.get(0)
                        + ",mDisableFallback=" + req.mediaInfo.mDisableFallback
                        + ",mTag=" + req.mediaInfo.mTag
                        + ",mExtraInfo=" + req.mediaInfo.mExtraInfo
                        + ",thirdExtraInfo=" + req.thirdExtraInfo);
        kwaiOpenApi.sendReq(req, activity);
    }

    /**
     * 设置回调监听
     */
    private void registerResponseListener() {
        kwaiOpenApi.addKwaiAPIEventListerer(new com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener() {
            @Override
            public void onRespResult(@NonNull com.kwai.opensdk.sdk.model.base.BaseResp resp) {
                Log.i(TAG, "resp=" + resp);
                if (resp != null) {
                    String logStr = "errorCode=" + resp.errorCode + ", errorMsg=" + resp.errorMsg;
                    logStr += ", cmd=" + resp.getCommand();
                    logStr += ", transaction=" + resp.transaction;
                    logStr += ", platform=" + resp.platform;
                    Log.i(TAG, logStr);
                } else {
                    Log.i(TAG, "CallBackResult: resp is null");
                }
            }
        });
    }

    /**
     * 生命周期内调用releaseApi释放资源
     */
    private void releaseApi() {
        kwaiOpenApi.removeKwaiAPIEventListerer();
    }

    /**
     * 配置快手 OpenAPI
     */
    private void configureApi() {
        // Builds the SDK configuration and applies it to kwaiOpenApi; because it dereferences that
        // field, it only works after init has created the instance.
        com.kwai.opensdk.sdk.model.base.OpenSdkConfig apiConfig = new com.kwai.opensdk.sdk.model.base.OpenSdkConfig.Builder().setGoToMargetAppNotInstall(true)
                .setGoToMargetAppVersionNotSupport(true)
                .setSetNewTaskFlag(true)
                .setSetClearTaskFlag(true)
                .setShowDefaultLoading(true)
                .build();
        kwaiOpenApi.setOpenSdkConfig(apiConfig);
    }

    private void logPaths(ArrayList<String> filePathes) {
        for (String path : filePathes) {
            // Logs each path at debug level; both share methods call this after setting the
            // assets.
            Log.d(TAG, "path is " + path);
        }
    }

    /**
     * 待分享的视频文件及可选的封面
     */
    class SharePayload {
        public File file;
        public File coverFile;
        public boolean useCover;

        public SharePayload(File file, File coverFile, boolean useCover) {
            this.file = file;
            this.coverFile = coverFile;
            this.useCover = useCover;
        }
    }

    /**
     * Reads the _data column for the Uri through the content resolver. Any exception, for example
     * from a null cursor or an empty result, is logged and null is returned, which
     * shareSingleVideo checks. The cursor is closed in every case.
     */
    private String getRealPathFromUri(Context context, Uri contentUri) {
        String filePath = null;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(proj[0]);
            filePath = cursor.getString(column_index);
        } catch (Exception e) {
            Log.e("AllInSdkUtil", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }
}
