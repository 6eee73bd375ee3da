/*
 * Holds a wildcard MIME type that matches any image subtype.
 */
package com.calnefen.rydrawing.account.network;

public class UploadType {
    public static final String imageType = "image/*";
}
