/*
 * Part of the small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its
 * core com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the
 * app calls (and the getters the service reads). Copy of an object, possibly from another bucket,
 * done by the store.
 */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

public class CopyObjectRequest extends CosXmlRequest {

    private final CopySourceStruct copySource;

    public CopyObjectRequest(String bucket, String cosPath, CopySourceStruct copySource) {
        super(bucket, cosPath);
        this.copySource = copySource;
    }

    public CopySourceStruct getCopySource() {
        return copySource;
    }

    /** The object to copy: its bucket (of account appid, in region) and key. */
    public static class CopySourceStruct {
        public final String appid;
        public final String bucket;
        public final String region;
        public final String cosPath;

        public CopySourceStruct(String appid, String bucket, String region, String cosPath) {
            this.appid = appid;
            this.bucket = bucket;
            this.region = region;
            this.cosPath = cosPath;
        }
    }
}
