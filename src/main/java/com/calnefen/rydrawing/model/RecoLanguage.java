package com.calnefen.rydrawing.model;

/**
 * A handwriting recognition language: its code (key, such as "en_US"), display name, installed
 * language-pack version ("" when not installed), logo, and its state in the language lists:
 * 0 installed, 1 installed and current, 2 not installed, 3 downloading, 4 update available,
 * 5 current with an update available. isdeleteable tells whether its pack may be deleted.
 */
public class RecoLanguage {

    public String key;
    public String name;
    public String version;
    public int state;
    public boolean isdeleteable;
    public int logoID;

    public RecoLanguage(String key, String name, int state, int logoID) {
        this(key, name, "", state, false, logoID);
    }

    public RecoLanguage(String key, String name, String version, int logoID) {
        this(key, name, version, 0, false, logoID);
    }

    public RecoLanguage(String key, String name, String version, int state, boolean isdeleteable,
                        int logoID) {
        this.key = key;
        this.name = name;
        this.version = version;
        this.state = state;
        this.isdeleteable = isdeleteable;
        this.logoID = logoID;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isIsdeleteable() {
        return isdeleteable;
    }

    public void setDeleteable(boolean isdeleteable) {
        this.isdeleteable = isdeleteable;
    }

    public int getLogoId() {
        return logoID;
    }
}
