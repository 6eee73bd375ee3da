/*
 * Small working replacement of Tencent VasSonic (com.tencent.sonic.sdk), the web-page session
 * library, which no registry serves: not the real SDK. Only the members the app calls. A session for
 * a URL makes the client bound to it load that URL into its WebView when the client is ready; there
 * is no cache, no template/data split and no diff, so the WebView fetches the page and its resources
 * itself.
 *
 * As in the real engine: one engine for the process (createInstance, then getInstance); one running
 * session per page (session id = the URL's authority and path), so createSession gives null while a
 * session for that page runs and has not been destroyed; preCreateSession makes a session ahead of
 * time that the next createSession for the same page takes.
 */
package com.tencent.sonic.sdk;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SonicEngine {

    private static final String TAG = "SonicSdk_SonicEngine";

    private static SonicEngine sInstance;

    private final SonicRuntime runtime;

    /** Sessions made by preCreateSession, not yet taken by createSession. */
    private final Map<String, SonicSession> preloadSessionPool = new ConcurrentHashMap<>();

    /** Sessions made and not yet destroyed, by session id. */
    private final Map<String, SonicSession> runningSessions = new ConcurrentHashMap<>();

    private SonicEngine(SonicRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * @throws IllegalStateException if createInstance has not been called
     */
    public static synchronized SonicEngine getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SonicEngine::createInstance() needs to be called before SonicEngine::getInstance()");
        }
        return sInstance;
    }

    public static synchronized boolean isGetInstanceAllowed() {
        return sInstance != null;
    }

    /** Makes the engine once; later calls return the first one. */
    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (sInstance == null) {
            sInstance = new SonicEngine(runtime);
        }
        return sInstance;
    }

    /**
     * The real engine is unavailable while it upgrades its cache database; this one keeps no
     * database, so it is always available.
     */
    public boolean isSonicAvailable() {
        return true;
    }

    /**
     * Makes a session for the URL ahead of time. False when one for that page is already waiting
     * or running, or the URL names no page.
     */
    public synchronized boolean preCreateSession(String url, SonicSessionConfig sessionConfig) {
        String sessionId = makeSessionId(url);
        if (sessionId == null) {
            return false;
        }
        if (preloadSessionPool.containsKey(sessionId)) {
            runtime.log(TAG, Log.ERROR, "preCreateSession: sessionId(" + sessionId + ") is already in preload pool.");
            return false;
        }
        SonicSession session = internalCreateSession(sessionId, url, sessionConfig);
        if (session == null) {
            return false;
        }
        preloadSessionPool.put(sessionId, session);
        return true;
    }

    /**
     * The session made ahead of time for this page if there is one, else a new session; null when a
     * session for the page is running, or the URL names no page.
     */
    public synchronized SonicSession createSession(String url, SonicSessionConfig sessionConfig) {
        String sessionId = makeSessionId(url);
        if (sessionId == null) {
            return null;
        }
        SonicSession session = preloadSessionPool.remove(sessionId);
        if (session != null) {
            return session;
        }
        return internalCreateSession(sessionId, url, sessionConfig);
    }

    private SonicSession internalCreateSession(String sessionId, String url, SonicSessionConfig sessionConfig) {
        if (runningSessions.containsKey(sessionId)) {
            runtime.log(TAG, Log.ERROR, "internalCreateSession error: sessionId(" + sessionId + ") is running now.");
            return null;
        }
        SonicSession session = new SonicSession(this, sessionId, url, sessionConfig);
        runningSessions.put(sessionId, session);
        return session;
    }

    synchronized void onSessionDestroyed(SonicSession session) {
        runningSessions.remove(session.id, session);
        preloadSessionPool.remove(session.id, session);
    }

    SonicRuntime getRuntime() {
        return runtime;
    }

    /** Authority and path of the URL: one session per page, whatever its query. */
    private static String makeSessionId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        if (TextUtils.isEmpty(uri.getAuthority())) {
            return null;
        }
        return uri.getAuthority() + uri.getPath();
    }
}
