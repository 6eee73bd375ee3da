/*
 * Small working replacement of Tencent VasSonic (com.tencent.sonic.sdk), which no registry serves: not
 * the real SDK. Only the members the app calls. See SonicEngine.
 *
 * One page load: when the bound client says it is ready, the session has it load the session's URL
 * (once, as the real session does). No cache, so nothing is served from it.
 */
package com.tencent.sonic.sdk;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class SonicSession {

    private static final String TAG = "SonicSdk_SonicSession";

    final String id;

    /** The URL this session loads. */
    public final String srcUrl;

    final SonicSessionConfig config;

    private final SonicEngine engine;

    private volatile SonicSessionClient sessionClient;

    private final AtomicBoolean clientIsReady = new AtomicBoolean(false);

    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    SonicSession(SonicEngine engine, String id, String url, SonicSessionConfig config) {
        this.engine = engine;
        this.id = id;
        this.srcUrl = url.trim();
        this.config = config;
    }

    /** Binds the client; false if the session already has one or has been destroyed. */
    public boolean bindClient(SonicSessionClient client) {
        if (sessionClient == null && !destroyed.get()) {
            sessionClient = client;
            client.bindSession(this);
            return true;
        }
        return false;
    }

    /** The bound client, or null before bindClient and after destroy. */
    public SonicSessionClient getSessionClient() {
        return sessionClient;
    }

    /** Unbinds the client and ends the session, so a new one can be made for the page. */
    public void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            sessionClient = null;
            engine.onSessionDestroyed(this);
            engine.getRuntime().log(TAG, Log.INFO, "session(" + id + ") destroyed.");
        }
    }

    /** The first time the client is ready, it loads the URL. True then, false afterwards. */
    boolean onClientReady() {
        SonicSessionClient client = sessionClient;
        if (client != null && clientIsReady.compareAndSet(false, true)) {
            client.loadUrl(srcUrl, null);
            return true;
        }
        return false;
    }
}
