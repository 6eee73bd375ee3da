/*
 * Small working replacement of Tencent VasSonic (com.tencent.sonic.sdk), which no registry serves: not
 * the real SDK. Only the members the app calls. See SonicEngine.
 *
 * What the engine needs from the app; the app's subclass implements log.
 */
package com.tencent.sonic.sdk;

import android.content.Context;

public abstract class SonicRuntime {

    /** The application context. */
    protected final Context context;

    public SonicRuntime(Context context) {
        if (context == null) {
            throw new NullPointerException("SonicRuntime context can not be null!");
        }
        this.context = context;
    }

    /** Writes one line of the engine's log; level as android.util.Log (Log.ERROR ...). */
    public abstract void log(String tag, int level, String message);
}
