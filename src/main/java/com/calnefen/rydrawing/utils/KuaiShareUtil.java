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
    private com.kwai.opensdk.sdk.openapi.c_2 kwaiOpenApi;

    /**
     * Must be called before any share method, because kwaiOpenApi is only assigned here.
     */
    public void init(Context context) {
        this.context = context;
        e1.c_2.i((Application) context.getApplicationContext());
        String APP_ID;
        kwaiOpenApi = new com.kwai.opensdk.sdk.openapi.d_2(context);
        configureApi();
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // APP_ID is read only to log it. The lookup failure is printed and otherwise ignored.
            APP_ID = appInfo.metaData.getString("APP_ID");
            Log.i(TAG, "appId=" + APP_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void shareVideoPath(Activity activity, String srcFilePath) {
        LogUtils.info(TAG, "++++++srcFilePath:" + srcFilePath);
        File srcFile = new File(srcFilePath);
        shareSingleVideoFile(activity, srcFile);
    }

    public void shareSingleVideo(Activity activity, Uri videoUri) {
        // getRealPathFromUri returns null when the URI cannot be resolved through the DATA column.
        File srcFile = new File(getRealPathFromUri(activity.getApplicationContext(), videoUri));
        LogUtils.info(TAG, "++++++publishSingleVideo:" + srcFile.toString());
        shareSingleVideoFile(activity, srcFile);
    }

    /**
     * URIs that cannot be resolved add null entries to the path list.
     */
    public void shareMultiMediaUris(Activity activity, List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            paths.add(getRealPathFromUri(activity.getApplicationContext(), uri));
        }
        // 分享多样化素材
        shareMultiMedia(activity, paths);
    }

    /**
     * 分享多样化资源
     */
    public void shareMultiMedia(Activity activity, ArrayList<String> filePathes) {
        j1.c_2.a_2 req = new j1.c_2.a_2();
        req.b = kwaiOpenApi.f();
        req.a = "MultiMediaClip";
        // 指定多图分享时使用的分享渠道。
        ArrayList<String> plaformList = new ArrayList<>(2);
        plaformList.add("kwai_app");
        plaformList.add("nebula_app");
        LogUtils.info(TAG, "++++++setPlatformArray:" + plaformList.toArray(new String[plaformList.size()]));
        req.f(plaformList.toArray(new String[plaformList.size()]));
        req.e = new j1.f_2();
        req.e.a = filePathes;
        logPaths(filePathes);
        kwaiOpenApi.h(req, activity);
    }

    /**
     * 分享单个小视频。
     */
    public void shareSingleVideoFile(Activity activity, File srcFile) {
        // This payload carries no cover and useCover is false, so the source file's absolute path
        // is what gets shared.
        SharePayload srcSharePayload = new SharePayload(srcFile, null, false);
        // 分享小视频
        j1.i_2.a_2 req = new j1.i_2.a_2();
        LogUtils.info(TAG, "++++++mKwaiOpenAPI:" + kwaiOpenApi);
        req.b = kwaiOpenApi.f();
        req.a = "SingleVideoClip";
        // 指定小视频分享时使用的分享渠道。
        ArrayList<String> plaformList = new ArrayList<>(2);
        plaformList.add("kwai_app");
        plaformList.add("nebula_app");

        LogUtils.info(TAG, "++++++setPlatformArray:" + plaformList.toArray(new String[plaformList.size()]));
        req.f(plaformList.toArray(new String[plaformList.size()]));

        req.e = new j1.f_2();
        // 分享小视频时，视频的相关信息。
        ArrayList<String> mediaList = new ArrayList<>();
        String videoPath = srcSharePayload.file.getAbsolutePath();
        if (srcSharePayload.useCover && srcSharePayload.coverFile != null
                && srcSharePayload.coverFile.exists()) {
            String coverVideoPath = MediaUtils.getCoverVideoPath(context, srcSharePayload.coverFile, req, kwaiOpenApi);
            if (!TextUtils.isEmpty(coverVideoPath)) {
                videoPath = coverVideoPath;
            }
        }
        LogUtils.info(TAG, "++++++publishSingleVideo:" + videoPath);
        mediaList.add(videoPath);
        req.e.a = mediaList;
        logPaths(mediaList);

        req.e.c = true;
        // get(0) and the [0] index rely on both lists having just been given entries above.
        LogUtils.info(TAG,
                "++++++req--->sessionId=" + req.b
                        + ";transaction=" + req.a
                        + ",getPlatformArray=" + req.e()[0]
                        + ",mediaInfo=" + req.e.a.get(0)
                        + ",mDisableFallback=" + req.e.c
                        + ",mTag=" + req.e.b
                        + ",mExtraInfo=" + req.e.e
                        + ",thirdExtraInfo=" + req.c);
        kwaiOpenApi.h(req, activity);
    }

    /**
     * 设置回调监听
     */
    private void registerResponseListener() {
        kwaiOpenApi.d(new com.kwai.opensdk.sdk.openapi.b_2() {
            @Override
            public void a(@NonNull com.kwai.opensdk.sdk.model.base.b_2 resp) {
                Log.i(TAG, "resp=" + resp);
                if (resp != null) {
                    String logStr = "errorCode=" + resp.a + ", errorMsg=" + resp.b;
                    logStr += ", cmd=" + resp.c();
                    logStr += ", transaction=" + resp.c;
                    logStr += ", platform=" + resp.e;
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
        kwaiOpenApi.e();
    }

    /**
     * 配置快手 OpenAPI
     */
    private void configureApi() {
        com.kwai.opensdk.sdk.model.base.c_2 apiConfig = new com.kwai.opensdk.sdk.model.base.c_2.b_2().g(true)
                .h(true)
                .i(true)
                .j(true)
                .k(true)
                .f();
        kwaiOpenApi.i(apiConfig);
    }

    private void logPaths(ArrayList<String> filePathes) {
        for (String path : filePathes) {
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
     * Returns null on any failure: a null cursor, an empty result or a missing DATA column all end
     * in the catch block.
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
