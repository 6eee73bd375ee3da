package com.calnefen.rydrawing.widget.transform;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * The round crop of the account picture on the settings tab: Glide's circle crop.
 */
public class CircleCropTransformation extends CircleCrop {
}
