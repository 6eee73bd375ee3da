/*
 * Part of the small working replacement of Tencent COS's Android SDK (com.tencent.cos.xml with its
 * core com.tencent.qcloud.core), which no registry serves: not the real SDK. Only the members the
 * app calls (and the getters the service reads). The object store's error answer: HTTP status, COS
 * error code (NoSuchKey, AccessDenied ...), message and request id from its XML body.
 */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {

    private final int statusCode;
    private final String errorCode;
    private final String requestId;

    public CosXmlServiceException(int statusCode, String errorCode, String message, String requestId) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.requestId = requestId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "CosXmlServiceException{" + statusCode + " " + errorCode + ": " + getMessage() + ", requestId="
                + requestId + "}";
    }
}
