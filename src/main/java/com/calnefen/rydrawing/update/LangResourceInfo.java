package com.calnefen.rydrawing.update;

/**
 * The update server's reply to the request for one language pack: its code, version and URL.
 */
public class LangResourceInfo {

    public LanguageItem data;

    public LanguageItem getData() {
        return data;
    }
}
