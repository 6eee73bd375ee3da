package com.calnefen.rydrawing.servlet;

import com.google.gson.JsonElement;

/**
 * The server's JSON answer {errorCode, errorMessage, data, timestamp}, read with Gson. errorCode 0
 * means OK; data is handed on to Gson or read as JSON text.
 */
public class CommonResponseBody {

    private int errorCode;

    private String errorMessage;

    private JsonElement data;

    private long timestamp;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JsonElement getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
