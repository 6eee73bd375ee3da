package com.calnefen.rydrawing.servlet;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One request on the servlet bus and, once answered, its result. The caller sets the request code
 * and the arguments (extras); the servlet fills the transport result code (10000 = HTTP 200,
 * -10000 = exception or transport error, else the HTTP status), the server's business code, the
 * plain response body and the session token from the response header.
 */
public class DataBridge {

    private final Bundle extras = new Bundle();

    private int requestCode;

    private int resultCode;

    private int busniessResultCode;

    private String plainResult;

    private String token;

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getBusniessResultCode() {
        return busniessResultCode;
    }

    public void setBusniessResultCode(int busniessResultCode) {
        this.busniessResultCode = busniessResultCode;
    }

    public String getPlainResult() {
        return plainResult;
    }

    public void setPlainResult(String plainResult) {
        this.plainResult = plainResult;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void putExtra(String key, String value) {
        extras.putString(key, value);
    }

    public void putExtra(String key, int value) {
        extras.putInt(key, value);
    }

    public void putExtra(String key, boolean value) {
        extras.putBoolean(key, value);
    }

    public void putExtra(String key, long value) {
        extras.putLong(key, value);
    }

    public String getStringExtra(String key) {
        return extras.getString(key);
    }

    public int getIntExtra(String key, int defaultValue) {
        return extras.getInt(key, defaultValue);
    }

    public boolean getBooleanExtra(String key, boolean defaultValue) {
        return extras.getBoolean(key, defaultValue);
    }

    public long getLongExtra(String key, long defaultValue) {
        return extras.getLong(key, defaultValue);
    }

    public void putParcelableArrayListExtra(String key, ArrayList<? extends Parcelable> value) {
        extras.putParcelableArrayList(key, value);
    }

    public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String key) {
        return extras.getParcelableArrayList(key);
    }
}
