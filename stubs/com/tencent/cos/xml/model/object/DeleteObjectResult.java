/*
 * Part of the small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its
 * core com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the
 * app calls (and the getters the service reads). Answer to a removal.
 */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlResult;

public class DeleteObjectResult extends CosXmlResult {
}
