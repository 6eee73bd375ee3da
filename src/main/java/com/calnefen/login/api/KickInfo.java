package com.calnefen.login.api;

/**
 * What the server says when another device took the session (error 1409), read with Gson:
 * devIdentity "system;device name" of that device and its login time in seconds.
 */
public class KickInfo {

    private String devIdentity;

    private long lastLoginTime;

    public String getDevIdentity() {
        return devIdentity;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }
}
