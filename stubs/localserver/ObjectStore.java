package localserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small working replacement of Tencent COS, the object store that the app's COS client
 * (stubs/com/tencent/cos) talks to: not the real service. Each bucket answers under its COS host
 * name "<bucket>-<appid>.cos.<region>.myqcloud.com" (registered with {@link LocalServers}); objects
 * are kept in memory by key.
 *
 * <ul>
 * <li>PUT /key stores the body (ETag: the quoted MD5 hex of the content, as COS gives for a simple
 * upload); with the header x-cos-copy-source "host/key" it copies that object instead and answers
 * COS's CopyObjectResult XML.</li>
 * <li>GET /key answers the content, HEAD /key only its headers (ETag, Last-Modified); 404 NoSuchKey
 * when there is none.</li>
 * <li>DELETE /key removes it; 204 whether or not it was there.</li>
 * </ul>
 * Requests must carry COS's signature (Authorization "q-sign-algorithm=sha1&q-ak=...&q-sign-time=
 * ...&q-key-time=...&q-header-list=&q-url-param-list=&q-signature=...") made with temporary
 * credentials that the storage server granted ({@link #grant}), and their session token in
 * x-cos-security-token; otherwise 403 AccessDenied, or SignatureDoesNotMatch. An object made
 * public-read ({@link #setPublicRead}, a shared note's thumbnail) can be read without them. Errors
 * are COS's XML Error bodies.
 */
public final class ObjectStore {

    private static final class StoredObject {
        final byte[] data;
        final String etag;
        final String contentType;
        final long lastModified;
        volatile boolean publicRead;

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.etag = "\"" + md5Hex(data) + "\"";
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.lastModified = System.currentTimeMillis();
        }
    }

    private static final class Grant {
        final String secretKey;
        final String token;
        final long expiredTime;

        Grant(String secretKey, String token, long expiredTime) {
            this.secretKey = secretKey;
            this.token = token;
            this.expiredTime = expiredTime;
        }
    }

    /** bucket host -> key -> object */
    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    /** secret id -> credentials */
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    /** COS's host name of a bucket; the appid is appended unless the bucket name ends with it. */
    public static String host(String appId, String bucket, String region) {
        String name = bucket.endsWith("-" + appId) ? bucket : bucket + "-" + appId;
        return name + ".cos." + region + ".myqcloud.com";
    }

    /** Creates the bucket (if new) and answers for its host; returns the host. */
    public String addBucket(String appId, String bucket, String region) {
        String host = host(appId, bucket, region);
        buckets.putIfAbsent(host, new ConcurrentHashMap<>());
        LocalServers.register(request -> answer(host, request), host);
        return host;
    }

    /** Temporary credentials valid until expiredTime (epoch seconds). */
    public void grant(String secretId, String secretKey, String token, long expiredTime) {
        grants.put(secretId, new Grant(secretKey, token, expiredTime));
    }

    /** Bytes of the objects whose key starts with prefix. */
    public long bytesUnder(String host, String prefix) {
        long bytes = 0;
        for (Map.Entry<String, StoredObject> entry : bucket(host).entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                bytes += entry.getValue().data.length;
            }
        }
        return bytes;
    }

    /** Copies an object within a bucket; false when there is none at fromKey. */
    public boolean copy(String host, String fromKey, String toKey) {
        StoredObject source = bucket(host).get(fromKey);
        if (source == null) {
            return false;
        }
        bucket(host).put(toKey, new StoredObject(source.data, source.contentType));
        return true;
    }

    /** Lets anyone read the object (COS's public-read ACL); false when there is none. */
    public boolean setPublicRead(String host, String key) {
        StoredObject object = bucket(host).get(key);
        if (object != null) {
            object.publicRead = true;
        }
        return object != null;
    }

    private Map<String, StoredObject> bucket(String host) {
        Map<String, StoredObject> bucket = buckets.get(host);
        if (bucket == null) {
            throw new IllegalArgumentException("no bucket " + host);
        }
        return bucket;
    }

    private LocalServers.Response answer(String host, LocalServers.Request request) {
        LocalServers.Response response = answerWithBody(host, request);
        // a HEAD answer has headers only, an error too
        return "HEAD".equals(request.method) && response.body.length > 0
                ? copyHeaders(response, new LocalServers.Response(response.code, response.contentType, new byte[0]))
                : response;
    }

    private static LocalServers.Response copyHeaders(LocalServers.Response from, LocalServers.Response to) {
        from.headers.forEach(to::header);
        return to;
    }

    private LocalServers.Response answerWithBody(String host, LocalServers.Request request) {
        String key = decode(request.path.length() > 1 ? request.path.substring(1) : "");
        if (key.isEmpty()) {
            return error(405, "MethodNotAllowed", "Only object requests are served.", host + "/");
        }
        Map<String, StoredObject> objects = bucket(host);
        StoredObject object = objects.get(key);
        String method = request.method;
        boolean read = "GET".equals(method) || "HEAD".equals(method);
        if (!(read && object != null && object.publicRead)) {
            LocalServers.Response denied = checkSignature(request, "/" + key, host + "/" + key);
            if (denied != null) {
                return denied;
            }
        }
        switch (method) {
            case "GET":
            case "HEAD":
                if (object == null) {
                    return error(404, "NoSuchKey", "The specified key does not exist.", host + "/" + key);
                }
                return new LocalServers.Response(200, object.contentType, object.data)
                        .header("ETag", object.etag)
                        .header("Last-Modified", httpDate(object.lastModified))
                        .header("x-cos-request-id", requestId());
            case "PUT": {
                String copySource = request.header("x-cos-copy-source");
                if (copySource == null) {
                    StoredObject stored = new StoredObject(request.body, request.header("Content-Type"));
                    objects.put(key, stored);
                    return new LocalServers.Response(200, "application/xml", new byte[0])
                            .header("ETag", stored.etag)
                            .header("x-cos-request-id", requestId());
                }
                int slash = copySource.indexOf('/');
                Map<String, StoredObject> sourceBucket = slash < 0 ? null : buckets.get(copySource.substring(0, slash));
                StoredObject source = sourceBucket == null ? null : sourceBucket.get(decode(copySource.substring(slash + 1)));
                if (source == null) {
                    return error(404, "NoSuchKey", "The specified copy source does not exist.", copySource);
                }
                StoredObject copy = new StoredObject(source.data, source.contentType);
                objects.put(key, copy);
                String xml = "<?xml version='1.0' encoding='utf-8' ?>\n<CopyObjectResult>\n<ETag>" + copy.etag
                        .replace("\"", "&quot;") + "</ETag>\n<LastModified>" + isoDate(copy.lastModified)
                        + "</LastModified>\n</CopyObjectResult>";
                return new LocalServers.Response(200, "application/xml", xml.getBytes(StandardCharsets.UTF_8))
                        .header("ETag", copy.etag)
                        .header("x-cos-request-id", requestId());
            }
            case "DELETE":
                objects.remove(key);
                return new LocalServers.Response(204, "application/xml", new byte[0])
                        .header("x-cos-request-id", requestId());
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed.", host + "/" + key);
        }
    }

    /** null when the request is signed with granted, unexpired credentials; else the error answer. */
    private LocalServers.Response checkSignature(LocalServers.Request request, String path, String resource) {
        String authorization = request.header("Authorization");
        Map<String, String> params = new ConcurrentHashMap<>();
        if (authorization != null) {
            for (String pair : authorization.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        Grant grant = params.containsKey("q-ak") ? grants.get(params.get("q-ak")) : null;
        if (grant == null || !grant.token.equals(request.header("x-cos-security-token"))) {
            return error(403, "AccessDenied", "Access Denied.", resource);
        }
        String keyTime = params.getOrDefault("q-key-time", "");
        String[] times = keyTime.split(";");
        long now = System.currentTimeMillis() / 1000;
        try {
            if (now > grant.expiredTime || times.length != 2 || now < Long.parseLong(times[0]) - 60
                    || now > Long.parseLong(times[1])) {
                return error(403, "AccessDenied", "Request has expired", resource);
            }
            String signKey = hmacSha1(grant.secretKey, keyTime);
            String httpString = request.method.toLowerCase(Locale.US) + "\n" + path + "\n\n\n";
            String stringToSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1")
                    .digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
            if (!hmacSha1(signKey, stringToSign).equals(params.get("q-signature"))) {
                return error(403, "SignatureDoesNotMatch",
                        "The Signature you specified does not match what we calculated.", resource);
            }
        } catch (NumberFormatException | GeneralSecurityException e) {
            return error(403, "AccessDenied", "Access Denied.", resource);
        }
        return null;
    }

    private static LocalServers.Response error(int status, String code, String message, String resource) {
        String requestId = requestId();
        String xml = "<?xml version='1.0' encoding='utf-8' ?>\n<Error>\n<Code>" + code + "</Code>\n<Message>" + message
                + "</Message>\n<Resource>" + resource + "</Resource>\n<RequestId>" + requestId + "</RequestId>\n</Error>";
        return new LocalServers.Response(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8))
                .header("x-cos-request-id", requestId);
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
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
