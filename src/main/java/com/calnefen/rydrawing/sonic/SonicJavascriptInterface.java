package com.calnefen.rydrawing.sonic;

import android.content.Intent;

/**
 * The "sonic" object the store page's script sees: the page's session client and the intent that
 * carries when the WebView was set up ("loadUrlTime").
 */
public class SonicJavascriptInterface {

    private final SonicClient sessionClient;

    private final Intent intent;

    public SonicJavascriptInterface(SonicClient sessionClient, Intent intent) {
        this.sessionClient = sessionClient;
        this.intent = intent;
    }
}
