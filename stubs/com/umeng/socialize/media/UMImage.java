/*
 * Small replacement of the Umeng share SDK (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls. See ShareAction.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** An image to share, made from a bitmap. */
public class UMImage {
    private final Context context;
    private final Bitmap bitmap;
    private File file;

    public UMImage(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    /**
     * The image as a PNG file, written on first use into the app's external cache folder (its
     * internal one when there is no external storage), so that another app can be handed it.
     * Null when there is no bitmap or the file cannot be written.
     */
    public File asFileImage() {
        if (file != null || bitmap == null) {
            return file;
        }
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        try {
            File png = File.createTempFile("umeng_share_", ".png", dir);
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    file = png;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
