/*
 * Runs object-storage operations (upload, download, copy, delete) against a COS bucket using
 * temporary keys fetched from the app server. Each public operation first calls ensureStsValid,
 * which calls requestSts to fetch keys and rebuild cosService when none are held or their local
 * expiry has passed. Four copy-on-write lists record the paths currently in flight, so a second
 * call for a listed path returns at once. Uploads and downloads are checked by comparing a local
 * file MD5 with the object's ETag. initInstance must run before getInstance.
 */
package com.calnefen.rydrawing.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.cloud.model.Sts;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.network.CloudHttpClient;
import com.calnefen.rydrawing.cloud.network.CloudServerApi;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.CopyObjectRequest;
import com.tencent.cos.xml.model.object.CopyObjectResult;
import com.tencent.cos.xml.model.object.DeleteObjectRequest;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.GetObjectResult;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.cos.xml.model.object.HeadObjectResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * 云存储管理
 * <p>
 * 1. 自带检测临时密钥有效期
 */

public class CosManager {

    private static final String LOG_TAG = "NoteCosManager";

    /**
     * Set once by initInstance; volatile so the double-checked lock there publishes a fully built
     * object to other threads.
     */
    private static volatile CosManager instance;
    /**
     * Rebuilt on every credential refresh from the appId and region in the response; null until
     * the first successful refresh.
     */
    private CosXmlService cosService;
    /**
     * Null until a credential response has been parsed. A refresh keeps the old keys until new ones
     * arrive, so a request built on another thread meanwhile does not read null; a response with
     * no data sets it null.
     */
    private Sts sts;

    private Context context;

    /**
     * Signature lifetime in seconds, passed to setSign for uploads and copies.
     */
    private static final long SIGN_EXPIRE_SECONDS = 600;
    private static final int TIMEOUT_MS = 60 * 1000;

    /**
     * Paths with an operation in flight, one list per kind: uploads are keyed by local source
     * path, downloads and deletes by object key, copies by destination key. Copy-on-write lists
     * let several threads read and add entries without an outside lock.
     */
    private CopyOnWriteArrayList<String> uploading;
    private CopyOnWriteArrayList<String> downloading;
    private CopyOnWriteArrayList<String> deleting;
    private CopyOnWriteArrayList<String> copying;

    private CosManager(Context context) {
        this.context = context.getApplicationContext();
        uploading = new CopyOnWriteArrayList<>();
        downloading = new CopyOnWriteArrayList<>();
        deleting = new CopyOnWriteArrayList<>();
        copying = new CopyOnWriteArrayList<>();
    }

    /**
     * Throws instead of creating the instance, because creating it needs a Context.
     */
    public static CosManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }

        return instance;
    }

    /**
     * Double-checked locking: later calls return the first instance and ignore their Context. Only
     * the application context is kept, so an Activity passed here is not held.
     */
    public static CosManager initInstance(Context context) {
        if (instance == null) {
            synchronized (CosManager.class) {
                if (instance == null) {
                    instance = new CosManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Joins a directory and a file name, adding a slash if missing. With no localFileName it uses
     * the part of cosPath after the last slash, e.g. localPath "/data/pics" and cosPath
     * "42/background/a.png" give "/data/pics/a.png". A null localPath gives an empty string; a
     * null cosPath with no file name gives just the directory and slash.
     */
    private String buildLocalPath(String cosPath, String localPath, String localFileName) {
        if (localPath == null) {
            return "";
        }
        StringBuilder localObjectPath = new StringBuilder(localPath);
        if (!localObjectPath.toString().endsWith("/")) {
            localObjectPath.append("/");
        }
        if (localFileName == null) {   //localFileName为空，则会和远程的文件命名一样
            if (cosPath != null) {
                int lastSlash = cosPath.lastIndexOf("/");
                if (lastSlash >= 0) {
                    localObjectPath.append(cosPath.substring(lastSlash + 1));
                } else {
                    localObjectPath.append(cosPath);
                }
            }
        } else {
            localObjectPath.append(localFileName);
        }

        return localObjectPath.toString();
    }

    /**
     * Fetches temporary keys and, on a 200 response with a body, stores them and rebuilds
     * cosService with a StsCredentialProvider. Subscribing on the immediate scheduler starts the
     * request on the calling thread; ensureStsValid re-checks expiry straight after this returns,
     * so only keys stored by then count.
     */
    private void requestSts() {
        CloudServerApi cloudServer = CloudHttpClient.getInstance().getService(CloudServerApi.class);
        cloudServer.getSts().subscribeOn(io.reactivex.internal.schedulers.ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response) throws Exception {

                if (response.code() == 200 && response.body() != null) {

                    String resp = response.body().string();

                    TypeToken<ResultData<Sts>> type = new TypeToken<ResultData<Sts>>() {
                    };
                    ResultData<Sts> data = new Gson().fromJson(resp, type.getType());

                    sts = data.getData();

                    // With keys present, expiry is moved from the server clock to the local one:
                    // local now + expiredTime − server timestamp in seconds. E.g. server timestamp
                    // 5,000,000 ms (5,000 s), expiredTime 6,800 and local now 5,030 give
                    // localExpiredTime 6,830, so a device clock 30 s ahead still gets the full
                    // 1,800 s.
                    if (sts == null) {
                        return;
                    }

                    //获取当地时间的过期时间
                    sts.localExpiredTime =
                            System.currentTimeMillis() / 1000 + sts.expiredTime - data.getTimestamp() / 1000;

                    CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                            .setAppidAndRegion(sts.appId, sts.region)
                            .builder();

                    cosService = new CosXmlService(context, serviceConfig, new StsCredentialProvider());

                    LogUtils.debug(LOG_TAG, sts.toString());

                } else {

                    // Non-200 status or empty body: the code and whichever body exists go to the
                    // shared error handler, and stored keys are left as they were.
                    ResponseBody errorBody = response.body() == null ?
                            response.errorBody() : response.body();
                    CloudConnectClient.cloudHandleError(response.code(), errorBody);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Request failures arrive here, and so do exceptions thrown by the success
                // consumer above, such as a body Gson cannot parse.
                CloudConnectClient.cloudHandleError(throwable);
                LogUtils.error(LOG_TAG, throwable.getMessage());
            }
        });
    }

    /**
     * Synchronized so concurrent callers share one refresh. Refreshes when there are no
     * credentials or local time is past localExpiredTime; false means there are still no valid
     * credentials afterwards.
     */
    private synchronized boolean ensureStsValid() {
        if (isStsExpired()) {
            requestSts();

            if (isStsExpired()) {

                return false;
            }
        }

        return true;
    }

    /**
     * Compares whole seconds, so keys still count as valid during the second in which they expire.
     */
    private boolean isStsExpired() {
        return sts == null || System.currentTimeMillis() / 1000 > sts.localExpiredTime;
    }

    /**
     * Uploads a local file to cosPath and returns true only if the local MD5 matches the ETag
     * returned by the put. Returns false without valid keys, and true at once when the same source
     * path is already uploading, without waiting for that upload.
     */
    public boolean uploadFile(String cosPath, String sourcePath) {

        if (!ensureStsValid()) {
            return false;
        }

        if (uploading.contains(sourcePath)) {
            return true;
        }

        uploading.add(sourcePath);

        PutObjectRequest putObjectRequest = new PutObjectRequest(sts.bucket, cosPath, sourcePath);

        //设置签名
        putObjectRequest.setSign(SIGN_EXPIRE_SECONDS);

        try {
            PutObjectResult putObjectResult = cosService.putObject(putObjectRequest);

            String localMd5 = FileUtils.getFileMD5(sourcePath);
            // The ETag arrives wrapped in double quotes, which are stripped before the comparison.
            String remoteMd5 = putObjectResult.eTag.replaceAll("\"", "");
            boolean ret = localMd5.equals(remoteMd5);

            uploading.remove(sourcePath);

            LogUtils.debug(LOG_TAG,
                    "upload: success: " + putObjectResult.accessUrl + ", md5 = " + ret);

            return ret;

        } catch (CosXmlClientException clientEx) {
            LogUtils.error(LOG_TAG, "upload: CosXmlClientException" + clientEx.toString());
        } catch (CosXmlServiceException serviceEx) {
            LogUtils.error(LOG_TAG, "upload: CosXmlServiceException" + serviceEx.toString());
        }

        // Reached only after a caught storage exception; clears the in-flight entry so a retry can
        // start.
        uploading.remove(sourcePath);

        return false;
    }
    /**
     * Builds "<uid>/background/<name>", e.g. uid 42 and name "a.png" give "42/background/a.png".
     */
    public String getBackgroundCosPath(String localBackgroundName) {
        StringBuilder builder = new StringBuilder(LoginHelper.getUid()).append("/background/");
        builder.append(localBackgroundName);
        return builder.toString();
    }

    /**
     * Keeps the object's own file name, the last segment of cosPath.
     */
    public boolean download(String cosPath, String localPath) {
        return downloadToDir(cosPath, localPath, null);
    }

    /**
     * Returns false both without valid keys and when cosPath is already downloading, whereas
     * upload, copy and delete return true for a duplicate.
     */
    public boolean downloadToDir(String cosPath, String localPath, String localFileName) {
        LogUtils.debug(LOG_TAG, "initCosXmlService download: cospath -> " + cosPath);
        boolean valid = ensureStsValid();
        LogUtils.debug(LOG_TAG, "initCosXmlService " + valid + "download: cospath -> " + cosPath);
        if (!valid) {
            return false;
        }

        if (downloading.contains(cosPath)) {
            return false;
        }

        downloading.add(cosPath);

        // Downloads first under a temporary name built from the key's MD5 hex, so a file whose
        // checksum fails is deleted before it takes the final name.
        String tempName = CommonUtils.md5Hex(cosPath) + ".png";

        LogUtils.debug(LOG_TAG, "download start download: cospath -> " + cosPath);
        GetObjectRequest getObjectRequest =
                new GetObjectRequest(sts.bucket, cosPath, localPath, tempName);

        boolean ret;

        try {
            //下载并获得结果对象 cosXmlResult
            GetObjectResult cosXmlResult = cosService.getObject(getObjectRequest);

            final String localFilePath = buildLocalPath(cosPath, localPath, tempName);

            File file = new File(localFilePath);
            String localMd5 = FileUtils.getFileMD5(file);

            // An object with no ETag header yields an empty string here, which fails the check
            // against any non-empty local hash.
            String remoteMd5 = getRemoteMd5(cosPath);
            ret = remoteMd5.equals(localMd5);
            if (ret) {
                // On a match the temporary file is renamed to localFileName, or to the key's last
                // segment when that is null.
                file.renameTo(new File(buildLocalPath(cosPath, localPath, localFileName)));
                LogUtils.debug(LOG_TAG, "download: \"" + cosPath + "\" success: " +
                        cosXmlResult.printResult());
            } else {
                LogUtils.error(LOG_TAG, "download: \"" + cosPath + "\" failed, md5 error!!!");

                if (file.exists()) {
                    file.delete();
                }
            }

        } catch (CosXmlClientException clientEx) {
            LogUtils.error(LOG_TAG, "download: CosXmlClientException" + clientEx.toString());
            ret = false;
        } catch (CosXmlServiceException serviceEx) {
            LogUtils.error(LOG_TAG, "download: CosXmlServiceException" + serviceEx.toString());
            ret = false;
        } finally {
            // Clears the in-flight entry on every way out, including a failed checksum.
            downloading.remove(cosPath);
        }

        return ret;
    }

    /**
     * Copies sourcePath to destPath within the bucket of the current keys, naming the source by
     * appId, bucket and region. Duplicates are detected by destination only, and a duplicate
     * returns true.
     */
    public boolean copyObject(String sourcePath, String destPath) {
        if (!ensureStsValid()) {
            return false;
        }

        if (copying.contains(destPath)) {
            return true;
        }

        copying.add(destPath);

        CopyObjectRequest.CopySourceStruct copySource =
                new CopyObjectRequest.CopySourceStruct(
                        sts.appId, sts.bucket, sts.region, sourcePath);

        try {
            CopyObjectRequest copyObjectRequest =
                    new CopyObjectRequest(sts.bucket, destPath, copySource);

            copyObjectRequest.setSign(SIGN_EXPIRE_SECONDS);

            CopyObjectResult result = cosService.copyObject(copyObjectRequest);

            copying.remove(destPath);

            LogUtils.debug(LOG_TAG, "copy: success: " + result.printResult() + "cos path" + destPath);

            return true;

        } catch (CosXmlClientException e) {
            LogUtils.error(LOG_TAG, "copy: CosXmlClientException" + e.toString());
        } catch (CosXmlServiceException e) {
            LogUtils.error(LOG_TAG, "copy: CosXmlServiceException" + e.toString());
        }

        copying.remove(destPath);
        return false;
    }

    /**
     * Blocking delete; returns true on success or when the same key is already listed as being
     * deleted.
     */
    public boolean deleteObject(final String cosPath) {

        if (!ensureStsValid()) {
            return false;
        }

        if (deleting.contains(cosPath)) {
            return true;
        }

        deleting.add(cosPath);

        final DeleteObjectRequest deleteObjectRequest =
                new DeleteObjectRequest(sts.bucket, cosPath);

        try {
            CosXmlResult result = cosService.deleteObject(deleteObjectRequest);

            deleting.remove(cosPath);

            LogUtils.debug(LOG_TAG, "delete: success: " + result.printResult());

            return true;
        } catch (CosXmlClientException e) {
            LogUtils.error(LOG_TAG, "delete: CosXmlClientException" + e.toString());
        } catch (CosXmlServiceException e) {
            LogUtils.error(LOG_TAG, "delete: CosXmlServiceException" + e.toString());
        }

        deleting.remove(cosPath);
        return false;
    }

    /**
     * Sends the delete without blocking and reports only to the log. It skips a key that a
     * synchronous delete has listed, and both callbacks remove the key from the list.
     */
    public void deleteObjectAsync(final String cosPath) {

        if (!ensureStsValid()) {
            return;
        }

        if (deleting.contains(cosPath)) {
            return;
        }

        final DeleteObjectRequest deleteObjectRequest =
                new DeleteObjectRequest(sts.bucket, cosPath);

        cosService.deleteObjectAsync(deleteObjectRequest, new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                deleting.remove(cosPath);

                LogUtils.debug(LOG_TAG,
                        "deleteAsync: success: " + result.printResult() + cosPath);
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException,
                               CosXmlServiceException serviceException) {

                deleting.remove(cosPath);

                LogUtils.error(LOG_TAG, "deleteAsync: Exception"
                        + clientException + serviceException + serviceException);
            }
        });
    }

    /**
     * Issues a HEAD request and reads the first value of the lower-case "etag" header with its
     * quotes stripped; returns an empty string when the header is absent or has no values.
     */
    private String getRemoteMd5(String cosPath) throws CosXmlClientException,
            CosXmlServiceException {

        HeadObjectRequest headObjectRequest = new HeadObjectRequest(sts.bucket, cosPath);

        HeadObjectResult headObjectResult = cosService.headObject(headObjectRequest);
        Map<String, List<String>> headers = headObjectResult.headers;

        String remoteMd5 = "";
        List<String> etags = headers.get("etag");   //获取远程文件的md5
        if (!ListUtils.isEmpty(etags)) {
            remoteMd5 = etags.get(0).replaceAll("\"", "");
        }

        return remoteMd5;
    }

    /**
     * May be null before the first refresh or after a response without data.
     */
    public Sts getSts() {
        return sts;
    }


}
