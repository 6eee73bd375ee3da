package com.calnefen.rydrawing.cloud.model;

/**
 * The data of the shared-note thumbnail answer (/storage/share/note/thumbnail/{noteId}): where
 * the thumbnail image of the shared note can be loaded.
 */
public class ShareNoteThumbnail {

    public String thumbUrl;
}
