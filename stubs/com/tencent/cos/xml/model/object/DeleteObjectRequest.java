/*
 * Part of the small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its
 * core com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the
 * app calls (and the getters the service reads). Removal of an object (no error when there is
 * none).
 */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

public class DeleteObjectRequest extends CosXmlRequest {

    public DeleteObjectRequest(String bucket, String cosPath) {
        super(bucket, cosPath);
    }
}
