package com.calnefen.rydrawing.update;

/**
 * The update server's answer to the app's version check (Gson): hasNew when a newer version than
 * the one asked about exists, and in app the newest version of the app.
 */
public class UpdateInfo {

    public boolean hasNew;

    public App app;

    public static class App {

        public String apkUrl;

        public int versionCode;

        public String versionName;

        /**
         * 1 when the new version must be installed before the app can be used.
         */
        public int forceUpdateFlag;

        /**
         * The release notes in Chinese, and in English.
         */
        public String updateInfo;

        public String englishUpdate;

        /**
         * The apk's size in bytes.
         */
        public long size;
    }

    @Override
    public String toString() {
        return "UpdateInfo{hasNew=" + hasNew + (app == null ? ", app=null}" : ", versionCode=" + app.versionCode
                + ", versionName=" + app.versionName + ", apkUrl=" + app.apkUrl + ", force=" + app.forceUpdateFlag
                + ", size=" + app.size + "}");
    }
}
