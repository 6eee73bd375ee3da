package com.calnefen.rydrawing.update;

/**
 * The firmware server's answer to a version check (Gson): returnCode 0 when the check succeeded,
 * and in data the newest firmware for the board.
 */
public class DfuUpdateInfo {

    public int returnCode;

    public Data data;

    public static class Data {

        public int versionCode;

        public String versionName;

        public String downloadUrl;

        public long packageSize;

        public String packageInfo;
    }
}
