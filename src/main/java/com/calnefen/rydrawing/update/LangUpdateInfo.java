package com.calnefen.rydrawing.update;

import java.util.List;

/**
 * The update server's reply to the language-pack check: the latest version of each language pack.
 */
public class LangUpdateInfo {

    private List<LanguageItem> data;

    public List<LanguageItem> getData() {
        return data;
    }
}
