/*
 * Configures Glide for the app so that every request prefers ARGB_8888 decoding, trading more
 * memory per pixel for alpha and full colour depth, while leaving Glide's component registry at
 * its defaults.
 */
package com.calnefen.rydrawing.account;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * 设置默认的图片解码格式
 */
@GlideModule
public class GlideAppModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 uses 4 bytes per pixel, so a 1000×1000 image takes about 4 MB; "prefer" lets
        // Glide pick another format if needed.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
    }
    /**
     * The empty body leaves Glide's default loaders and decoders unchanged.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
    }
}
