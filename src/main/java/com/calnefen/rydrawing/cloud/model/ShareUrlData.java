package com.calnefen.rydrawing.cloud.model;

/**
 * The data of the share-link answer (/storage/share/apply/multi): the web address of the shared
 * notes.
 */
public class ShareUrlData {

    public String url;
}
