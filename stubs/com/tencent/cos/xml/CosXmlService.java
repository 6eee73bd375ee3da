/*
 * Small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its core
 * com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the app
 * calls: put, get, head, copy and delete of an object, blocking, and delete asynchronously.
 *
 * As the real SDK does, it talks COS's XML API over HTTP to the bucket's host
 * "<bucket>-<appid>.cos.<region>.myqcloud.com" (the appid is appended unless the bucket name ends
 * with it), reached through ServerSetting, which points it at the object store on this machine
 * (stubs/localserver/ObjectStore). Each request is signed with the provider's credentials: COS's
 * Authorization "q-sign-algorithm=sha1&q-ak=...&q-sign-time=...&q-key-time=...&q-header-list=
 * &q-url-param-list=&q-signature=..." (HMAC-SHA1 over method and path) and, for temporary
 * credentials, the header x-cos-security-token. A copy is a PUT with x-cos-copy-source. Error
 * answers become CosXmlServiceException (status and COS error code from the XML body); no
 * credentials, unreadable or unwritable files and connection failures become
 * CosXmlClientException. Result headers have lower-case names.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.calnefen.rydrawing.net.ServerSetting;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.CopyObjectRequest;
import com.tencent.cos.xml.model.object.CopyObjectResult;
import com.tencent.cos.xml.model.object.DeleteObjectRequest;
import com.tencent.cos.xml.model.object.DeleteObjectResult;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.GetObjectResult;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.cos.xml.model.object.HeadObjectResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CosXmlService {

    private static final int TIMEOUT_MS = 30 * 1000;
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cos-xml-async");
        thread.setDaemon(true);
        return thread;
    });

    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;

    /**
     * The context is ignored in this stub, whereas the real SDK uses it when it sets up its
     * client.
     */
    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public PutObjectResult putObject(PutObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        byte[] content;
        try {
            // The whole source file is read into memory before sending, while the real SDK streams
            // an upload from its file. A file that cannot be read fails here, before any
            // credentials are fetched.
            content = Files.readAllBytes(new File(request.getSrcPath()).toPath());
        } catch (IOException | RuntimeException e) {
            throw new CosXmlClientException("upload file does not exist: " + request.getSrcPath(), e);
        }
        PutObjectResult result = new PutObjectResult();
        execute("PUT", request, content, null, result);
        result.eTag = firstHeader(result, "etag");
        return result;
    }

    public GetObjectResult getObject(GetObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        GetObjectResult result = new GetObjectResult();
        // The whole answer body is held in memory and written to the file only after the request
        // ends, while the real SDK streams a download to its file as it arrives.
        byte[] content = execute("GET", request, null, null, result);
        File file = request.getDownloadFile();
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new CosXmlClientException("cannot write " + file, e);
        }
        return result;
    }

    public HeadObjectResult headObject(HeadObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        HeadObjectResult result = new HeadObjectResult();
        execute("HEAD", request, null, null, result);
        return result;
    }

    public CopyObjectResult copyObject(CopyObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        CopyObjectRequest.CopySourceStruct source = request.getCopySource();
        // The copy source is the bare host and encoded key with no scheme. For example, bucket
        // "b", appid "125", region "r" and key "a b.png" give
        // "b-125.cos.r.myqcloud.com/a%20b.png".
        String copySource = host(source.bucket, source.appid, source.region) + "/" + encodeKey(source.cosPath);
        CopyObjectResult result = new CopyObjectResult();
        byte[] body = execute("PUT", request, new byte[0], copySource, result);
        Matcher etag = Pattern.compile("<ETag>(.*?)</ETag>").matcher(new String(body, StandardCharsets.UTF_8));
        result.eTag = etag.find() ? etag.group(1).replace("&quot;", "\"") : null;
        return result;
    }

    public DeleteObjectResult deleteObject(DeleteObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        DeleteObjectResult result = new DeleteObjectResult();
        execute("DELETE", request, null, null, result);
        return result;
    }

    public void deleteObjectAsync(DeleteObjectRequest request, CosXmlResultListener listener) {
        ASYNC.execute(() -> {
            try {
                DeleteObjectResult result = deleteObject(request);
                listener.onSuccess(request, result);
            } catch (CosXmlClientException e) {
                listener.onFail(request, e, null);
            } catch (CosXmlServiceException e) {
                listener.onFail(request, null, e);
            }
        });
    }

    /** "<bucket>-<appid>.cos.<region>.myqcloud.com" */
    private static String host(String bucket, String appid, String region) {
        String name = appid == null || appid.isEmpty() || bucket.endsWith("-" + appid) ? bucket : bucket + "-" + appid;
        return name + ".cos." + region + ".myqcloud.com";
    }

    private static String encodeKey(String cosPath) {
        String[] segments = (cosPath.startsWith("/") ? cosPath.substring(1) : cosPath).split("/", -1);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            try {
                encoded.append(i > 0 ? "/" : "").append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return encoded.toString();
    }

    /** Sends one signed request; returns the body of a 2xx answer and fills result. */
    private byte[] execute(String method, CosXmlRequest request, byte[] body, String copySource, CosXmlResult result)
            throws CosXmlClientException, CosXmlServiceException {
        QCloudLifecycleCredentials credentials;
        try {
            credentials = credentialProvider.getCredentials();
        } catch (CosXmlClientException e) {
            throw e;
        } catch (QCloudClientException e) {
            throw new CosXmlClientException("no credentials: " + e.getMessage(), e);
        }
        String key = request.getCosPath().startsWith("/") ? request.getCosPath() : "/" + request.getCosPath();
        String url = "https://" + host(request.getBucket(), config.getAppid(), config.getRegion()) + "/"
                + encodeKey(request.getCosPath());
        result.accessUrl = url;
        HttpURLConnection connection = null;
        // Each call makes a single attempt: a connection failure becomes CosXmlClientException at
        // once, while the real SDK may retry by its retry strategy.
        try {
            connection = (HttpURLConnection) new URL(ServerSetting.resolve(url)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", authorization(method, key, credentials,
                    request.getSignDuration()));
            if (credentials instanceof SessionQCloudCredentials) {
                connection.setRequestProperty("x-cos-security-token", ((SessionQCloudCredentials) credentials).getToken());
            }
            if (copySource != null) {
                connection.setRequestProperty("x-cos-copy-source", copySource);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            result.httpCode = connection.getResponseCode();
            result.httpMessage = connection.getResponseMessage();
            result.headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    result.headers.put(header.getKey().toLowerCase(Locale.US), new ArrayList<>(header.getValue()));
                }
            }
            boolean ok = result.httpCode >= 200 && result.httpCode < 300;
            byte[] answer = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                String xml = new String(answer, StandardCharsets.UTF_8);
                throw new CosXmlServiceException(result.httpCode, xmlValue(xml, "Code"),
                        xmlValue(xml, "Message") != null ? xmlValue(xml, "Message") : result.httpMessage,
                        xmlValue(xml, "RequestId"));
            }
            return answer;
        } catch (IOException e) {
            throw new CosXmlClientException(method + " " + url + ": " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String firstHeader(CosXmlResult result, String name) {
        List<String> values = result.headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String xmlValue(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * COS's request signature with no signed headers or parameters: SignKey = HMAC-SHA1(SecretKey,
     * KeyTime); StringToSign = "sha1\n" + KeyTime + "\n" + SHA1(method + "\n" + path + "\n\n\n") +
     * "\n"; Signature = HMAC-SHA1(SignKey, StringToSign), all hex.
     */
    private static String authorization(String method, String path, QCloudLifecycleCredentials credentials,
                                        long signDuration) throws CosXmlClientException {
        long now = System.currentTimeMillis() / 1000;
        // The signature is valid from now for signDuration seconds. For example, now = 1000 and
        // signDuration = 600 give "1000;1600" for both q-sign-time and q-key-time.
        String keyTime = now + ";" + (now + signDuration);
        try {
            String signKey = hmacSha1(credentials.getSecretKey(), keyTime);
            String httpString = method.toLowerCase(Locale.US) + "\n" + path + "\n\n\n";
            String stringToSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1")
                    .digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
            return "q-sign-algorithm=sha1&q-ak=" + credentials.getSecretId() + "&q-sign-time=" + keyTime
                    + "&q-key-time=" + keyTime + "&q-header-list=&q-url-param-list=&q-signature="
                    + hmacSha1(signKey, stringToSign);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CosXmlClientException("cannot sign the request: " + e, e);
        }
    }

    private static String hmacSha1(String key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format(Locale.US, "%02x", b));
        }
        return out.toString();
    }
}
