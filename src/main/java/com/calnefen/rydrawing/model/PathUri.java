/*
 * Pairs a Uri with an absolute file path that is set separately and stays null until
 * setAbsolutePath is called; toString gives only the Uri's string.
 */
package com.calnefen.rydrawing.model;

import androidx.annotation.NonNull;

import android.net.Uri;

/**
 * Uri会携带绝对路径
 */
public class PathUri {

    private final Uri mUri;

    private String mAbsolutePath;

    public PathUri(Uri mUri) {
        this.mUri = mUri;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setAbsolutePath(String absolutePath) {
        mAbsolutePath = absolutePath;
    }

    @NonNull
    @Override
    public String toString() {
        return mUri.toString();
    }
}
