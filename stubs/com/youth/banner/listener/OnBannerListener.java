/*
 * Small replacement of Banner 1.x (com.youth.banner), which no registry serves (only the different
 * 2.x API is served):
 * told which image of the banner was tapped.
 */
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position indexes the list given to Banner.setImages. */
    void OnBannerClick(int position);
}
