package com.calnefen.rydrawing.utils;

import android.content.res.Resources;

import androidx.annotation.DimenRes;

import com.calnefen.rydrawing.base.AppGlobals;

/**
 * Resources of the app context (in the app's locale) for code that holds no context.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static Resources getResources() {
        return AppGlobals.getAppContext().getResources();
    }

    /**
     * A dimension in pixels.
     */
    public static float getDimen(@DimenRes int id) {
        return getResources().getDimension(id);
    }
}
