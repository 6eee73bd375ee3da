/*
 * Part of the small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its
 * core com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the
 * app calls (and the getters the service reads). A request on one object of a bucket; the signature
 * it carries holds for setSign seconds (600 unless set).
 */
package com.tencent.cos.xml.model;

public abstract class CosXmlRequest {

    protected final String bucket;
    protected final String cosPath;
    private long signDuration = 600;

    protected CosXmlRequest(String bucket, String cosPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCosPath() {
        return cosPath;
    }

    public void setSign(long signDuration) {
        this.signDuration = signDuration;
    }

    public long getSignDuration() {
        return signDuration;
    }
}
