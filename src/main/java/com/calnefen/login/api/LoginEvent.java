package com.calnefen.login.api;

/**
 * Posted on LegacyRxBus when the login state changes: 100 logged in, 101 logged out, 102 a login
 * failed (with the server's error code).
 */
public class LoginEvent {

    private int loginEventType;

    private int errorCode;

    public int getLoginEventType() {
        return loginEventType;
    }

    public void setLoginEventType(int loginEventType) {
        this.loginEventType = loginEventType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
