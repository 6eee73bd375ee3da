/*
 * Checked exception carrying an integer error code, with or without a message, constructible only
 * inside this package.
 */
package com.calnefen.rydrawing.cloud.automachine;

public class CloudException extends Exception {

    private final int errorCode;

    CloudException(int code) {
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    CloudException(int code, String message) {
        super(message);
        errorCode = code;
    }
}
