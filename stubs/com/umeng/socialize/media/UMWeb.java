/*
 * Small replacement of the Umeng share SDK (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls. See ShareAction.
 */
package com.umeng.socialize.media;

/**
 * A web link to share. ShareAction sends it as text: title, description and the address, one a
 * line. The thumbnail is kept but not sent, since a text share carries no picture.
 */
public class UMWeb {
    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public String toUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
