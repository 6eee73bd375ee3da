package com.calnefen.rydrawing.update;

/**
 * One language pack on the update server: its language code (such as "de_DE"), version and
 * download URL (in a resource reply).
 */
public class LanguageItem {

    public String lang;
    public String version;
    public String url;

    public String getLang() {
        return lang;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
