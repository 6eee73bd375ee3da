/*
 * Small replacement of Banner 1.x (com.youth.banner), which no registry serves (only the different
 * 2.x API is served):
 * the image loader an app extends: it gives each image a plain ImageView.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {
    @Override
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
