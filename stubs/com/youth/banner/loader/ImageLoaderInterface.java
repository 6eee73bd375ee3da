/*
 * Small replacement of Banner 1.x (com.youth.banner), which no registry serves (only the different
 * 2.x API is served):
 * makes the view of one banner image and loads an image into it.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public interface ImageLoaderInterface<T extends View> extends Serializable {
    /** path is one element of the list given to Banner.setImages. */
    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
