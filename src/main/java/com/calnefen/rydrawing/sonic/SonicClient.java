package com.calnefen.rydrawing.sonic;

import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.sonic.sdk.SonicSessionClient;

/**
 * The app's side of a Sonic session: the WebView the session's page loads into. Bind the WebView,
 * then clientReady() has the session load its page.
 */
public class SonicClient extends SonicSessionClient {

    private WebView webView;

    public void bindWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void loadUrl(String url, Bundle extraData) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Lets go of the WebView (the page is closing).
     */
    public void release() {
        webView = null;
    }
}
