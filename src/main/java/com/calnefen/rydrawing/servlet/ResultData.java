package com.calnefen.rydrawing.servlet;

/**
 * A result with a code and data. Filled by the connect clients, where a request answered with HTTP
 * 200 keeps the default errorCode 200 and other answers set the HTTP status or an error code; also
 * read by Gson from the server's JSON bodies {errorCode, data, timestamp}, where 0 means OK.
 */
public class ResultData<T> {

    private int errorCode = 200;

    private T data;

    private long timestamp;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Server time of the answer, in ms.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
