package app.data.model;

import android.graphics.Bitmap;

/**
 * The layers of the page shown in the note viewer, handed as a sticky event to the drawing screen
 * so it need not decode them again. Each may be null.
 */
public class CachedBitmaps {

    public Bitmap background;

    public Bitmap preview;

    public Bitmap thumbnail;

    public CachedBitmaps(Bitmap background, Bitmap preview, Bitmap thumbnail) {
        this.background = background;
        this.preview = preview;
        this.thumbnail = thumbnail;
    }
}
