/*
 * Small working replacement of Tencent VasSonic (com.tencent.sonic.sdk), which no registry serves: not
 * the real SDK. Only the members the app calls. See SonicEngine.
 *
 * The app's side of a session: a subclass holds the WebView and loads URLs into it (loadUrl).
 */
package com.tencent.sonic.sdk;

import android.os.Bundle;

public abstract class SonicSessionClient {

    private SonicSession session;

    /** Tells the session the WebView is ready; the first time, the session has it load its URL. */
    public void clientReady() {
        if (session != null) {
            session.onClientReady();
        }
    }

    /**
     * The response for a request the WebView intercepts. There is no cache, so this is always null
     * and the WebView fetches the resource itself.
     */
    public Object requestResource(String url) {
        return null;
    }

    /**
     * Called when the WebView has finished a page. The real session refreshes its cache here; this
     * one keeps none, so there is nothing to do.
     */
    public void pageFinish(String url) {
    }

    public void bindSession(SonicSession session) {
        this.session = session;
    }

    /** Loads the URL into the client's WebView. */
    public abstract void loadUrl(String url, Bundle extraData);
}
