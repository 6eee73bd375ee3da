package com.calnefen.rydrawing.cloud.model;

/**
 * Temporary credentials for the object store, as the storage server's /storage/ros/sts answer
 * carries them; expiredTime is the server's epoch second of expiry, localExpiredTime the same
 * moment on this device's clock (set by CosManager).
 */
public class Sts {

    public String tmpSecretId;

    public String tmpSecretKey;

    public String sessionToken;

    public String appId;

    public String region;

    public String bucket;

    public long expiredTime;

    public long localExpiredTime;

    @Override
    public String toString() {
        return "Sts{appId=" + appId + ", region=" + region + ", bucket=" + bucket
                + ", expiredTime=" + expiredTime + ", localExpiredTime=" + localExpiredTime + "}";
    }
}
