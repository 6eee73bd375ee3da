/*
 * Holds up to three bitmaps: the constructor fills bitmap, setBitmap stores its argument in
 * thumbnail, and setWatermark fills watermark; unset fields stay null.
 */
package app.data.model;

import android.graphics.Bitmap;

public class BitmapHolder {

    public Bitmap bitmap;

    public Bitmap thumbnail;

    public Bitmap watermark;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    public void setWatermark(Bitmap bitmap) {
        this.watermark = bitmap;
    }
}
