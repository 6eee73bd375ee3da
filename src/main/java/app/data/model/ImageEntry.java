/*
 * Pairs a title with a thumbnail and an optional watermark bitmap; the two-argument constructor
 * delegates with a null watermark.
 */
package app.data.model;

import android.graphics.Bitmap;

public class ImageEntry {

    public String title;

    public Bitmap thumbnail;

    public Bitmap watermark;

    public ImageEntry(String title, Bitmap thumbnail) {
        this(title, thumbnail, null);
    }

    public ImageEntry(String title, Bitmap thumbnail, Bitmap watermark) {
        this.title = title;
        this.thumbnail = thumbnail;
        this.watermark = watermark;
    }
}
